// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds

import java.io.File

import com.esri.arcgis.gae.io.fsvc.FieldTypeUtil
import com.esri.arcgis.st.{Feature, FeatureSchema}
import com.esri.arcgis.st.geometry.{Geometry, GeometryType}
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.core.geometry.SpatialReference
import org.apache.spark.sql.types._
import org.codehaus.jackson.JsonFactory
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

case class Machine(hostName: String, httpPort: Int)

case class ConnectionInfo(clusterName: String, machines: Seq[Machine], userName: String, password: String)

trait BDSClient {
  def count(table: String): Long
}

/**
 * A table of the stand-in store: the Esri JSON file `<table>.json` (fields, geometryType,
 * spatialReference, optional timeInfo {startTimeField, endTimeField}, features) in the folder that
 * the system property `bds.standin.dir`, else the environment variable `BDS_STANDIN_DIR`, names.
 */
private[bds] case class StandInTable(schema: FeatureSchema, features: Seq[Feature])

private[bds] object StandInTable {

  def read(table: String): StandInTable = {
    val dir = sys.props.get("bds.standin.dir").orElse(sys.env.get("BDS_STANDIN_DIR")).getOrElse(
      throw new IllegalStateException("Set bds.standin.dir or BDS_STANDIN_DIR to the folder of the tables"))
    val file = new File(dir, table + ".json")
    if (!file.isFile) throw new IllegalArgumentException(s"No table $table in $dir")
    val json = parse(file)

    val fields = for {
      JArray(list) <- json \ "fields"
      field <- list
      JString(name) <- field \ "name"
      JString(esriType) <- field \ "type"
    } yield StructField(name, FieldTypeUtil.sqlType(esriType))
    val names = fields.map(_.name)
    val geometryType = json \ "geometryType" match {
      case JString(t) => Some(GeometryType.fromEsriType(t))
      case _ => None
    }
    val sref = json \ "spatialReference" match {
      case obj: JObject =>
        val parser = new JsonFactory().createJsonParser(compact(render(obj)))
        parser.nextToken()
        Some(SpatialReference.fromJson(parser))
      case _ => None
    }
    def timeField(key: String) = json \ "timeInfo" \ key match {
      case JString(name) => Some(names.indexOf(name))
      case _ => None
    }
    val (startIndex, endIndex) = (timeField("startTimeField"), timeField("endTimeField"))
    val timeType = if (endIndex.nonEmpty) Some(TimeType.Interval) else startIndex.map(_ => TimeType.Instant)

    val features = for (feature <- (json \ "features").children) yield {
      val attributes = fields.map(field => value(feature \ "attributes" \ field.name, field.dataType)).toArray[Any]
      val geometry = feature \ "geometry" match {
        case obj: JObject => Geometry.fromEsriJson(compact(render(obj)))
        case _ => null
      }
      def instant(index: Option[Int]) = index.map(attributes(_)).collect { case t: java.util.Date => Instant(t) }
      val time: Time = (instant(startIndex), instant(endIndex)) match {
        case (Some(start), end) if endIndex.nonEmpty => Interval(start, end.getOrElse(start))
        case (start, _) => start.orNull
      }
      Feature(attributes, geometry, time)
    }
    StandInTable(FeatureSchema(StructType(fields), geometryType, timeType, sref), features)
  }

  /** The attribute as the field's type; dates are epoch milliseconds in the file. */
  private def value(json: JValue, dataType: DataType): Any = (json, dataType) match {
    case (JNothing | JNull, _) => null
    case (JString(s), StringType) => s
    case (n, LongType) => number(n).longValue
    case (n, IntegerType) => number(n).intValue
    case (n, ShortType) => number(n).shortValue
    case (n, DoubleType) => number(n).doubleValue
    case (n, FloatType) => number(n).floatValue
    case (n, TimestampType) => new java.sql.Timestamp(number(n).longValue)
    case (other, _) => throw new IllegalArgumentException(s"Value $other is not of type $dataType")
  }

  private def number(json: JValue): java.lang.Number = json match {
    case JInt(i) => i.bigInteger
    case JLong(l) => l
    case JDouble(d) => d
    case JDecimal(d) => d.bigDecimal
    case other => throw new IllegalArgumentException(s"Value $other is not a number")
  }
}
