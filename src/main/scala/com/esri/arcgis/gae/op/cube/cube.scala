/*
 * Models a space-time cube. Each variable is either a per-cell, per-step summary of a field or a
 * calculation over other variables, and it carries a data type and an XY or XYT shape.
 * CubeVariableSet traces calculated variables back to the field summaries that must be computed
 * first. ArrayVariableData reads a variable's values from one flat array by zero-based column, row
 * and step, and CubeInfo describes the cube's grid, extent and steps.
 */
package com.esri.arcgis.gae.op.cube

import com.esri.arcgis.gae.op.cube.calc.CubeCalculation
import com.esri.arcgis.st.geometry.{Distance, Envelope, SpatialReference}
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.{Duration, Instant, Interval}
import org.apache.spark.sql.types.LongType

/**
 * Where the step bounds fall: with EndTime the last step ends at the last feature time, and with
 * ReferenceTime the bounds line up with the given instant.
 */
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

/** A statistic of a field per cell and step, named and typed as the statistic's output field. */
case class FieldSummary(fieldName: String, statistic: Statistic) extends CubeVariable {
  def outputSchemaName: String = statistic.outputName(fieldName)

  /**
   * Only a statistic whose output is LongType gives Long; every other output type is treated as
   * Double.
   */
  def dataType: CubeDataType = if (statistic.dataType == LongType) CubeDataType.Long else CubeDataType.Double

  def dimensionality: CubeDimensionality = CubeDimensionality.XYT
}

class CubeVariableSet(variables: Seq[CubeVariable]) {
  /** The field summaries that the variables are calculated from, in the order first met, each once. */
  def topLevelSummaries: Seq[FieldSummary] = {
    def summaries(variable: CubeVariable): Seq[FieldSummary] = variable match {
      case summary: FieldSummary => Seq(summary)
      // A calculated variable adds no summary of its own, but its inputs are followed recursively,
      // so a calculation over another calculation still reaches the summaries underneath.
      case calculated: CalculatedCubeVariable => calculated.calculation.inputs.flatMap(summaries)
      case _ => Nil
    }
    // distinct relies on FieldSummary's case-class equality, so a field and statistic pair met
    // twice appears once.
    variables.flatMap(summaries).distinct
  }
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

/**
 * A variable's values in one array, null where empty: (row * cols + col) for XY, ((t * rows + row) * cols + col)
 * for XYT, rows counted from the bottom.
 */
class ArrayVariableData(val variable: CubeVariable, cols: Int, rows: Int, values: Array[Any])
  extends VariableDataXY with VariableDataXYT {

  def getZeroBased(col: Int, row: Int): Any = values(row * cols + col)

  /**
   * For example, with 3 columns and 2 rows, column 1, row 0, step 2 reads index (2 * 2 + 0) * 3 +
   * 1 = 13.
   */
  def getZeroBased(col: Int, row: Int, t: Int): Any = values((t * rows + row) * cols + col)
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
