/*
 * Round-trips geometries, spatial references and time references through json4s. Each test adds
 * one serializer to the default formats, decomposes a value to a JSON tree and extracts it back.
 * Geometries are checked both in the x/y, paths and rings form and in GeoJSON, including how rings
 * are closed and oriented. Further tests cover geometries carrying a spatial reference, references
 * written as wkid, latest wkid or WKT, and time zones.
 */
package com.esri.arcgis.gae.io

import com.esri.arcgis.st.geometry.{Geometry, MapEnvelope, MapGeometry}
import com.esri.arcgis.st.time.TimeReference
import com.esri.core.geometry.{Envelope, MultiPoint, Point, Polygon, Polyline, SpatialReference}
import org.json4s.jackson.JsonMethods.{compact, parse}
import org.json4s.{DefaultFormats, Extraction, Formats, JValue, string2JsonInput}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JsonSerializersTest {

  /**
   * Returns both the compact text and the value extracted from the same tree, so one call checks
   * the written form and the round trip; the Manifest lets extract rebuild the declared type T.
   */
  private def roundTrip[T: Manifest](value: T)(implicit formats: Formats): (String, T) = {
    val jv: JValue = Extraction.decompose(value)
    (compact(jv), Extraction.extract[T](jv))
  }

  /**
   * A path with z values, so its written form carries hasZ and three numbers per vertex.
   */
  private val line = { val l = new Polyline; l.startPath(new Point(0, 0, 1)); l.lineTo(new Point(3, 4, 2)); l }
  /**
   * Two separate paths, which makes a multi-part line.
   */
  private val lines = { val l = new Polyline; l.startPath(0, 0); l.lineTo(1, 1); l.startPath(5, 5); l.lineTo(6, 5); l }
  private val multiPoint = { val m = new MultiPoint; m.add(1, 2); m.add(3.5, -4); m }
  // Outer rings clockwise, the hole counter-clockwise; the second outer ring makes a multipolygon.
  private val withHole = {
    val p = new Polygon
    p.startPath(0, 0); p.lineTo(0, 10); p.lineTo(10, 10); p.lineTo(10, 0)
    p.startPath(2, 2); p.lineTo(4, 2); p.lineTo(4, 4); p.lineTo(2, 4)
    p
  }
  /**
   * Two outer rings of three vertices each, left open and both running clockwise.
   */
  private val twoOuter = {
    val p = new Polygon
    p.startPath(0, 0); p.lineTo(0, 1); p.lineTo(1, 1)
    p.startPath(5, 5); p.lineTo(5, 6); p.lineTo(6, 6)
    p
  }

  @Test
  def esriJsonGeometriesRoundTrip(): Unit = {
    // Every geometry must come back equal, including an empty point and an envelope.
    implicit val formats: Formats = DefaultFormats + new GeometrySerializer
    for (g <- Seq[Geometry](new Point(1, 2, 3), new Point, multiPoint, line, lines, withHole, twoOuter,
      new Envelope(1, 2, 3, 4))) {
      assertEquals(g, roundTrip(g)._2, g.toString)
    }
    // Whole coordinates are written without a decimal part, and a point's z becomes a z key.
    assertEquals("""{"x":1,"y":2,"z":3}""", roundTrip[Geometry](new Point(1, 2, 3))._1)
    assertEquals("""{"hasZ":true,"paths":[[[0,0,1],[3,4,2]]]}""", roundTrip[Geometry](line)._1)
    // Rings are written closed; a closed ring read back is stored open again.
    assertEquals("""{"rings":[[[0,0],[0,1],[1,1],[0,0]],[[5,5],[5,6],[6,6],[5,5]]]}""", roundTrip[Geometry](twoOuter)._1)
    // An envelope built from the corners (3, 4) and (1, 2) is written with the smaller values as
    // the minimums.
    assertEquals("""{"xmin":1,"ymin":2,"xmax":3,"ymax":4}""", roundTrip[Geometry](new Envelope(3, 4, 1, 2))._1)
  }

  @Test
  def geoJsonGeometriesRoundTrip(): Unit = {
    implicit val formats: Formats = DefaultFormats + new GeoJsonSerializer
    // Each geometry must get its matching GeoJSON type: one path is a LineString, two paths a
    // MultiLineString, one outer ring with its hole a Polygon, and two outer rings a MultiPolygon.
    val types = Seq(new Point(1, 2, 3) -> "Point", multiPoint -> "MultiPoint", line -> "LineString",
      lines -> "MultiLineString", withHole -> "Polygon", twoOuter -> "MultiPolygon")
    for ((g, kind) <- types) {
      val (json, back) = roundTrip[Geometry](g)
      assertEquals(kind, (parse(json) \ "type").values, json)
      assertEquals(g, back, json)
    }
    // Rings closed, outer rings counter-clockwise and holes clockwise as RFC 7946 has them.
    assertEquals("""{"type":"Polygon","coordinates":[[[0,0],[10,0],[10,10],[0,10],[0,0]],""" +
      """[[2,2],[2,4],[4,4],[4,2],[2,2]]]}""", roundTrip[Geometry](withHole)._1)
    // An envelope is written as a polygon; counter-clockwise GeoJSON rings read back clockwise.
    val (envJson, envBack) = roundTrip[Geometry](new Envelope(0, 0, 10, 10))
    assertEquals("""{"type":"Polygon","coordinates":[[[0,0],[10,0],[10,10],[0,10],[0,0]]]}""", envJson)
    // The envelope reads back as the clockwise closed polygon, not as an envelope.
    assertEquals(Geometry.fromEsriJson("""{"rings":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}"""), envBack)
  }

  @Test
  def mapGeometryKeepsItsSpatialReference(): Unit = {
    implicit val formats: Formats = DefaultFormats + new MapGeometrySerializer
    // 102100 has 3857 as its latest ID, so the spatialReference object carries both.
    val mercator = new MapGeometry(withHole, SpatialReference.create(102100))
    val (json, back) = roundTrip(mercator)
    assertEquals("""{"wkid":102100,"latestWkid":3857}""", compact(parse(json) \ "spatialReference"))
    assertEquals(mercator, back)
    // An envelope keeps its extent keys with spatialReference beside them and reads back as a
    // MapEnvelope.
    val (envJson, envBack) = roundTrip[MapGeometry](MapEnvelope(new Envelope(1, 2, 3, 4), SpatialReference.create(4326)))
    assertEquals("""{"xmin":1,"ymin":2,"xmax":3,"ymax":4,"spatialReference":{"wkid":4326}}""", envJson)
    envBack match {
      case MapEnvelope(env, sref) => assertEquals((new Envelope(1, 2, 3, 4), 4326), (env, sref.getID))
      case other => fail(s"not an envelope: $other")
    }
    // A geometry with a null spatial reference reads back with null.
    assertNull(roundTrip(new MapGeometry(new Point(1, 2), null))._2.getSpatialReference)
  }

  @Test
  def spatialReferenceWritesWkidLatestWkidOrWkt(): Unit = {
    implicit val formats: Formats = DefaultFormats + new SpatialReferenceSerializer
    val (mercatorJson, mercator) = roundTrip(SpatialReference.create(102100))
    assertEquals("""{"wkid":102100,"latestWkid":3857}""", mercatorJson)
    assertEquals((102100, 3857), (mercator.getOldID, mercator.getLatestID))
    // A latest ID equal to the wkid is not written.
    assertEquals("""{"wkid":4326}""", roundTrip(SpatialReference.create(4326))._1)
    val wkt = """PROJCS["Local",GEOGCS["GCS_Local",DATUM["D_Local",SPHEROID["S",6378137.0,298.257223563]],""" +
      """PRIMEM["Greenwich",0.0],UNIT["Degree",0.0174532925199433]],PROJECTION["Plate_Carree"],UNIT["Meter",1.0]]"""
    // A reference built from WKT alone is written only as a wkt key and reads back with ID 0 and
    // the same text.
    val (wktJson, fromWkt) = roundTrip(SpatialReference.create(wkt))
    assertEquals(Map("wkt" -> wkt), parse(wktJson).values)
    assertEquals((0, wkt), (fromWkt.getOldID, fromWkt.getText))
  }

  @Test
  def timeReferenceWithWithoutAndWithBadZone(): Unit = {
    implicit val formats: Formats = DefaultFormats + new TimeReferenceSerializer
    assertEquals(("""{"timeZone":"America/Denver"}""", TimeReference("America/Denver")),
      roundTrip(TimeReference("America/Denver")))
    // An object with no timeZone extracts to null instead of failing.
    assertNull(Extraction.extract[TimeReference](parse("{}")))
    // A number in place of a zone name fails, with a MatchError somewhere in the cause chain.
    val e = assertThrows(classOf[Exception], () => Extraction.extract[TimeReference](parse("""{"timeZone":5}""")))
    assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(_.isInstanceOf[MatchError]), e.toString)
  }
}
