/*
 * Wraps a feature service layer's JSON definition, parsed by json4s into case classes, and derives
 * its properties lazily on first access: the Spark attribute schema, the object-id field, the time
 * fields and time type, the geometry type, the spatial reference, the extent and the capabilities.
 * The companion's apply extracts a JFeatureDefinition using implicit formats that add a custom
 * MapEnvelope serializer and a spatial reference serializer. The other case classes model smaller
 * JSON responses, such as object-id lists and count/min/max statistics, and each is parsed from an
 * input stream with default formats.
 */
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.io.fsvc.FeatureServiceLayerDefinition._
import com.esri.arcgis.gae.io.{SpatialReferenceSerializer, fsvc}
import com.esri.arcgis.st.geometry.{MapEnvelope, _}
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import com.esri.core.geometry.{Envelope, Geometry, MapGeometry => CoreMapGeometry, SpatialReference}
import org.apache.spark.sql.types._
import org.json4s._
import org.json4s.jackson.JsonMethods._

class FeatureServiceLayerDefinition(private[fsvc] val definition: JFeatureDefinition) extends Serializable {

  lazy val maxRecordCount: Option[Int] = definition.maxRecordCount
  /**
   * An interval exists only when timeExtent has exactly two elements, e.g. [1000, 2000] gives
   * Interval(Instant(1000), Instant(2000)); any other length, or no timeInfo, gives None.
   */
  lazy val interval: Option[Interval] = definition.timeInfo.flatMap{ tmInfo =>
    tmInfo.timeExtent match {
      case Array(start, end) => Some(Interval(Instant(start), Instant(end)))
      case _ => None
    }
  }

  lazy val schema: StructType = {
    // geometry fields are not part of the attribute schema
    val fields = definition.fields.filter(_.`type` != "esriFieldTypeGeometry").map{ fld =>
      val sqlType = fsvc.FieldTypeUtil.sqlType(fld.`type`)
      // A field whose nullable flag is absent is treated as nullable.
      StructField(fld.name, sqlType, fld.nullable.getOrElse(true))
    }
    StructType(fields)
  }

  /**
   * An explicit objectIdField wins; otherwise the first field typed esriFieldTypeOID is used, and
   * None results if there is none.
   */
  lazy val oidFldName: Option[String] = definition.objectIdField.orElse{
    definition.fields.find(_.`type` == "esriFieldTypeOID").map(_.name)
  }
  /**
   * Null or empty field names become None through wrapOpt, and a missing timeInfo yields (None,
   * None).
   */
  private lazy val timeFieldNames = definition.timeInfo.map{ tm =>
    (wrapOpt(tm.startTimeField), wrapOpt(tm.endTimeField))
  }.getOrElse((None, None))
  lazy val startTimeFieldName: Option[String] = timeFieldNames._1
  lazy val endTimeFieldName: Option[String] = timeFieldNames._2

  /**
   * A start field alone gives Instant and start plus end gives Interval; an end field without a
   * start gives None.
   */
  lazy val timeType: Option[TimeType] = {
    if (startTimeFieldName.isEmpty) {
      None
    } else {
      if (endTimeFieldName.isEmpty) {
        Some(TimeType.Instant)
      } else {
        Some(TimeType.Interval)
      }
    }
  }

  lazy val geometryType: Option[Geometry.Type] = definition.geometryType.map(GeometryType.fromEsriType)
  /**
   * Option guards against an extent whose spatial reference is null.
   */
  lazy val sref: Option[SpatialReference] = definition.extent.flatMap(e => Option(e.getSpatialReference))
  lazy val extent: Option[Envelope] = definition.extent.map(_.getGeometry)
  /**
   * Splits on commas and uppercases each entry, e.g. "Query,Extract" becomes Array("QUERY",
   * "EXTRACT").
   */
  lazy val capabilities: Array[String] = definition.capabilities.split(",").map(_.toUpperCase)
  /**
   * False when the definition has no advancedQueryCapabilities block.
   */
  lazy val canStats: Boolean = definition.advancedQueryCapabilities.map(_.supportsStatistics).getOrElse(false)

