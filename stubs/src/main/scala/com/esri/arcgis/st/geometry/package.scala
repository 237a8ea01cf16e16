// Stand-in for the geometry helpers of the analysis engine, which cannot be had here: written from
// this library's callers, with only the members they use.
package com.esri.arcgis.st

import com.esri.core.{geometry => core}
import com.esri.core.geometry.{Envelope2D, ProjectionTransformation}

package object geometry {

  type Geometry = core.Geometry
  type Envelope = core.Envelope
  type SpatialReference = core.SpatialReference
  type MapGeometry = core.MapGeometry
  type GeometryType = core.Geometry.Type

  object Geometry {
    def fromEsriJson(json: String): Geometry = GeometryFormats.fromEsriJson(json).getGeometry

    def fromGeoJson(json: String): Geometry = GeometryFormats.fromGeoJson(json)

    def fromWkb(wkb: Array[Byte]): Geometry = GeometryFormats.fromWkb(wkb)

    def isNullOrEmpty(geometry: Geometry): Boolean = geometry == null || geometry.isEmpty
  }

  object MapGeometry {
    def fromEsriJson(json: String): MapGeometry = GeometryFormats.fromEsriJson(json)
  }

  object GeometryType {
    /** "esriGeometryPoint" and the like; any other name throws IllegalArgumentException. */
    def fromEsriType(esriType: String): GeometryType = esriType match {
      case "esriGeometryPoint" => core.Geometry.Type.Point
      case "esriGeometryMultipoint" => core.Geometry.Type.MultiPoint
      case "esriGeometryPolyline" => core.Geometry.Type.Polyline
      case "esriGeometryPolygon" => core.Geometry.Type.Polygon
      case "esriGeometryEnvelope" => core.Geometry.Type.Envelope
      case other => throw new IllegalArgumentException(s"Unknown geometry type: $other")
    }
  }

  object Point {
    def apply(x: Double, y: Double): core.Point = new core.Point(x, y)
  }

  object GeometryOperator {
    object project {
      def execute(geometry: Geometry, transformation: ProjectionTransformation, progress: AnyRef): Geometry =
        transformation.transform(geometry)
    }
  }

  /** A map geometry whose geometry is an envelope. */
  class MapEnvelope(envelope: Envelope, sref: SpatialReference) extends core.MapGeometry(envelope, sref) {
    override def getGeometry: Envelope = envelope
  }

  object MapEnvelope {
    def apply(envelope: Envelope, sref: SpatialReference): MapEnvelope = new MapEnvelope(envelope, sref)

    def unapply(mapGeometry: MapGeometry): Option[(Envelope, SpatialReference)] = mapGeometry.getGeometry match {
      case envelope: Envelope => Some((envelope, mapGeometry.getSpatialReference))
      case _ => None
    }
  }

  /** A length in a unit; without a unit the number is taken to be in the target reference's unit. */
  case class Distance(distance: Double, unit: Option[core.Unit]) {

    /** This distance as a number in the unit of the reference; degrees over the earth's radius for a geographic one. */
    def convertTo(sref: SpatialReference): Double = (unit, Option(sref).flatMap(s => Option(s.getUnit))) match {
      case (Some(from), Some(to)) =>
        val radius = 6378137.0
        val base = distance * from.getUnitToBaseFactor
        (from.isAngular, to.isAngular) match {
          case (false, true) => base / radius / to.getUnitToBaseFactor
          case (true, false) => base * radius / to.getUnitToBaseFactor
          case _ => base / to.getUnitToBaseFactor
        }
      case _ => distance
    }

    def convertTo(sref: Option[SpatialReference]): Double = convertTo(sref.orNull)
  }

  object Distance {
    def apply(distance: Double, unit: core.Unit): Distance = Distance(distance, Option(unit))
  }

  implicit class ImplicitGeometryOps(geometry: Geometry) {
    def toEsriJson: String = GeometryFormats.toEsriJson(geometry)

    def toGeoJson: String = GeometryFormats.toGeoJson(geometry)

    def toWkb: Array[Byte] = GeometryFormats.toWkb(geometry)

    def toWkt: String = GeometryFormats.toWkt(geometry)

    def simplify(sref: SpatialReference): Geometry = GeometryFormats.simplify(geometry)
  }

  implicit class ImplicitMapGeometryOps(mapGeometry: MapGeometry) {
    def toEsriJson: String = GeometryFormats.toEsriJson(mapGeometry)

    def toWkt: String = mapGeometry.getGeometry.toWkt

    def project(wkid: Int): MapGeometry = project(core.SpatialReference.create(wkid))

    /** The geometry in another reference; the same one, or none on either side, leaves it as it is. */
    def project(sref: SpatialReference): MapGeometry = {
      val from = mapGeometry.getSpatialReference
      if (sref == null || from == null || from == sref) mapGeometry
      else {
        val transformation = core.ProjectionTransformation.createEx(from, sref, null, null)
        val projected = transformation.transform(mapGeometry.getGeometry)
        projected match {
          case envelope: Envelope => MapEnvelope(envelope, sref)
          case other => new core.MapGeometry(other, sref)
        }
      }
    }
  }

  implicit class ImplicitEnvelope2DOps(envelope: Envelope2D) {
    def toEnvelope: Envelope = new core.Envelope(envelope.xmin, envelope.ymin, envelope.xmax, envelope.ymax)
  }
}
