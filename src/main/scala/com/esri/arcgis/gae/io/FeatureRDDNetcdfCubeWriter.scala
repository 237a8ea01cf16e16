/*
 * Builds a NetCDF space-time cube from a FeatureRDD by binning features into a grid mesh and time
 * steps. Summaries are expanded into cube variables. A summarizer computes the cube metrics the
 * writer needs. A processor then streams each variable's results into the writer, which must be
 * initialized first and finalized last.
 */
package com.esri.arcgis.gae.io

import com.esri.arcgis.gae.io.netcdf.{NetcdfCubeCreateParams, NetcdfCubeSummary, NetcdfSpaceTimeCubeWriter}
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.op.cube.calc.FillType
import com.esri.arcgis.gae.op.cube.spark.{CubeProcessor, CubeSummarizer}
import com.esri.arcgis.gae.op.cube.{CubeMesh, TimeStepAlignment}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.Duration

object FeatureRDDNetcdfCubeWriter {

  private val log = LocalizableLogger.forClass[FeatureRDDNetcdfCubeWriter.type]

  def create(features: FeatureRDD, location: String, cellSize: Distance, stepSize: Duration,
             stepAlignment: TimeStepAlignment = TimeStepAlignment.EndTime, userSummaries: Seq[NetcdfCubeSummary] = Nil): Unit = {

    // A record count summary is always written ahead of the user's summaries
    val countSummary = NetcdfCubeSummary(null, Statistic.RecordCount, FillType.Zeros)
    val allSummaries = countSummary +: userSummaries
    // One summary may produce several variables, and the count variables come first because the
    // count summary was prepended.
    val variables = allSummaries.flatMap(_.cubeVariables)

    // Converting to the features' spatial reference keeps the grid cells in the same units as the
    // feature coordinates.
    val cellSizeDouble = cellSize.convertTo(features.metadata.sref)
    val cubeMesh = new CubeMesh.Type.Grid(cellSizeDouble)

    val summarizer = CubeSummarizer(features, variables, cubeMesh, stepSize, stepAlignment)
    val processor = new CubeProcessor(features.gaContext, summarizer, variables)
    val writer = NetcdfSpaceTimeCubeWriter(location, summarizer.cubeMetrics)

    val createParams = NetcdfCubeCreateParams(variables, cellSize, stepSize, stepAlignment, cubeMesh)
    writer.initializeCube(createParams)

    // Each variable result is written through the callback, so this must run between cube
    // initialization and finalization.
    processor.foreachLocalVariableDataResult(variables, writer.writeVariable)
    writer.finalizeCube()
  }

}