  private def wrapOpt(obj: String) = {
    if (obj == null || obj.isEmpty) None else Some(obj)
  }
}

object FeatureServiceLayerDefinition {

  /**
   * Reads the JSON as an Esri map geometry and keeps it only when it is an envelope; any other
   * geometry deserializes to null.
   */
  private object mapEnvelopeSerializer extends CustomSerializer[MapEnvelope](format => (
    {
      case jv: JValue =>
        val geometry = MapGeometry.fromEsriJson(compact(render(jv)))
        geometry match {
          case MapEnvelope(env, sref) =>
            MapEnvelope(env, sref)
          case _ => null
        }
    }, {
      case geometry: CoreMapGeometry =>
        parse(geometry.toEsriJson)
    })
  )

  /**
   * These formats are implicitly required by extract in JFeatureDefinition.apply so that extent
   * and spatial reference JSON can be read.
   */
  implicit private val formats: Formats = DefaultFormats + new SpatialReferenceSerializer + mapEnvelopeSerializer

  def apply(layerDefinition: JValue): FeatureServiceLayerDefinition = {
    new FeatureServiceLayerDefinition(FeatureServiceLayerDefinition.JFeatureDefinition(layerDefinition))
  }

  // JSON object representation
  case class JCount(
                     count: Long
                   )

  case class JAdvancedQueryCapabilities(
                                         supportsPagination: Boolean,
                                         supportsStatistics: Boolean
                                       )

  case class JFeatureDefinition(
                                 id: Int,
                                 name: String,
                                 geometryType: Option[String],
                                 capabilities: String,
                                 extent: Option[MapEnvelope],
                                 fields: Array[JFldDef],
                                 maxRecordCount: Option[Int],
                                 objectIdField: Option[String],
                                 timeInfo: Option[JTimeInfo],
                                 advancedQueryCapabilities: Option[JAdvancedQueryCapabilities]
                               )

  object JFeatureDefinition {
    def apply(parsed: JValue): JFeatureDefinition = {
      // json4s extract throws a MappingException when a required non-Option member such as id,
      // name or capabilities is missing.
      parsed.extract[JFeatureDefinition]
    }
  }

  case class JFldDef(name: String, `type`: String, nullable: Option[Boolean])

  object JFldDef {
    def apply(json: java.io.InputStream): JFldDef = {
      implicit val formats = DefaultFormats
      parse(json).extract[JFldDef]
    }
  }

  case class JTimeInfo(
                        startTimeField: String,
                        endTimeField: String,
                        trackIdField: String,
                        timeExtent: Array[Long]
                      )

  case class JObjectIdList(
                            objectIdFieldName: String,
                            objectIds: List[Long]
                          )

  object JObjectIdList {
    def apply(json: java.io.InputStream): JObjectIdList = {
      implicit val formats = DefaultFormats
      parse(json).extract[JObjectIdList]
    }
  }

  case class JCountMinMax(features: List[JPseudoFeats])

  case class JPseudoFeats(attributes: JOidStats)

  /**
   * Lowercase and uppercase variants are both Options, so either casing of the statistics output
   * extracts, and the variants that are absent stay None.
   */
  case class JOidStats(
                        objectid_count: Option[Long],
                        objectid_min: Option[Long],
                        objectid_max: Option[Long],
                        OBJECTID_COUNT: Option[Long],
                        OBJECTID_MIN: Option[Long],
                        OBJECTID_MAX: Option[Long]
                      )

  object JCountMinMax {
    def apply(json: java.io.InputStream): JCountMinMax = {
      implicit val formats = DefaultFormats
      parse(json).extract[JCountMinMax]
    }
  }

}
