package com.esri.arcgis.gae.op.cube.calc

import com.esri.arcgis.gae.op.cube.{CalculatedCubeVariable, CubeDataType, CubeDimensionality, CubeVariable, FieldSummary}
import org.apache.commons.math3.special.Erf

/**
 * Values derived from other variables' values. Arrays hold a cube of `steps` time steps over `locations` cells:
 * an XY array has location `loc` at index loc, an XYT array has it at step t at index t * locations + loc; null
 * is an empty value.
 */
trait CubeCalculation extends Serializable {
  /** The variables read, in the order that `calculate` takes their values. */
  def inputs: Seq[CubeVariable]

  /** The variables made, in the order that `calculate` gives their values. */
  def results: Seq[CalculatedCubeVariable]

  def calculate(steps: Int, inputs: Seq[Array[Any]]): Seq[Array[Any]]
}

/** A result of a calculation, told apart from the others by its name. */
case class CalculationResult(calculation: CubeCalculation, outputSchemaName: String, dataType: CubeDataType,
                             dimensionality: CubeDimensionality) extends CalculatedCubeVariable

sealed trait FillType extends Serializable

object FillType {
  case object Zeros extends FillType
}

/**
 * Fills the empty bins of a summary at the locations that hold a value at any step (the mask); the estimated
 * flag marks the bins filled. Locations without any value stay empty.
 */
case class FillCalculation(summary: FieldSummary, fillType: FillType) extends CubeCalculation {
  private val name = fillType match {
    case FillType.Zeros => s"${summary.outputSchemaName}_ZEROS"
  }
  val resultFilled: CalculatedCubeVariable = CalculationResult(this, name, summary.dataType, CubeDimensionality.XYT)
  val resultMask: CalculatedCubeVariable = CalculationResult(this, s"${name}_MASK", CubeDataType.Boolean, CubeDimensionality.XY)
  val resultEstimatedFlag: CalculatedCubeVariable =
    CalculationResult(this, s"${name}_ESTIMATED", CubeDataType.Boolean, CubeDimensionality.XYT)

  def inputs: Seq[CubeVariable] = Seq(summary)

  def results: Seq[CalculatedCubeVariable] = Seq(resultFilled, resultMask, resultEstimatedFlag)

  def calculate(steps: Int, inputs: Seq[Array[Any]]): Seq[Array[Any]] = {
    val values = inputs.head
    val locations = values.length / steps
    val mask = Array.tabulate(locations)(loc => (0 until steps).exists(t => values(t * locations + loc) != null))
    val fill: Any = (fillType, summary.dataType) match {
      case (FillType.Zeros, CubeDataType.Long) => 0L
      case (FillType.Zeros, _) => 0.0
    }
    val filled = Array.tabulate[Any](values.length)(i =>
      if (!mask(i % locations)) null else if (values(i) == null) fill else values(i))
    val estimated = Array.tabulate[Any](values.length)(i => mask(i % locations) && values(i) == null)
    Seq(filled, mask.map(m => m: Any), estimated)
  }
}

/**
 * The Mann-Kendall trend of each location's series of a variable's values over time (empty values left out),
 * at the locations that the mask holds (all without a mask): z score, two-sided p value, and the p value's bin.
 */
case class ManKendallTrendCalculation(variable: CubeVariable, mask: Option[CubeVariable]) extends CubeCalculation {
  private val name = s"${variable.outputSchemaName}_TREND"
  val resultZScore: CalculatedCubeVariable = CalculationResult(this, s"${name}_ZSCORE", CubeDataType.Double, CubeDimensionality.XY)
  val resultPValue: CalculatedCubeVariable = CalculationResult(this, s"${name}_PVALUE", CubeDataType.Double, CubeDimensionality.XY)
  val resultPValueBins: CalculatedCubeVariable = CalculationResult(this, s"${name}_BIN", CubeDataType.Long, CubeDimensionality.XY)

  def inputs: Seq[CubeVariable] = variable +: mask.toSeq

  def results: Seq[CalculatedCubeVariable] = Seq(resultZScore, resultPValue, resultPValueBins)

  def calculate(steps: Int, inputs: Seq[Array[Any]]): Seq[Array[Any]] = {
    val values = inputs.head
    val locations = values.length / steps
    val trends = Array.tabulate(locations) { loc =>
      if (inputs.lift(1).exists(_ (loc) != true)) None
      else Some(ManKendallTrendCalculation.trend((0 until steps).map(t => values(t * locations + loc)).collect {
        case n: Number => n.doubleValue
      }))
    }
    Seq(0, 1, 2).map(i => trends.map(trend => trend.map(_.productElement(i)).orNull: Any))
  }
}

object ManKendallTrendCalculation {
  /**
   * (z, p, bin) of a series: S over all pairs, its variance corrected for ties, z corrected for continuity
   * (0 when the variance is 0), p from the normal distribution, and the bin 1, 2 or 3 for 90, 95 or 99 %
   * confidence with the sign of z, 0 when not significant.
   */
  def trend(series: Seq[Double]): (java.lang.Double, java.lang.Double, java.lang.Long) = {
    val n = series.length
    val s = (for (i <- 0 until n; j <- i + 1 until n) yield math.signum(series(j) - series(i))).sum
    val ties = series.groupBy(identity).values.map(_.size.toDouble)
    val variance = (n * (n - 1.0) * (2 * n + 5) - ties.map(t => t * (t - 1) * (2 * t + 5)).sum) / 18
    val z = if (variance <= 0 || s == 0) 0.0 else (s - math.signum(s)) / math.sqrt(variance)
    val p = Erf.erfc(math.abs(z) / math.sqrt(2))
    val level = if (p < 0.01) 3 else if (p < 0.05) 2 else if (p < 0.10) 1 else 0
    (z, p, level * math.signum(z).toLong)
  }
}
