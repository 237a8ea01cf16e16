package com.esri.arcgis.gae.io.datastore

import java.io.Closeable

import scala.util.control.NonFatal
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.io.fsvc.FeatureServiceDateParser
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.util._
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeReference, TimeType}
import org.apache.spark.sql.types._

import scala.collection.mutable

class DataStoreReaderException(message: String) extends Exception(message)

/** Reads data from a data store table that contains a binary geometry representation and two
  * time fields.
  * @param tblName The table name optionally schema-qualified if necessary.
  * @param metadata The feature metadata read from the registry.
  * @param rowSelWhere Optional SQL to select particular rows (for example "NUM < 10" or
  *                    "INFO = 'ABC'").
  * @param parms Any "?" placeholder values referenced in `rowSelWhere`. Callers should use this
  *              instead of embedding values directly in case the database's dialect requires special
  *              quoting, and to prevent SQL injection attacks.
  * @param specialColumnInfo Where to find geometry and time information.
  * @param connInfo Data store connection info.
  * @param sqlParm SQL dialect parameters.
  */
class DataStoreFeatureReader(tblName:String, metadata:FeatureMetadata,
                             rowSelWhere:Option[String], parms:Seq[String],
                             specialColumnInfo: SpecialColumnInfo,
                             connInfo:DataStoreConnInfo,
                             sqlParm:SqlDialectParams = SqlDialectParams())
  extends Serializable with Closeable {

  val stStyle: String = sqlParm.stStyle
  val stPfx: String = sqlParm.stReadPfx
  SqlDialectParams.checkSanity(stPfx)
  val hasGeometry: Boolean = metadata.geometryType.isDefined
  val hasStartTime: Boolean = metadata.timeType.isDefined
  val hasEndTime: Boolean = metadata.timeType == Some(TimeType.Interval)
  // Each time or geometry field declared in the metadata must have a column name to read it from.
  require(
    (!hasGeometry || specialColumnInfo.geometryCol != null) &&
      (!hasStartTime || specialColumnInfo.startTime != null  ) &&
      (!hasEndTime || specialColumnInfo.endTime != null)
  )

  /**
   * Marked transient and lazy, so these are rebuilt where the reader is used after serialization.
   * The JDBC connection is never serialized.
   */
  @transient private[this] lazy val projFlds: mutable.Buffer[StructField] = {
    val flds = metadata.schema.fields.toBuffer
    // Time columns are appended only when the schema lacks them, so no column is selected twice.
    if (hasStartTime && !metadata.schema.fieldNames.contains(specialColumnInfo.startTime))
      flds += StructField(specialColumnInfo.startTime, TimestampType, nullable = true)
    if (hasEndTime && !metadata.schema.fieldNames.contains(specialColumnInfo.endTime))
      flds += StructField(specialColumnInfo.endTime, TimestampType, nullable = true)
    if (hasGeometry) {
      // The WKB call is aliased so the result set column keeps the geometry column's name.
      val shapeCol = specialColumnInfo.geometryCol
      // A stStyle beginning with "meth" selects method-call syntax on the column. Otherwise the
      // function-call form is used. stStyle must have at least four characters or substring
      // throws.
      val callWkb = if (stStyle.toLowerCase.substring(0, 4) == "meth") s"$shapeCol.${stPfx}AsBinary() as $shapeCol" else s"${stPfx}AsBinary($shapeCol) as $shapeCol"
      flds += StructField(
        callWkb,
        BinaryType,
        nullable = true
      )
    }
    flds
  }

  @transient private[this] lazy val fieldMap: Map[String, StructField] = projFlds.map(fld => fld.name -> fld).toMap

  @transient private[this] lazy val jdbcConn: java.sql.Connection = {
    Class.forName(connInfo.driver)
    java.sql.DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
  }

  /**
   * Dates and timestamps are read in UTC, not the JVM's default zone.
   */
  @transient private[this] lazy val calendar = java.util.Calendar.getInstance(TimeReference.UTC.toJavaTimeZone)

  override def close(): Unit = {
    if (jdbcConn != null) jdbcConn.close()
  }

  /** Returns an iterator over all the features in the specified OID range.
    * @param low low end of oid range, inclusive
    * @param beyond high end oid range, exclusive
    * @return iterator over features in the low <= oid < high range
    */
  def selectIdRange(low:OID, beyond:Option[OID]): Iterator[Feature] = {
    val pstmt = jdbcConn.prepareStatement(mkSql())
    pstmt.setFetchSize(1000)
    // JDBC parameter indices are 1-based
    var ix = 0
    def nextIx = { ix += 1; ix }
    // Binding order must match the placeholders in mkSql: low bound, upper bound, then each value
    // in parms for rowSelWhere.
    pstmt.setInt(nextIx,low)
    // An open-ended range binds Integer.MAX_VALUE as the exclusive upper oid limit.
    pstmt.setInt(nextIx,beyond.getOrElse(Integer.MAX_VALUE))
    parms.foreach(pstmt.setString(nextIx,_))
    val resultSet = pstmt.executeQuery()
    val attributeLookup: Seq[((StructField, Int), Int)] =
      // Only schema fields become attributes. Extra time and geometry columns are read separately
      // by name.
      metadata.schema.map(f => (f, resultSet.findColumn(f.name))).zipWithIndex

    new NextIterator[Feature] {
      override def getNext(): Feature = {
        if (resultSet.next()) {
          val attrs = new Array[Any](attributeLookup.length)
          attributeLookup.foreach { case ((sparkField,lookupIndex),index) =>
            attrs(index) = getAttr(sparkField,lookupIndex)
          }
          val geom = getGeom
          val time = getTime
          Feature(attrs, geom, time)
        } else {
          EOF = true
          null
        }
      }

      // The result set is closed first, and the statement is closed even if that close throws.
      override protected def cleanup(): Unit = try {
        resultSet.close()
      } finally {
        pstmt.close()
      }

      /** @param resultSetOrdinal for issuing resultSet.get* calls */
      def getAttr(sparkField:StructField,resultSetOrdinal:Int): Any = {
        sparkField.dataType match {
          case DateType => resultSet.getDate(resultSetOrdinal, calendar)
          case TimestampType => resultSet.getTimestamp(resultSetOrdinal, calendar)
          case DoubleType =>
            getMaybeNull(sparkField,_.getDouble(resultSetOrdinal))
          case FloatType =>
            getMaybeNull(sparkField,_.getFloat(resultSetOrdinal))
          case IntegerType =>
            getMaybeNull(sparkField,_.getInt(resultSetOrdinal))
          case LongType =>
            getMaybeNull(sparkField,_.getLong(resultSetOrdinal))
          case ShortType =>
            getMaybeNull(sparkField,_.getShort(resultSetOrdinal))
          case StringType => resultSet.getString(resultSetOrdinal)
        }
      }

      private def getMaybeNull[TY](atdef: StructField, fn: java.sql.ResultSet => TY): TY = {
        val rv = fn(resultSet)
        // Primitive getters return zero for SQL NULL, so wasNull must be checked right after the
        // read.
        if (resultSet.wasNull()) null.asInstanceOf[TY] else rv
      }

      private def getGeom: com.esri.core.geometry.Geometry = if (hasGeometry) {
        try {
          // Reading by the geometry column name works because the WKB expression is aliased to
          // that name. Bytes that fail to parse give a null geometry rather than an error.
          val bytes = resultSet.getBytes(specialColumnInfo.geometryCol)
          if (bytes == null) null else Geometry.fromWkb(bytes)
        } catch {
          case NonFatal(_) => null
        }
      } else null

      private def getInstant(col: String): Instant = {
        fieldMap(col).dataType match {
          case DateType =>
            val date = resultSet.getDate(col, calendar)
            if (date == null) null else Instant(date)
          case TimestampType =>
            val ts = resultSet.getTimestamp(col, calendar)
            if (ts == null) null else Instant(ts)
          case DoubleType | LongType =>
            val num = resultSet.getDouble(col)
            if (resultSet.wasNull()) null else FeatureServiceDateParser(num)
          case IntegerType =>
            val num = resultSet.getInt(col)
            if (resultSet.wasNull()) null else FeatureServiceDateParser(num)
          case StringType =>
            try {
              FeatureServiceDateParser(resultSet.getString(col))
            } catch {
              // An unparseable time string yields a null instant instead of failing the row.
              case e:IllegalArgumentException =>
                null
            }
        }
      }

      private def getTime: Time = {
        if (hasStartTime) {
          val starting = getInstant(specialColumnInfo.startTime)
          // A null start time yields no time at all, even when an end time is present.
          if (starting == null) null
          else if (hasEndTime) {
            val ending = getInstant(specialColumnInfo.endTime)
            // A missing end collapses the interval to the start instant.
            if (ending == null) Interval(starting, starting) else Interval(starting, ending)
          } else {
            starting
          }
        } else {
          null
        }
      }

    }
  }

  private def mkSql(): String = {
    val oidCol = specialColumnInfo.oidCol
    val cols = projFlds.map(x => x.name)
    // rowSelWhere is parenthesised so an OR inside it cannot widen the selection past the oid
    // range.
    s"SELECT ${cols.mkString(",")} FROM $tblName where ? <= $oidCol and $oidCol < ?" + rowSelWhere.map(whc => s" and($whc)").getOrElse("")
  }

}
