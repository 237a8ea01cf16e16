/*
 * Inserts features into a JDBC table, one row per call, on a connection that does not auto-commit.
 * Construction opens the connection, builds one INSERT from the metadata and prepares it.
 * writeFeature binds values in the order the INSERT expects, and commit or rollback ends the
 * batch. The row layout is the object id, the schema attributes, the optional start and end times,
 * and the optional geometry.
 */
package com.esri.arcgis.gae.io.datastore

import java.io.Closeable
import java.sql.{Connection, DriverManager, PreparedStatement, Date => SQLDate, Timestamp => SQLTimestamp}
import java.util.{Calendar, Date}

import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.time.{Time, TimeReference, TimeType}
import com.esri.arcgis.st.Feature
import org.apache.spark.sql.types._

class DataStoreFeatureWriter(tblName: String,
                             metadata: FeatureMetadata,
                             connInfo: DataStoreConnInfo,
                             sqlParm: SqlDialectParams = SqlDialectParams.pgsql) extends Closeable {

  /**
   * mkSql puts this prefix straight into the SQL text, so it goes through checkSanity first.
   */
  val stPfx = sqlParm.stWritePfx
  SqlDialectParams.checkSanity(stPfx)

  val jdbcConn: Connection = {
    Class.forName(connInfo.driver)
    val conn = DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
    // With auto-commit off, rows written by writeFeature take effect only on commit(), and
    // rollback() discards them.
    conn.setAutoCommit(false)
    conn
  }

  /**
   * Every date and timestamp is bound with this calendar, so values are read as UTC and not in the
   * JVM's default zone.
   */
  val calendar = Calendar.getInstance(TimeReference.UTC.toJavaTimeZone)
  val hasGeometry = metadata.geometryType.isDefined
  val hasStartTime = metadata.timeType.isDefined
  val hasEndTime = metadata.timeType == Some(TimeType.Interval)

  /**
   * Scala vals initialise in order, and mkSql reads the three flags above, so this line must come
   * after them.
   */
  val sql = mkSql(tblName, metadata)
  val pstmt = jdbcConn.prepareStatement(sql)

  /**
   * Gives the java.sql.Types code for each schema field, used by setNull and setObject. A Long
   * field maps to NUMERIC, and a type not listed here throws MatchError when the writer is built.
   */
  private[datastore] val attributeSqlTypes = {
    metadata.schema.map { x =>
      import java.sql.Types._

      x.dataType match {
        case dt if dt == DateType => DATE
        case dt if dt == TimestampType => TIMESTAMP
        case dt if dt == DoubleType => DOUBLE
        case dt if dt == FloatType => FLOAT
        case dt if dt == ByteType => TINYINT
        case dt if dt == ShortType => SMALLINT
        case dt if dt == IntegerType => INTEGER
        case dt if dt == LongType => NUMERIC
        case dt if dt == StringType => VARCHAR
      }
    }.toArray
  }

  /**
   * The connection is still closed if closing the statement fails. Uncommitted rows are not
   * committed here.
   */
  def close(): Unit = {
    try {
      if (pstmt != null) pstmt.close()
    } finally {
      if (jdbcConn != null) jdbcConn.close()
    }
  }

  def commit(): Unit = {
    if (jdbcConn != null) jdbcConn.commit()
  }

  def rollback(): Unit = {
    if (jdbcConn != null) jdbcConn.rollback()
  }

  /*
  Writes the specified feature using the underlying prepared statement. Auto-commit is off,
  so call commit() to make the changes take effect.
   */
  def writeFeature(feature: Feature, id: Long): Unit = {
    val nattr = metadata.schema.fields.length
    var ix = 0

    // OID
    ix += 1
    // Example with three attributes: the OID is parameter 1, the attributes are 2 to 4, start is
    // 5, end is 6 and shape is 7.
    pstmt.setLong(ix, id)

    // Attributes
    val offset = ix
    while (ix < (nattr + offset)) {
      val o = feature.apply(ix - offset)
      o match {
        // setNull needs the column's SQL type, so the type is taken from attributeSqlTypes.
        case null => pstmt.setNull(ix + 1, attributeSqlTypes(ix - offset))
        case t: SQLTimestamp => pstmt.setTimestamp(ix + 1, t, calendar)
        case d: SQLDate => pstmt.setDate(ix + 1, d, calendar)
        case d: Date => pstmt.setDate(ix + 1, new SQLDate(d.getTime), calendar) // do this after SQLTimestamp, because it is a subclass of Date
        case _ => pstmt.setObject(ix + 1, o, attributeSqlTypes(ix - offset))
      }
      ix += 1
    }

    // From
    if (hasStartTime) {
      ix += 1
      if (Time.isNullOrEmpty(feature.time))
        pstmt.setNull(ix, java.sql.Types.TIMESTAMP)
      else
        pstmt.setTimestamp(ix, feature.time.start.toSqlTimestamp, calendar)
    }

    // To
    if (hasEndTime) {
      ix += 1
      if (Time.isNullOrEmpty(feature.time))
        pstmt.setNull(ix, java.sql.Types.TIMESTAMP)
      else
        pstmt.setTimestamp(ix, feature.time.end.toSqlTimestamp, calendar)
    }

    // Shape
    if (hasGeometry) {
      ix += 1
      if (Geometry.isNullOrEmpty(feature.geometry))
        pstmt.setNull(ix, java.sql.Types.BINARY)
      else
        // The geometry is simplified against the spatial reference, or null if there is none, then
        // sent as WKB for GeomFromWKB to convert.
        pstmt.setObject(ix, feature.geometry.simplify(metadata.sref.orNull).toWkb)
    }
    pstmt.execute()
  }

  private def mkSql(tblName: String, metadata: FeatureMetadata): String = {
    val params = collection.mutable.ListBuffer.fill(metadata.schema.fields.length)("?")

    // OID
    params += "?"

    // From
    if (hasStartTime) {
      params += "?"
    }

    // To
    if (hasEndTime) {
      params += "?"
    }

    // Shape
    if (hasGeometry) {
      // The SRID is the reference's ID, or 0 when the metadata has no spatial reference.
      params += s"${stPfx}GeomFromWKB(?,${metadata.sref.map(_.getID).getOrElse(0)})"
    }
    // There is no column list, so the table's columns must follow the bind order used by
    // writeFeature.
    s"INSERT INTO $tblName VALUES(${params.mkString(",")})"
  }

}
