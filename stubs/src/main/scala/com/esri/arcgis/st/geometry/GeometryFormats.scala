// Stand-in for the geometry library's Esri JSON, GeoJSON, WKB and WKT formats and simplify, written from this library's callers.
package com.esri.arcgis.st.geometry

import java.io.ByteArrayOutputStream
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.core.{geometry => core}
import com.esri.core.geometry.{Envelope, Geometry, MapGeometry, MultiPath, MultiPoint, MultiVertexGeometry,
  OperatorImportFromJson, Point, Polygon, Polyline, SpatialReference}
import org.codehaus.jackson.JsonFactory
import org.json4s.JsonAST._
import org.json4s.jackson.JsonMethods
import org.json4s.string2JsonInput

/** Rings of this library are stored open, outer rings clockwise and holes counter-clockwise. */
private[geometry] object GeometryFormats {

  /** OGC simple-feature type names; the code of each is its index + 1. */
  private val simpleTypes = Seq("Point", "LineString", "Polygon", "MultiPoint", "MultiLineString", "MultiPolygon")

  // Vertices, parts and rings

  private def vertices(g: MultiVertexGeometry, from: Int, until: Int): Seq[Point] = (from until until).map(g.getPoint)

  private def paths(g: MultiPath): Seq[Seq[Point]] =
    (0 until g.getPathCount).map(i => vertices(g, g.getPathStart(i), g.getPathEnd(i)))

  private def fill[T <: MultiPath](mp: T, parts: Seq[Seq[Point]]): T = {
    parts.filter(_.nonEmpty).foreach { part =>
      mp.startPath(part.head)
      part.tail.foreach(mp.lineTo)
    }
    mp
  }

  private def polyline(parts: Seq[Seq[Point]]): Polyline = fill(new Polyline, parts)

  private def polygon(rings: Seq[Seq[Point]]): Polygon = fill(new Polygon, rings)

  private def multiPoint(points: Seq[Point]): MultiPoint = {
    val mp = new MultiPoint
    points.foreach(mp.add)
    mp
  }

  private def copy(p: Point): Point = {
    val c = new Point(p.getX, p.getY)
    if (p.hasZ) c.setZ(p.getZ)
    if (p.hasM) c.setM(p.getM)
    c
  }

  /** Signed area of a ring, positive when counter-clockwise. */
  private def area(ring: Seq[Point]): Double = polygon(Seq(ring)).calculateArea2D

  private def sameXY(a: Point, b: Point): Boolean = a.getX == b.getX && a.getY == b.getY

  private def open(ring: Seq[Point]): Seq[Point] = if (ring.size > 1 && sameXY(ring.head, ring.last)) ring.init else ring

  private def closed(ring: Seq[Point]): Seq[Point] =
    if (ring.nonEmpty && !sameXY(ring.head, ring.last)) ring :+ ring.head else ring

  /** The open ring turned clockwise or counter-clockwise, from the same first vertex. */
  private def orient(ring: Seq[Point], clockwise: Boolean): Seq[Point] =
    if (ring.size < 3 || (area(ring) < 0) == clockwise) ring else ring.head +: ring.tail.reverse

  /** Simple-feature polygons (closed or open rings, the first outer, the others its holes) as one polygon. */
  private def polygonOf(polygons: Seq[Seq[Seq[Point]]]): Polygon =
    polygon(polygons.flatMap(_.map(open).zipWithIndex.map { case (ring, i) => orient(ring, clockwise = i == 0) }))

  /** The rings as simple-feature polygons: each outer (clockwise) ring with the holes after it. */
  private def groups(p: Polygon): Seq[Seq[Seq[Point]]] =
    paths(p).foldLeft(Vector.empty[Vector[Seq[Point]]]) { (acc, ring) =>
      if (acc.isEmpty || area(ring) < 0) acc :+ Vector(ring) else acc.init :+ (acc.last :+ ring)
    }

  /**
   * The geometry as an OGC simple feature: its type code and its coordinates nested as in GeoJSON (a Point,
   * or Seqs of them), rings closed and, with ccw, turned the other way. An envelope is a polygon.
   */
  private def simpleFeature(g: Geometry, ccw: Boolean): (Int, Any) = {
    def ring(r: Seq[Point]) = if (ccw) closed(r).reverse else closed(r)
    g match {
      case p: Point => (1, p)
      case mp: MultiPoint => (4, vertices(mp, 0, mp.getPointCount))
      case pl: Polyline =>
        paths(pl) match {
          case Seq(one) => (2, one)
          case several => (5, several)
        }
      case pg: Polygon =>
        groups(pg).map(_.map(ring)) match {
          case Seq(one) => (3, one)
          case Seq() => (3, Nil)
          case several => (6, several)
        }
      case e: Envelope =>
        val corners = Seq((e.getXMin, e.getYMin), (e.getXMin, e.getYMax), (e.getXMax, e.getYMax), (e.getXMax, e.getYMin))
        (3, if (e.isEmpty) Nil else Seq(ring(corners.map { case (x, y) => new Point(x, y) })))
    }
  }

  private def num(d: Double): String = if (d == Math.rint(d) && Math.abs(d) < 1e15) d.toLong.toString else d.toString

  private def jsonNum(d: Double): String = if (d.isNaN || d.isInfinite) "null" else num(d)

  private def quote(s: String): String = s.flatMap {
    case '"' => "\\\""
    case '\\' => "\\\\"
    case c if c < ' ' => f"\\u${c.toInt}%04x"
    case c => c.toString
  }.mkString("\"", "", "\"")

  // Esri JSON

  def toEsriJson(g: Geometry): String = {
    def coords(p: Point) =
      (Seq(p.getX, p.getY) ++ (if (g.hasZ) Seq(p.getZ) else Nil) ++ (if (g.hasM) Seq(p.getM) else Nil))
        .map(jsonNum).mkString("[", ",", "]")
    def nest(parts: Seq[Seq[Point]]) = parts.map(_.map(coords).mkString("[", ",", "]")).mkString("[", ",", "]")
    val flags = (if (g.hasZ) "\"hasZ\":true," else "") + (if (g.hasM) "\"hasM\":true," else "")
    g match {
      case p: Point =>
        val zm = (if (p.hasZ) s""","z":${jsonNum(p.getZ)}""" else "") + (if (p.hasM) s""","m":${jsonNum(p.getM)}""" else "")
        s"""{"x":${jsonNum(p.getX)},"y":${jsonNum(p.getY)}$zm}"""
      case mp: MultiPoint => s"""{$flags"points":${vertices(mp, 0, mp.getPointCount).map(coords).mkString("[", ",", "]")}}"""
      case pl: Polyline => s"""{$flags"paths":${nest(paths(pl))}}"""
      case pg: Polygon => s"""{$flags"rings":${nest(paths(pg).map(closed))}}"""
      case e: Envelope =>
        Seq("xmin" -> e.getXMin, "ymin" -> e.getYMin, "xmax" -> e.getXMax, "ymax" -> e.getYMax)
          .map { case (k, v) => s""""$k":${jsonNum(v)}""" }.mkString("{", ",", "}")
    }
  }

  /** The geometry's JSON with "spatialReference" as {"wkid":n[,"latestWkid":m]} or {"wkt":...}. */
  def toEsriJson(mg: MapGeometry): String = {
    val json = toEsriJson(mg.getGeometry)
    val sr: SpatialReference = mg.getSpatialReference
    val srJson =
      if (sr == null) None
      else if (sr.getOldID > 0) {
        val latest = if (sr.getLatestID > 0 && sr.getLatestID != sr.getOldID) s""","latestWkid":${sr.getLatestID}""" else ""
        Some(s"""{"wkid":${sr.getOldID}$latest}""")
      } else Option(sr.getText).map(t => s"""{"wkt":${quote(t)}}""")
    srJson.fold(json)(s => json.dropRight(1) + ",\"spatialReference\":" + s + "}")
  }

  /** A map geometry (a MapEnvelope for an envelope); an object of no geometry gives a null geometry. */
  def fromEsriJson(json: String): MapGeometry = {
    val parser = new JsonFactory().createJsonParser(json)
    parser.nextToken
    val mg = OperatorImportFromJson.local.execute(core.Geometry.Type.Unknown, parser)
    mg.getGeometry match {
      case e: Envelope => MapEnvelope(e, mg.getSpatialReference)
      case _ => mg
    }
  }

  // GeoJSON

  /** Z is kept, M dropped; polygon rings are closed and follow RFC 7946 (outer rings counter-clockwise). */
  def toGeoJson(g: Geometry): String = {
    val (code, coords) = simpleFeature(g, ccw = true)
    def array(c: Any): String = c match {
      case p: Point =>
        if (p.isEmpty) "[]"
        else (Seq(p.getX, p.getY) ++ (if (g.hasZ) Seq(p.getZ) else Nil)).map(jsonNum).mkString("[", ",", "]")
      case s: Seq[_] => s.map(array).mkString("[", ",", "]")
    }
    s"""{"type":"${simpleTypes(code - 1)}","coordinates":${array(coords)}}"""
  }

  def fromGeoJson(json: String): Geometry = {
    val jv = JsonMethods.parse(json)
    def list[T](c: JValue)(f: JValue => T): Seq[T] = c match {
      case JArray(items) => items.map(f)
      case _ => Nil
    }
    def point(c: JValue): Point = list(c) {
      case JDouble(v) => v
      case JInt(v) => v.toDouble
      case JLong(v) => v.toDouble
      case JDecimal(v) => v.toDouble
      case _ => Double.NaN
    } match {
      case Seq(x, y, rest@_*) =>
        val p = new Point(x, y)
        rest.headOption.foreach(p.setZ)
        p
      case _ => new Point
    }
    val coords = jv \ "coordinates"
    jv \ "type" match {
      case JString("Point") => point(coords)
      case JString("MultiPoint") => multiPoint(list(coords)(point))
      case JString("LineString") => polyline(Seq(list(coords)(point)))
      case JString("MultiLineString") => polyline(list(coords)(list(_)(point)))
      case JString("Polygon") => polygonOf(Seq(list(coords)(list(_)(point))))
      case JString("MultiPolygon") => polygonOf(list(coords)(list(_)(list(_)(point))))
      case other => throw new IllegalArgumentException(s"unsupported GeoJSON geometry type: $other")
    }
  }

  // WKB and WKT

  /** Little endian; ISO codes (1001...) with Z when the geometry has Z; M is dropped. */
  def toWkb(g: Geometry): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val z = g.hasZ
    def int(i: Int): Unit = (0 until 32 by 8).foreach(s => out.write(i >>> s))
    def double(d: Double): Unit = {
      val bits = java.lang.Double.doubleToLongBits(d)
      int(bits.toInt)
      int((bits >>> 32).toInt)
    }
    def point(p: Point): Unit = {
      double(p.getX)
      double(p.getY)
      if (z) double(p.getZ)
    }
    def points(ps: Seq[Point]): Unit = {
      int(ps.size)
      ps.foreach(point)
    }
    def write(code: Int, coords: Any): Unit = {
      out.write(1)
      int(if (z) code + 1000 else code)
      code match {
        case 1 => point(coords.asInstanceOf[Point])
        case 2 => points(coords.asInstanceOf[Seq[Point]])
        case 3 =>
          val rings = coords.asInstanceOf[Seq[Seq[Point]]]
          int(rings.size)
          rings.foreach(points)
        case _ =>
          val parts = coords.asInstanceOf[Seq[Any]]
          int(parts.size)
          parts.foreach(write(code - 3, _))
      }
    }
    val (code, coords) = simpleFeature(g, ccw = false)
    write(code, coords)
    out.toByteArray
  }

  /** Either byte order; Z and M by ISO code (1001..., 2001..., 3001...) or by the 0x80000000 and 0x40000000 flags. */
  def fromWkb(wkb: Array[Byte]): Geometry = {
    val bb = ByteBuffer.wrap(wkb)
    val (code, z, m) = header(bb)
    def point(): Point = {
      val p = new Point(bb.getDouble, bb.getDouble)
      if (z) p.setZ(bb.getDouble)
      if (m) p.setM(bb.getDouble)
      p
    }
    def points(): Seq[Point] = Seq.fill(bb.getInt)(point())
    def rings(): Seq[Seq[Point]] = Seq.fill(bb.getInt)(points())
    def parts[T](one: () => T): Seq[T] = Seq.fill(bb.getInt) {
      header(bb)
      one()
    }
    code match {
      case 1 => point()
      case 2 => polyline(Seq(points()))
      case 3 => polygonOf(Seq(rings()))
      case 4 => multiPoint(parts(point))
      case 5 => polyline(parts(points))
      case 6 => polygonOf(parts(rings))
      case other => throw new IllegalArgumentException(s"unsupported WKB geometry type $other")
    }
  }

  /** Reads the byte order (and sets it) and the type: the simple-feature code and whether Z and M follow. */
  private def header(bb: ByteBuffer): (Int, Boolean, Boolean) = {
    bb.order(if (bb.get == 0) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
    val raw = bb.getInt
    val iso = raw & 0x0FFFFFFF
    (iso % 1000, (raw & 0x80000000) != 0 || iso / 1000 % 2 == 1, (raw & 0x40000000) != 0 || iso / 1000 >= 2)
  }

  def toWkt(g: Geometry): String = {
    val (code, coords) = simpleFeature(g, ccw = false)
    def body(c: Any): String = c match {
      case p: Point => (Seq(p.getX, p.getY) ++ (if (g.hasZ) Seq(p.getZ) else Nil)).map(num).mkString(" ")
      case s: Seq[_] => s.map(body).mkString("(", ", ", ")")
    }
    val text = coords match {
      case p: Point if p.isEmpty => "EMPTY"
      case Seq() => "EMPTY"
      case p: Point => body(Seq(p))
      case ps: Seq[_] if code == 4 => body(ps.map(Seq(_)))
      case other => body(other)
    }
    simpleTypes(code - 1).toUpperCase + (if (g.hasZ) " Z " else " ") + text
  }

  // Simplify

  /**
   * A new geometry: consecutive duplicate vertices removed, empty parts dropped, rings open (closed implicitly),
   * each outer ring clockwise and followed by its holes, counter-clockwise. Rings held by an odd number of other
   * rings are holes.
   */
  def simplify(g: Geometry): Geometry = {
    def dedupe(ps: Seq[Point]): Seq[Point] =
      ps.foldLeft(Vector.empty[Point])((acc, p) => if (acc.nonEmpty && sameXY(acc.last, p)) acc else acc :+ p)
    def inside(p: Point, ring: Seq[Point]): Boolean = ring.indices.count { i =>
      val a = ring(i)
      val b = ring((i + 1) % ring.size)
      (a.getY > p.getY) != (b.getY > p.getY) && p.getX < a.getX + (p.getY - a.getY) * (b.getX - a.getX) / (b.getY - a.getY)
    } % 2 == 1
    g match {
      case p: Point => copy(p)
      case e: Envelope =>
        val c = new Envelope
        c.merge(e)
        c
      case mp: MultiPoint => multiPoint(vertices(mp, 0, mp.getPointCount))
      case pl: Polyline => polyline(paths(pl).map(dedupe).filter(_.size >= 2))
      case pg: Polygon =>
        val rings = paths(pg).map(r => open(dedupe(r))).filter(r => r.size >= 3 && area(r) != 0)
        val holders = rings.indices.map(i => rings.indices.filter(j => j != i && inside(rings(i).head, rings(j))))
        polygon(rings.indices.filter(holders(_).size % 2 == 0).flatMap { o =>
          val holes = rings.indices.filter(h => holders(h).size == holders(o).size + 1 && holders(h).contains(o))
          orient(rings(o), clockwise = true) +: holes.map(h => orient(rings(h), clockwise = false))
        })
    }
  }
}
