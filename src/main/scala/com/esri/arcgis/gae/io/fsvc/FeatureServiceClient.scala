/*
 * Reads records from one feature-service layer over HTTP. The companion's apply splits a query URL
 * into a layer address and parameters, gets the layer definition (passed in or fetched), checks
 * that the layer allows queries, and builds the client. The client merges its query filter's where
 * clause, bounding box and chosen fields into those parameters for three requests: object IDs,
 * count/min/max of the OID field, and the features in an OID range. Each request is wrapped in
 * GPUtil.attempt. FeatureJsonUtil turns each JSON response into an Either whose Left holds the
 * service's error or a locally built one.
 */
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, SomeFields}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.st.geometry.{GeometryType, ImplicitMapGeometryOps}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods._

import java.io.InputStream
import java.net.URLEncoder

/**
 * The constructor is private, so instances come from the companion's apply or from withFields.
 * Construction throws FeatureServiceDefinitionException if a projected column name holds '=', '&'
 * or '?', or if the definition names no OID field.
 */
private[fsvc] class FeatureServiceClient private(val layerUrl: String, layerDefinition: FeatureServiceLayerDefinition,
                                                 queryFilter: Option[QueryFilter], qParms: UrlQueryParams, retries: Int,
                                                 delay: Int, val isPrivateTrusted: Boolean = false, httpUtil: HttpUtil)
  extends Serializable {

  @transient
  private lazy val selFlds = queryFilter.map(_.fieldFilter) match {
    case Some(SomeFields(fieldList)) => fieldList
    case _ => null
  }

  @transient
  private lazy val projCols: Seq[String] = if (selFlds != null) selFlds else
    qParms.get("outFields").map {
      _ match {
        case "" | "*" => null
        case s => s.split(",\\s*")
      }
    }.getOrElse(null)

  @transient
  lazy val extent = layerDefinition.extent

  @transient
  lazy val interval = layerDefinition.interval

  def maxRecordCount(): Option[Int] = layerDefinition.maxRecordCount

  @transient
  lazy val geometryType: Option[GeometryType] = layerDefinition.geometryType

  @transient
  lazy val timeType = layerDefinition.timeType

  @transient
  lazy val schemaForSpark = fieldFilter.filter(layerDefinition.schema)

  @transient
  lazy val projSpec = if (projCols == null) "*" else schemaForSpark.map(_.name).mkString(",")

  def token: Option[String] = qParms.get("token")

  /** This client with only its field list changed: the where clauses, extent and token stay. */
  def withFields(fields: Seq[String]): FeatureServiceClient = new FeatureServiceClient(layerUrl, layerDefinition,
    Some(queryFilter.getOrElse(QueryFilter()).copy(fieldFilter = SomeFields(fields))), qParms, retries, delay,
    isPrivateTrusted, httpUtil)

  /**
   * This is a plain val, not lazy, so projCols is evaluated while the object is being built.
   */
  val fieldFilter: FieldFilter = if (projCols == null) FieldFilter.all else FieldFilter(projCols)

  if (projCols != null) {
    val bad = Set('=', '&', '?')

    // Column names containing URL delimiters would corrupt the query string
    def banFromUrl(s: String): Boolean = s.exists(bad.contains(_))

    for (fname <- projCols) {
      if (banFromUrl(fname)) throw new FeatureServiceDefinitionException("Invalid column name")
    }
  }

  val oidFldName = layerDefinition.oidFldName.getOrElse(throw new FeatureServiceDefinitionException("Feature Service definition must specify OID field."))

  val startTimeFldName = layerDefinition.startTimeFieldName

  val endTimeFldName = layerDefinition.endTimeFieldName

  val sref = layerDefinition.sref

  val canStats = layerDefinition.canStats

  def getIds(): Iterable[Long] = {
    val uqp = UrlQueryParams(qParms)
    uqp.add("returnIdsOnly", "true")
    // Where clause
    queryFilter.flatMap(_.whereClause).foreach { whc =>
      val encoded = URLEncoder.encode(whc.sql, "UTF-8")
      val whereCond = if (uqp.get("where").isEmpty || uqp.get("where").get.isEmpty) {
        encoded
      } else {
        s"($encoded)and(${uqp.get("where").get})"
      }
      uqp.set("where", whereCond)
    }
    // With no where at all, the encoded 1=1 is sent so the query matches every row.
    if (uqp.get("where").isEmpty) uqp.add("where", "1%3D1")
    // Bounding box
    queryFilter.flatMap(_.filterExtent).foreach { box =>
      uqp.set("geometry", URLEncoder.encode(box.toEsriJson, "UTF-8"))
      uqp.set("geometryType", "esriGeometryEnvelope")
    }
    val qurl = s"$layerUrl/query?${uqp.encode()}"
    // A Left is rethrown as FeatureServiceRequestException whose text is JSON with message and
    // details, so the failure passes through GPUtil.attempt.
    GPUtil.attempt(retries, delay) {
      val jidls = httpUtil.callHttp(qurl, "GET", isPrivateTrusted) { respStream =>
        FeatureJsonUtil.getObjectIds(respStream)
      }
      jidls match {
        case Right(ids) =>
          ids
        case Left(info) =>
          throw new FeatureServiceRequestException(compact(render(("message" -> info.message) ~ ("details" -> info.details))))
      }
    }
  }

  /**
   * Sends one statistics query with min, max and count on the OID field. The tuple returned is
   * ordered (count, min, max), matching FeatureJsonUtil.getCountMinMax.
   */
  def getOidCountMinMax(): (Long, Long, Long) = {
    val uqp = UrlQueryParams(qParms)
    uqp.add("outStatistics", s"""[{"statisticType":"min","onStatisticField":"$oidFldName","outStatisticFieldName":"objectid_min"},{"statisticType":"max","onStatisticField":"$oidFldName","outStatisticFieldName":"objectid_max"},{"statisticType":"count","onStatisticField":"$oidFldName","outStatisticFieldName":"objectid_count"}]""")
    val oidSpec = qParms.get("objectIds")
    // Where clause
    queryFilter.flatMap(_.whereClause).foreach { whc =>
      val encoded = URLEncoder.encode(whc.sql, "UTF-8")
      val whereCond = if (uqp.get("where").isEmpty || uqp.get("where").get.isEmpty) {
        encoded
      } else {
        s"($encoded)and(${uqp.get("where").get})"
      }
      uqp.set("where", whereCond)
    }
    // objectIds from the URL are moved into the where clause and then blanked. For example,
    // objectIds 1,5 with OID field OBJECTID and where W give OBJECTID+in+(1,5)+and(W).
    if (oidSpec.isDefined && !oidSpec.get.isEmpty) {
      val idCond = s"$oidFldName+in+(${oidSpec.get})"
      val whereCond = if (uqp.get("where").isEmpty || uqp.get("where").get.isEmpty) {
        idCond
      } else {
        s"$idCond+and(${uqp.get("where").get})"
      }
      uqp.set("where", whereCond)
      uqp.set("objectIds", "")
    }
    if (uqp.get("where").isEmpty) uqp.add("where", "1%3D1")
    // Bounding box
    queryFilter.flatMap(_.filterExtent).foreach { box =>
      uqp.set("geometry", URLEncoder.encode(box.toEsriJson, "UTF-8"))
      uqp.set("geometryType", "esriGeometryEnvelope")
    }
    val qurl = s"$layerUrl/query?${uqp.encode()}"

    GPUtil.attempt(retries, delay) {
      val got = httpUtil.callHttp(qurl, "GET", isPrivateTrusted) { respStream =>
        FeatureJsonUtil.getCountMinMax(respStream)
      }
      got match {
        case Right(info) => info
        case Left(info) =>
          throw new FeatureServiceRequestException(compact(render(("message" -> info.message) ~ ("details" -> info.details))))
      }
    }

  }

  /**
   * Fetches features whose OID falls in the half-open range low ≤ oid < beyond; a beyond of None
   * leaves the top open. For example, low 100 and beyond Some(200) give
   * OBJECTID%3E%3D100+and+OBJECTID%3C200, prefixed by (W)and+ when a where W exists. No 1=1
   * default is needed here because the range is always present.
   */
  def queryIdRange(low: Long, beyond: Option[Long]): Iterator[Feature] = {
    val uqp = UrlQueryParams(qParms)
    // Where clause
    queryFilter.flatMap(_.whereClause).foreach { whc =>
      val encoded = URLEncoder.encode(whc.sql, "UTF-8")
      val whereCond = if (uqp.get("where").isEmpty || uqp.get("where").get.isEmpty) {
        encoded
      } else {
        s"($encoded)and(${uqp.get("where").get})"
      }
      uqp.set("where", whereCond)
    }
    val whereCond = uqp.get("where").map(whc => s"($whc)and+").getOrElse("") + s"$oidFldName%3E%3D$low" +
      beyond.map(up => s"+and+$oidFldName%3C$up").getOrElse("")
    uqp.set("where", whereCond)
    uqp.set("outFields", projSpec)
    // Bounding box
    queryFilter.flatMap(_.filterExtent).foreach { box =>
      uqp.set("geometry", URLEncoder.encode(box.toEsriJson, "UTF-8"))
      uqp.set("geometryType", "esriGeometryEnvelope")
    }
    val qurl = s"$layerUrl/query?${uqp.encode()}"
    GPUtil.attempt(retries, delay) {
      // The iterator returned from the callback still reads respStream after the callback ends, so
      // this call alone passes autoClean = false.
      httpUtil.callHttp(qurl, "GET", isPrivateTrusted, autoClean = false) { respStream =>
        FeatureJsonIterator(respStream, true, this.schemaForSpark, this.startTimeFldName, this.endTimeFldName)
      }
    }
  }

}

