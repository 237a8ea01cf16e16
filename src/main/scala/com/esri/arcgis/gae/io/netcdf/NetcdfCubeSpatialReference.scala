/*
 * Translates a spatial reference into the attribute set a netCDF grid-mapping variable carries.
 * The companion apply first calls getBasePeObjects, which reaches the projection-engine coordinate
 * system by reflection. It then reads the spheroid, the prime meridian and the named projection
 * parameters into Option fields. The case class builds its attributes once, at construction: it
 * maps the lowercased projection name to a grid mapping name, picks which fields to emit for that
 * projection, and substitutes 0.0 for any parameter that was not found.
 */
package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.st.geometry.SpatialReference
import com.esri.sde.sdk.pe.engine.{PeCoordsys, PeProjcs, PeGeogcs}

import scala.collection.mutable.{Map => MMap}

case class NetcdfCubeSpatialReference(sref: SpatialReference,
                                      name: String,
                                      falseEasting: Option[Double],
                                      falseNorthing: Option[Double],
                                      centralMeridian: Option[Double],
                                      standardParallel1: Option[Double],
                                      standardParallel2: Option[Double],
                                      scaleFactor: Option[Double],
                                      latitudeOfOrigin: Option[Double],
                                      inverseFlattening: Option[Double],
                                      semiMajorAxis: Option[Double],
                                      semiMinorAxis: Option[Double],
                                      longitudeOfPrimeMeridian: Option[Double]) {

  /**
   * Keys are lowercased projection-engine names as produced in apply.
   */
  val esriNameToGridMappingName: Map[String, String] = Map(
    "albers" -> "albers_conical_equal_area",
    "azimuthal_equidistant" -> "azimuthal_equidistant",
    "lambert_azimuthal_equal_area" -> "lambert_azimuthal_equal_area",
    "lambert_conformal_conic" -> "lambert_conformal_conic",
    "cylindrical_equal_area" -> "lambert_cylindrical_equal_area",
    "mercator" -> "mercator",
    "orthographic" -> "orthographic",
    "stereographic" -> "stereographic",
    "transverse_mercator" -> "transverse_mercator"
  )

  /**
   * Computed once when the instance is created. It always holds grid_mapping_name and
   * esri_pe_string, and the match below adds parameter keys for known projections; the ellipsoid
   * and prime-meridian fields are not written here. For example, name albers with parallels 29.5
   * and 45.5 yields grid_mapping_name albers_conical_equal_area and standard_parallel Array(29.5,
   * 45.5).
   */
  val attributes: Map[String, Any] = {
    // A name without an entry, including the empty name of a geographic system, is used as it
    // stands.
    val mappingType = esriNameToGridMappingName.getOrElse(name, name)
    val props = MMap[String, Any](
      "grid_mapping_name" -> mappingType,
      "esri_pe_string" -> sref.getText()
    )
    // Matched on the translated name, so the cases use grid mapping names rather than
    // projection-engine names.
    props ++= (mappingType match {
      case "albers_conical_equal_area" | "lambert_conformal_conic" =>
        Map("longitude_of_central_meridian" -> centralMeridian.getOrElse(0.0),
          "latitude_of_projection_origin" -> latitudeOfOrigin.getOrElse(0.0),
          // One value, or two when the projection has a second standard parallel.
          "standard_parallel" -> (standardParallel1.getOrElse(0.0) +: standardParallel2.toSeq).toArray,
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      case "azimuthal_equidistant" | "lambert_azimuthal_equal_area" =>
        Map("longitude_of_projection_origin" -> centralMeridian.getOrElse(0.0),
          "latitude_of_projection_origin" -> latitudeOfOrigin.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      // Here standard_parallel is a single Double rather than the array used by the conic case.
      case "lambert_cylindrical_equal_area" =>
        Map("longitude_of_central_meridian" -> centralMeridian.getOrElse(0.0),
          "scale_factor_at_projection_origin" -> scaleFactor.getOrElse(0.0),
          "standard_parallel" -> standardParallel1.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      case "mercator" =>
        Map("longitude_of_projection_origin" -> centralMeridian.getOrElse(0.0),
          "scale_factor_at_projection_origin" -> scaleFactor.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      case "orthographic" =>
        Map("longitude_of_projection_origin" -> centralMeridian.getOrElse(0.0),
          "latitude_of_projection_origin" -> latitudeOfOrigin.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      case "stereographic" =>
        Map("longitude_of_projection_origin" -> centralMeridian.getOrElse(0.0),
          "latitude_of_projection_origin" -> latitudeOfOrigin.getOrElse(0.0),
          "scale_factor_at_projection_origin" -> scaleFactor.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      case "transverse_mercator" =>
        Map("longitude_of_central_meridian" -> centralMeridian.getOrElse(0.0),
          "latitude_of_projection_origin" -> latitudeOfOrigin.getOrElse(0.0),
          "scale_factor_at_central_meridian" -> scaleFactor.getOrElse(0.0),
          "false_easting" -> falseEasting.getOrElse(0.0),
          "false_northing" -> falseNorthing.getOrElse(0.0)
        )
      // A geographic system reaches this case with an empty name, leaving only the two base
      // attributes.
      case _ => Map.empty
    })
    // Copies the mutable builder into an immutable Map, so the field cannot change afterwards.
    props.toMap
  }
}

object NetcdfCubeSpatialReference {
  /**
   * Builds an instance from the projection-engine view of sref. Parameters that are not found stay
   * None, and gridMappingName stays empty for a geographic system, which has no projection.
   */
  def apply(sref: SpatialReference): NetcdfCubeSpatialReference = {
    var gridMappingName = ""
    var falseEasting: Option[Double] = None
    var falseNorthing: Option[Double] = None
    var centralMeridian: Option[Double] = None
    var standardParallel1: Option[Double] = None
    var standardParallel2: Option[Double] = None
    var scaleFactor: Option[Double] = None
    var latitudeOfOrigin: Option[Double] = None
    var inverseFlattening: Option[Double] = None
    var semiMajorAxis: Option[Double] = None
    var semiMinorAxis: Option[Double] = None
    var longitudeOfPrimeMeridian: Option[Double] = None
    // projcs is null for a geographic system; geogcs comes either from the projection or directly
    // from the coordinate system.
    val (geogcs, projcs) = getBasePeObjects(sref)
    Option(geogcs.getDatum().getSpheroid()).foreach { spheroid =>
      // Inverse flattening is the reciprocal, so a flattening of 0.004 gives 250; a flattening of
      // 0.0 gives Infinity under Double division rather than an exception.
      inverseFlattening = Option(1 / spheroid.getFlattening())
      semiMajorAxis = Option(spheroid.getAxis())
      semiMinorAxis = Option(spheroid.getSemiminorAxis())
    }
    // The prime meridian's longitude is read whether or not the system is projected.
    Option(geogcs.getPrimem()).foreach(primem => longitudeOfPrimeMeridian = Option(primem.getLongitude()))
    if (projcs != null) {
      // Lowercasing lets the name match the keys of esriNameToGridMappingName, so a projection
      // named Albers becomes albers.
      gridMappingName = projcs.getProjection().getName().toLowerCase()
      for (param <- projcs.getParameters()) {
        // Null entries in the parameter array are skipped.
        if (param != null) {
          param.getName().toLowerCase() match {
            case "false_easting" => falseEasting = Option(param.getValue())
            case "false_northing" => falseNorthing = Option(param.getValue())
            // These names fill centralMeridian, so when more are present the later parameter wins.
            case "central_meridian" | "longitude_of_origin" | "longitude_of_center" => centralMeridian = Option(param.getValue())
            // Projections such as the orthographic name their origin latitude latitude_of_center.
            case "latitude_of_center" => latitudeOfOrigin = Option(param.getValue())
            case "standard_parallel_1" => standardParallel1 = Option(param.getValue())
            case "standard_parallel_2" => standardParallel2 = Option(param.getValue())
            case "scale_factor" => scaleFactor = Option(param.getValue())
            // Shares latitudeOfOrigin with latitude_of_center, so when both appear, the one later
            // in the array is kept.
            case "latitude_of_origin" => latitudeOfOrigin = Option(param.getValue())
            // Any other parameter is ignored and produces no attribute.
            case _ =>
          }
        }
      }
    }
    // The name passed is the lowercased projection-engine name; the translation to a grid mapping
    // name happens when attributes is built.
    new NetcdfCubeSpatialReference(sref, gridMappingName, falseEasting, falseNorthing, centralMeridian, standardParallel1, standardParallel2,
      scaleFactor, latitudeOfOrigin, inverseFlattening, semiMajorAxis, semiMinorAxis, longitudeOfPrimeMeridian)
  }

  /**
   * Returns the geographic system behind sref and, for a projected system, the projected one;
   * projcs stays null for a geographic system.
   */
  def getBasePeObjects(sref: SpatialReference): (PeGeogcs,PeProjcs) = {
    var geogcs: PeGeogcs = null
    var projcs: PeProjcs = null
    try {
      // getDeclaredMethod finds only a method declared on the runtime class of sref itself, not an
      // inherited one, and setAccessible lets it be invoked even when it is not public.
      val method = sref.getClass.getDeclaredMethod("getPECoordSys")
      method.setAccessible(true)
      val coordsys = method.invoke(sref).asInstanceOf[PeCoordsys]
      if (coordsys.isInstanceOf[PeProjcs]) {
        projcs = coordsys.asInstanceOf[PeProjcs]
        geogcs = projcs.getGeogcs()
      } else {
        // Geographic coordinate system.
        geogcs = coordsys.asInstanceOf[PeGeogcs]
      }
    } catch {
      // Any failure, such as the method being absent or the result being neither type, is printed
      // and swallowed. The pair then holds whatever was assigned before the failure, possibly two
      // nulls.
      case e: Exception =>
        e.printStackTrace()
    }
    (geogcs, projcs)
  }
}
