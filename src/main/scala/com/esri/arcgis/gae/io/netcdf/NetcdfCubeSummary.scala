package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.gae.op.cube.calc._
import com.esri.arcgis.gae.op.cube.{CubeVariable, FieldSummary}
import com.esri.arcgis.st.stats.Statistic

/**
 * Summarize temporal aspects of one cube variable.
 *
 * @param fieldName variable to summarize
 * @param statistic summary statistic
 * @param fillType method used to fill missing values
 */
case class NetcdfCubeSummary(fieldName: String, statistic: Statistic, fillType: FillType) {

  /** Filled values, their mask and estimated flags, followed by the Mann-Kendall trend results. */
  def cubeVariables: Seq[CubeVariable] = {
    val fieldSummary = FieldSummary(fieldName, statistic)
    val fillAlgorithm = FillCalculation(fieldSummary, fillType)
    // The trend runs on the filled series rather than the raw values, and is also given the fill
    // mask.
    val mkTrend = new ManKendallTrendCalculation(fillAlgorithm.resultFilled, Some(fillAlgorithm.resultMask))
    // Six variables in fixed order: the three fill outputs, then the three trend outputs.
    Seq(fillAlgorithm.resultFilled,
      fillAlgorithm.resultMask,
      fillAlgorithm.resultEstimatedFlag,
      mkTrend.resultZScore,
      mkTrend.resultPValue,
      mkTrend.resultPValueBins)
  }
}
