/*
 * Parses an http or https layer URL whose path ends in a MapServer or FeatureServer service name
 * and a numeric layer id, optionally followed by /query. The companion's unapply does the path
 * matching, and the constructor calls it and throws when it fails. The query string supplies an
 * optional token and a QueryFilter.
 */
package com.esri.arcgis.gae.io.fsvc

import java.net.{URLDecoder, URI}

import com.esri.arcgis.gae.io.sql._

class ServiceLayerURL(val uri: URI) {
  /**
   * For the path /rest/services/Fold/Roads/FeatureServer/0/query this yields ("/Fold", "Roads",
   * "FeatureServer", "0"); with no folder segment the folder is "/".
   */
  val (folderPath, serviceName, serviceType, layerId) =
    ServiceLayerURL.unapply(uri).getOrElse(throw new IllegalArgumentException("Not a valid service URL"))

  val isSsl: Boolean = Option(uri.getScheme).exists(_.matches("https"))

  /**
   * Pairs that don't split into exactly one key and one value, such as "a" or "k=", are dropped,
   * and for a repeated key the last one wins.
   */
  private val queryParams: Map[String,String] = Option(uri.getRawQuery).map(
    _.split("&").map(_.split("=")).collect { case Array(k,v) => (k, URLDecoder.decode(v, "UTF-8")) }.toMap
  ).getOrElse(Map())

  def token: Option[String] = queryParams.get("token")

  val queryFilter: QueryFilter = {
    val fieldProjection: FieldFilter = queryParams.get("outFields").map(FieldFilter(_)).getOrElse(AllFields)
    // A where value that WhereClause doesn't accept is dropped silently, giving the same filter as
    // no where parameter at all.
    val whereClause: Option[WhereClause] = queryParams.get("where").map(WhereClause(_).toOption).getOrElse(None)
    QueryFilter(fieldProjection, whereClause)
  }

}

object ServiceLayerURL {

  // groups: services root, optional folder, service name, service type, layer id
  private val pathPattern = "(.*/services)(/.*)?/([^/]+)/+(MapServer|FeatureServer)/+(\\d+)(?:/+query)?/*".r
  private val proxyPattern = "(.*/servers/+\\p{IsHex_Digit}+/rest/services)(/.*)?/([^/]+)/+(MapServer|FeatureServer)/+(\\d+)(?:/+query)?/*".r

  def apply(uri: String): ServiceLayerURL = new ServiceLayerURL(new URI(uri))

  def unapply(uri: String): Option[(String,String,String,String)] = unapply(new URI(uri))

  def unapply(uri: URI): Option[(String,String,String,String)] = {
    // The scheme test is case-sensitive, and a relative URI, whose scheme is null, never matches.
    if (uri.getScheme != null && uri.getScheme.matches("https?")) {
      val path = uri.getPath
      path match {
        case pathPattern(_, folder, serviceName, serviceType, layerId) =>
          Some((Option(folder).getOrElse("/"), serviceName, serviceType, layerId))
        case proxyPattern(_, folder, serviceName, serviceType, layerId) =>
          Some((Option(folder).getOrElse("/"), serviceName, serviceType, layerId))
        case _ =>
          None
      }
    } else {
      None
    }
  }

}
