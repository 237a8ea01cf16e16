package com.esri.arcgis.gae.op.cube.calc

import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeVariable, FieldSummary}

trait CubeCalculation extends Serializable

sealed trait FillType extends Serializable

object FillType {
  case object Zeros extends FillType
}

case class FillCalculation(summary: FieldSummary, fillType: FillType) extends CubeCalculation {
  val resultFilled: CalculatedCubeVariable = ???
  val resultMask: CalculatedCubeVariable = ???
  val resultEstimatedFlag: CalculatedCubeVariable = ???
}

class ManKendallTrendCalculation(variable: CubeVariable, mask: Option[CubeVariable]) extends CubeCalculation {
  val resultZScore: CalculatedCubeVariable = ???
  val resultPValue: CalculatedCubeVariable = ???
  val resultPValueBins: CalculatedCubeVariable = ???
}