/**
 * Every client built here uses 3 retries and a delay value of 5000 for both the definition fetch
 * and its later queries.
 */
private[gae] object FeatureServiceClient extends Serializable {

  private val numRetries = 3
  private val retryDelay = 5000

  private[fsvc] def apply(url: String, queryFilter: Option[QueryFilter] = None, agsToken: Option[String] = None,
                          isPrivateTrusted: Boolean = false, layerDefinition: Option[JValue] = None,
                          httpStub: Option[HttpUtil] = None): FeatureServiceClient = {
    // Splits on "/query?" or "/query/?". For example, L/query?where=x gives layer URL L and
    // parameters where=x, and a URL with no query part leaves only f=json.
    val splitUp = url.split("/query/?\\?")
    val layerUrl = splitUp(0)
    if (ServiceLayerURL.unapply(layerUrl).isEmpty) {
      throw new FeatureServiceDefinitionException("Invalid URL for feature service")
    }
    val parms = if (splitUp.size == 1) {
      UrlQueryParams("f=json")
    } else {
      val pp = UrlQueryParams(splitUp(1))
      // f is forced to json, overriding any format given in the URL.
      pp.set("f", "json")
      pp
    }
    // An explicit token replaces any token from the URL.
    if (agsToken.isDefined) {
      parms.set("token", agsToken.get)
    }
    val addr = layerUrl + "?" + parms.encode()

    val httpUtil = httpStub.getOrElse(HttpImpl)

    GPUtil.attempt(numRetries, retryDelay) {
      // A supplied definition is used as is; otherwise it is fetched. The check below runs on each
      // attempt either way.
      val layerDef = layerDefinition.map(jv => Right(FeatureServiceLayerDefinition(jv))).getOrElse {
        httpUtil.callHttp(addr, "GET", isPrivateTrusted) { respStream =>
          FeatureJsonUtil.getDefinition(respStream)
        }
      }
      layerDef match {
        case Right(defn) =>
          // The capability must appear exactly as the uppercase string "QUERY".
          if (!defn.capabilities.contains("QUERY")) throw new FeatureServiceDefinitionException("Service does not support Query")
          val adjustedQueryFilter = if (defn.geometryType.isEmpty && queryFilter.exists(_.filterExtent.isDefined)) {
            // Data has no geometries to be queried; help user out by ignoring bounding box:
            queryFilter.map(_.copy(filterExtent = None))
          } else {
            queryFilter
          }
          new FeatureServiceClient(layerUrl, defn, adjustedQueryFilter, parms, numRetries, retryDelay, isPrivateTrusted, httpUtil)
        case Left(info) =>
          throw new FeatureServiceDefinitionException(compact(render(("message" -> info.message) ~ ("details" -> info.details))))
      }
    }
  }

}

