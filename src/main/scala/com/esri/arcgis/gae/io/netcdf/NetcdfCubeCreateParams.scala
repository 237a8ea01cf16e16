/*
 * Holds the variables, spatial cell size, time step size and alignment, and mesh type as one
 * immutable value.
 */
package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.gae.op.cube.{CubeMesh, CubeVariable, TimeStepAlignment}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.time.Duration

/**
 * Case-class equality compares all five fields.
 */
case class NetcdfCubeCreateParams(variables: Seq[CubeVariable], cellSize: Distance, stepSize: Duration,
                                  stepAlignment: TimeStepAlignment, meshDefinition: CubeMesh.Type)
