package com.esri.arcgis.gae.op.cube

import com.esri.arcgis.gae.op.cube.calc.CubeCalculation
import com.esri.arcgis.st.geometry.{Distance, Envelope, SpatialReference}
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.{Duration, Instant, Interval}

sealed trait TimeStepAlignment extends Serializable

object TimeStepAlignment {
  case object EndTime extends TimeStepAlignment

  case class ReferenceTime(instant: Instant) extends TimeStepAlignment
}

object CubeMesh {
  sealed trait Type extends Serializable

  object Type {
    case class Grid(cellSize: Double) extends Type

    case class Hexagon(cellSize: Double) extends Type
  }
}

sealed trait CubeDataType extends Serializable

object CubeDataType {
  case object Boolean extends CubeDataType

  case object Double extends CubeDataType

  case object Long extends CubeDataType
}

sealed trait CubeDimensionality extends Serializable

object CubeDimensionality {
  case object XY extends CubeDimensionality

  case object XYT extends CubeDimensionality
}

trait CubeVariable extends Serializable {
  def outputSchemaName: String

  def dataType: CubeDataType

  def dimensionality: CubeDimensionality
}

trait CalculatedCubeVariable extends CubeVariable {
  def calculation: CubeCalculation
}

case class FieldSummary(fieldName: String, statistic: Statistic) extends CubeVariable {
  def outputSchemaName: String = ???

  def dataType: CubeDataType = ???

  def dimensionality: CubeDimensionality = CubeDimensionality.XYT
}

class CubeVariableSet(variables: Seq[CubeVariable]) {
  def topLevelSummaries: Seq[FieldSummary] = ???
}

trait VariableData {
  def variable: CubeVariable
}

trait VariableDataXY extends VariableData {
  def getZeroBased(col: Int, row: Int): Any
}

trait VariableDataXYT extends VariableData {
  def getZeroBased(col: Int, row: Int, t: Int): Any
}

case class FeatureMetrics(timeInterval: Interval)

trait CubeInfo extends Serializable {
  def totalRows: Int
  def totalCols: Int
  def totalTimeSteps: Int
  def spatialReference: SpatialReference
  def stepSize: Duration
  def cellSize: Distance
  def cubeWorldExtent: Envelope
  def firstTimeInterval: Interval
  def lastTimeInterval: Interval
  def timeBreaksInSeconds: Seq[Long]
  def alignToEnd: Boolean
  def featureMetrics: FeatureMetrics
}