object FeatureJsonUtil {

  /**
   * Reads only the first feature's attributes, accepting either lowercase or uppercase statistic
   * names. The presence of a count decides success, and a missing min or max becomes 0. Any
   * exception, including an empty features list, falls through to reading the "error" object.
   */
  def getCountMinMax(jsin: InputStream): Either[FeatureServiceError, (Long, Long, Long)] = {
    val parsed = parse(jsin)
    implicit val formats = DefaultFormats
    try {
      val jcmm = parsed.extract[FeatureServiceLayerDefinition.JCountMinMax]
      val joid = jcmm.features(0).attributes
      if (joid.objectid_count.isDefined || joid.OBJECTID_COUNT.isDefined) {
        val count = joid.objectid_count.orElse(joid.OBJECTID_COUNT).getOrElse(0L)
        val min_id = joid.objectid_min.orElse(joid.OBJECTID_MIN).getOrElse(0L)
        val max_id = joid.objectid_max.orElse(joid.OBJECTID_MAX).getOrElse(0L)
        Right((count, min_id, max_id))
      } else {
        Left(makeError("count/min/max", compact(render(parsed))))
      }
    } catch {
      case _: Exception =>
        try {
          Left((parsed \ "error").extract[FeatureServiceError])
        } catch {
          case _: Exception =>
            Left(FeatureServiceError(0, "Ill-formed response", Nil))
        }
    }
  }

