/*
 * Converts between json4s JSON trees and geometry, spatial-reference and time-reference objects by
 * pairing a read function with a write function in each CustomSerializer. Geometry types cross
 * through text: a JSON tree is rendered to a compact string for the library's GeoJSON or Esri JSON
 * reader, and written output is re-parsed into a tree.
 */
package com.esri.arcgis.gae.io

import com.esri.arcgis.st.geometry.{Geometry, ImplicitGeometryOps, ImplicitMapGeometryOps, MapGeometry}
import com.esri.arcgis.st.time.TimeReference
import com.esri.core.geometry.SpatialReference
import org.codehaus.jackson.JsonFactory
import org.json4s.JsonAST.{JField, JInt, JObject, JString}
import org.json4s.jackson.JsonMethods.{compact, parse, render}
import org.json4s.{CustomSerializer, JNothing, JValue, jvalue2monadic, string2JsonInput}

class GeoJsonSerializer extends CustomSerializer[Geometry](format => (
  {
    // json2geom
    case jv: JValue =>
      Geometry.fromGeoJson(compact(render(jv)))
  },
  {
    // geom2json
    case g: com.esri.core.geometry.Geometry =>
      parse(g.toGeoJson)
  }
))

class SpatialReferenceSerializer extends CustomSerializer[SpatialReference](format => (
  {
    // json2sref
    case jv: JValue =>
      // The tree is rendered back to a string so a Jackson 1 parser can be handed to
      // SpatialReference.fromJson.
      val parser = new JsonFactory().createJsonParser(compact(render(jv)))
      // position the parser on the first token before handing it over
      parser.nextToken
      SpatialReference.fromJson(parser)
  },
  {
    // sref2json
    case ref: SpatialReference if ref.getOldID > 0 =>
      val wkid = ref.getOldID
      val latestWkid = ref.getLatestID
      if (latestWkid > 0 && latestWkid != wkid)
        JObject(JField("wkid", JInt(wkid)), JField("latestWkid", JInt(latestWkid)))
      else
        JObject(JField("wkid", JInt(wkid)))
    // The WKT text is used only when the old ID is not positive; with neither, this writer has no
    // matching case.
    case ref: SpatialReference if ref.getText != null =>
      JObject(JField("wkt", JString(ref.getText)))
  }
))

class TimeReferenceSerializer extends CustomSerializer[TimeReference](format => (
  {
    // json2tref
    case jv: JValue =>
      // A missing timeZone yields null, while a non-string value matches no case and throws a
      // MatchError.
      jv \ "timeZone" match {
        case JNothing => null
        case JString(timeZoneID) => TimeReference(timeZoneID)
      }
  },
  {
    // tref2json
    case tref: TimeReference =>
      JObject(JField("timeZone", JString(tref.timeZoneId)))
  }
))

class GeometrySerializer extends CustomSerializer[Geometry](format => (
  {
    // json2geom
    case jv: JValue =>
      Geometry.fromEsriJson(compact(render(jv)))
  },
  {
    // geom2json
    case g: com.esri.core.geometry.Geometry =>
      parse(g.toEsriJson)
  }
))

class MapGeometrySerializer extends CustomSerializer[MapGeometry](format => (
  {
    // json2mg
    case jv: JValue =>
      MapGeometry.fromEsriJson(compact(render(jv)))
  },
  {
    // mg2json
    case mg: com.esri.core.geometry.MapGeometry =>
      parse(mg.toEsriJson)
  }
))
