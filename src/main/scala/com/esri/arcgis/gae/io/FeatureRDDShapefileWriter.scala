/*
 * Writes a feature RDD to a shapefile through one feature writer: open it, declare the dBase
 * fields, write each feature's attributes and optional time strings with its geometry, close it,
 * then write the spatial reference. Fast mode streams features to the driver and picks its fields
 * from the first feature. Normal mode collects every feature, measures string widths and takes its
 * time columns from the metadata's time type.
 */
package com.esri.arcgis.gae.io

import java.nio.charset.StandardCharsets

import com.esri.arcgis.gae.featureOps
import com.esri.arcgis.gae.io.shp.{DBaseDataType, Shapefile}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.time.{Time, TimeType}
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.types._

object FeatureRDDShapefileWriter {
  private val log = LocalizableLogger.forClass[FeatureRDDShapefileWriter.type]

  val StartTimeFieldName = "START_DATE"
  val EndTimeFieldName = "END_DATE"
  val TimeFieldName = "DATE"
  val TimeFieldLength = 23

  /**
   * Any Spark type not listed here, such as DateType or a decimal, fails with a MatchError.
   */
  private def getDBaseType(dataType: DataType) = {
    dataType match {
      case BooleanType => DBaseDataType.JavaType.BOOLEAN
      case ByteType => DBaseDataType.JavaType.BYTE
      case TimestampType => DBaseDataType.JavaType.TIMESTAMP
      case DoubleType => DBaseDataType.JavaType.DOUBLE
      case FloatType => DBaseDataType.JavaType.FLOAT
      case IntegerType => DBaseDataType.JavaType.INT
      case LongType => DBaseDataType.JavaType.LONG
      case ShortType => DBaseDataType.JavaType.SHORT
      case StringType => DBaseDataType.JavaType.STRING
    }
  }

  /**
    * Creates shapefile from a feature RDD.
    *
    * @param path          Output path.
    * @param rdd           Input feature RDD.
    * @param fastWriteMode Fast write mode ignores the time attributes in schema and measures no string lengths: string fields get the widest length, and time fields are added only if the first feature read from iterator has a time.
    */
  def create(path: String, rdd: FeatureRDD, fastWriteMode: Boolean): Unit = {
    assert(rdd.metadata.schema != null)

    val file = Shapefile.get(rdd.sparkContext.hadoopConfiguration, new Path(path))
    val writer = file.createFeatureWriter
    try {
      if (fastWriteMode) {
        var firstWrite = true
        var addTime = false
        // toLocalIterator brings one partition at a time to the driver, so the whole RDD is never
        // held at once; an empty RDD never opens the writer or adds fields.
        rdd.toLocalIterator.foreach { f =>
          if (firstWrite) {
            writer.open()
            // Fields follow schema order, the same order cloneAttributes returns values in.
            rdd.metadata.schema.fields.foreach(f => writer.addField(f.name, getDBaseType(f.dataType)))
            // Time columns are decided once, from the first feature; if that feature has no time,
            // later features' times are never written.
            addTime = f.time != null
            if (addTime) {
              writer.addField(StartTimeFieldName, DBaseDataType.JavaType.STRING, TimeFieldLength)
              writer.addField(EndTimeFieldName, DBaseDataType.JavaType.STRING, TimeFieldLength)
            }
            firstWrite = false
          }
          if (addTime) {
            // As in the normal mode, a null or empty time writes null into each time column.
            val noTime = Time.isNullOrEmpty(f.time)
            writer.write(f.cloneAttributes :+ (if (noTime) null else f.time.start.format) :+
              (if (noTime) null else f.time.end.format), f.geometry)
          } else {
            writer.write(f.cloneAttributes, f.geometry)
          }
        }
      } else {
        val numAttributes = rdd.metadata.schema.fields.length
        // Instant yields one column named DATE, while Interval yields START_DATE and END_DATE.
        val (hasTimeStart, hasTimeEnd) = rdd.metadata.timeType match {
          case None => (false, false)
          case Some(timeType) =>
            timeType match {
              case TimeType.Instant => (true, false)
              case TimeType.Interval => (true, true)
            }
        }
        // Every feature is held on the driver because string widths must be known before fields
        // are added, and the features are then read a second time.
        val values = rdd.collect()
        // Width is the UTF-8 byte length of the longest non-null string, e.g. "ab" and "abcd" give 4,
        // "Zürich" gives 7, at most 254. Non-string and all-null columns stay 0.
        val lengths = new Array[Int](rdd.metadata.schema.fields.length)
        values.foreach { f =>
          for (i <- 0 until numAttributes) {
            rdd.metadata.schema.fields(i).dataType match {
              case StringType =>
                if (!f.isNullAt(i)) {
                  lengths(i) = math.min(254, math.max(lengths(i), f.getString(i).getBytes(StandardCharsets.UTF_8).length))
                }
              case _ =>
            }
          }
        }
        writer.open()
        rdd.metadata.schema.fields.zipWithIndex.foreach { case (f, idx) => writer.addField(f.name, getDBaseType(f.dataType), lengths(idx)) }
        var numFieldsToWrite = numAttributes
        if (hasTimeStart) {
          writer.addField(if (hasTimeEnd) StartTimeFieldName else TimeFieldName, DBaseDataType.JavaType.STRING, TimeFieldLength)
          numFieldsToWrite += 1
        }
        if (hasTimeEnd) {
          writer.addField(EndTimeFieldName, DBaseDataType.JavaType.STRING, TimeFieldLength)
          numFieldsToWrite += 1
        }
        // One buffer is reused for every row: attributes fill slots 0 to numAttributes-1 and time
        // strings follow, e.g. 3 attributes with an interval put start and end in slots 3 and 4.
        val attributeBuffer = new Array[Any](numFieldsToWrite)
        values.foreach { f =>
          var i = 0
          while (i < numAttributes) {
            attributeBuffer(i) = f(i)
            i += 1
          }
          if (hasTimeStart) {
            if (Time.isNullOrEmpty(f.time)) {
              attributeBuffer(i) = null
            } else {
              attributeBuffer(i) = f.time.start.format
            }
            i += 1
          }
          if (hasTimeEnd) {
            if (Time.isNullOrEmpty(f.time)) {
              attributeBuffer(i) = null
            } else {
              attributeBuffer(i) = f.time.end.format
            }
            i += 1
          }
          writer.write(attributeBuffer.asInstanceOf[Array[AnyRef]], f.geometry)
        }
      }
    } finally {
      // Closing in finally releases the writer even when a write fails, and then the spatial
      // reference is skipped.
      writer.close()
    }
    file.writeSpatialReference(rdd.metadata.sref.orNull)
  }
}