  def getDefinition(jsin: InputStream): Either[FeatureServiceError, FeatureServiceLayerDefinition] = {
    val parsed = parse(jsin)
    implicit val formats = DefaultFormats
    try {
      Right(FeatureServiceLayerDefinition(parsed))
    } catch {
      // Only MappingException is caught here, so other exceptions from building the definition
      // reach the caller.
      case _: MappingException =>
        try {
          Left((parsed \ "error").extract[FeatureServiceError])
        } catch {
          case _: Exception =>
            Left(FeatureServiceError(0, "Ill-formed response", Nil))
        }
    }
  }

  def getObjectIds(jsin: InputStream): Either[FeatureServiceError, List[Long]] = {
    val parsed = parse(jsin)
    implicit val formats = DefaultFormats
    try {
      val joil = parsed.extract[FeatureServiceLayerDefinition.JObjectIdList]
      Right(joil.objectIds)
    } catch {
      // As in getDefinition, only MappingException leads to the error parsing below.
      case _: MappingException =>
        try {
          Left((parsed \ "error").extract[FeatureServiceError])
        } catch {
          case _: Exception =>
            Left(FeatureServiceError(0, "Ill-formed response", Nil))
        }
    }
  }

  /**
   * Cuts the response text to its first 200 characters plus "..."; a 250-character body keeps 200.
   */
  private def makeError(context: String, message: String): FeatureServiceError = {
    val slen = message.length
    val detail = if (slen < 200) message else message.substring(0, 200) + "..."
    FeatureServiceError(0, "Ill-formed response for Feature Service " + context, List(detail))
  }

}

/**
 * Errors built locally use code 0; errors from the service carry the code it sent.
 */
case class FeatureServiceError(code: Int, message: String, details: List[String])
