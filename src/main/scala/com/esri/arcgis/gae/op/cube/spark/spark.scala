package com.esri.arcgis.gae.op.cube.spark

import com.esri.arcgis.gae.op.cube._
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.{Feature, GAContext, MissingFieldsException}
import com.esri.arcgis.st.geometry.{Distance, Envelope, SpatialReference}
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.{Duration, Instant, Interval, Time, TimeUnit}
import com.esri.core.geometry.Point
import org.joda.time.{DateTime, DateTimeZone}

import scala.collection.mutable

/**
 * Bins point features with times into the cells of a grid over their extent and into time steps over their time
 * span (a feature's time is its start), and summarizes each bin. The grid starts at the extent's lower left
 * corner. A step holds the times from its start up to but not including its end; with `EndTime` the last step
 * ends at the last feature time and holds it, with `ReferenceTime` the steps' bounds fall on the reference
 * instant plus whole steps. Features without a point or a time are left out.
 */
class CubeSummarizer(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type, stepSize: Duration,
                     stepAlignment: TimeStepAlignment) {

  /** The summaries that the variables derive from, in the order `summarize` gives their values. */
  val summaries: Seq[FieldSummary] = new CubeVariableSet(variables).topLevelSummaries

  lazy val cubeMetrics: CubeInfo = {
    val cellSize = mesh match {
      case CubeMesh.Type.Grid(size) => size
      case other => throw new UnsupportedOperationException(s"Cube mesh not supported: $other")
    }
    require(stepSize.scalar > 0, s"Time step must be positive: $stepSize")
    val sref = features.metadata.sref.getOrElse(throw new IllegalArgumentException("The features have no spatial reference"))
    val (xmin, ymin, xmax, ymax, tmin, tmax) = features.flatMap(CubeSummarizer.locate)
      .map { case (x, y, t) => (x, y, x, y, t, t) }
      .fold((Double.PositiveInfinity, Double.PositiveInfinity, Double.NegativeInfinity, Double.NegativeInfinity,
        Long.MaxValue, Long.MinValue)) { (a, b) =>
        (a._1 min b._1, a._2 min b._2, a._3 max b._3, a._4 max b._4, a._5 min b._5, a._6 max b._6)
      }
    if (tmin > tmax) throw new IllegalArgumentException("No feature has a point and a time")
    val cols = CubeSummarizer.toIntSaturated(math.max(1L, math.ceil((xmax - xmin) / cellSize).toLong))
    val rows = CubeSummarizer.toIntSaturated(math.max(1L, math.ceil((ymax - ymin) / cellSize).toLong))
    val (steps, firstStep, lastStep) = stepAlignment match {
      case TimeStepAlignment.EndTime =>
        val steps = StepSeries(tmax, stepSize)
        (steps, math.min(steps.indexOf(tmin), -1L), -1L)
      case TimeStepAlignment.ReferenceTime(reference) =>
        val steps = StepSeries(reference.milliseconds, stepSize)
        (steps, steps.indexOf(tmin), steps.indexOf(tmax))
    }
    GridCube(cols, rows, CubeSummarizer.toIntSaturated(lastStep - firstStep + 1), sref, stepSize,
      Distance(cellSize, sref.getUnit), new Envelope(xmin, ymin, xmin + cols * cellSize, ymin + rows * cellSize),
      steps, firstStep, stepAlignment == TimeStepAlignment.EndTime, FeatureMetrics(Interval(Instant(tmin), Instant(tmax))))
  }

  /**
   * Each summary's value per bin, in `ArrayVariableData`'s XYT order, computed by its statistic from the bin's
   * non-null values of its field (a record count from one value per feature); null where no feature falls.
   */
  def summarize(): Seq[Array[Any]] = {
    val cube = cubeMetrics.asInstanceOf[GridCube]
    val schema = features.metadata.schema
    val fields = summaries.map {
      case FieldSummary(_, Statistic.RecordCount) => -1
      case FieldSummary(name, _) =>
        val index = GPUtil.fieldIndex(schema, name)
        if (index < 0) throw MissingFieldsException(Seq(name), Some("space-time cube summary"))
        index
    }
    val statistics = summaries.map(_.statistic)
    val bins = features.flatMap { feature =>
      CubeSummarizer.locate(feature).map { case (x, y, t) =>
        (cube.binOf(x, y, t), fields.map(i => if (i < 0) Some(0.0) else feature(i) match {
          case null => None
          case number: Number => Some(number.doubleValue)
          case other => throw new IllegalArgumentException(s"Not a number: $other")
        }))
      }
    }.groupByKey().mapValues(rows => statistics.indices.map(s => statistics(s).compute(rows.flatMap(_ (s)).toSeq))).collect()
    val values = summaries.map(_ => new Array[Any](cube.totalTimeSteps * cube.totalRows * cube.totalCols))
    for ((bin, statisticValues) <- bins; i <- summaries.indices) values(i)(bin) = statisticValues(i)
    values
  }
}

object CubeSummarizer {
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type, stepSize: Duration,
            stepAlignment: TimeStepAlignment): CubeSummarizer =
    new CubeSummarizer(features, variables, mesh, stepSize, stepAlignment)

  /** (x, y, epoch millis) of a feature with a point and a time; other geometries fail. */
  private def locate(feature: Feature): Option[(Double, Double, Long)] = feature.geometry match {
    case geometry if geometry == null || geometry.isEmpty || Time.isNullOrEmpty(feature.time) => None
    case point: Point => Some((point.getX, point.getY, feature.time.start.milliseconds))
    case geometry => throw new IllegalArgumentException(s"A space-time cube takes points, not ${geometry.getType}")
  }

  /** Counts past Int.MaxValue give Int.MaxValue, so that the cube writer rejects the cube as too big. */
  private def toIntSaturated(count: Long): Int = math.min(count, Int.MaxValue).toInt
}

/** Step k runs from boundary(k) to boundary(k + 1); months and years are calendar ones (UTC). */
private[spark] case class StepSeries(anchor: Long, step: Duration) {
  private val (months, millis) = step.unit match {
    case TimeUnit.SECONDS => (0, 1000L)
    case TimeUnit.MINUTES => (0, 60000L)
    case TimeUnit.HOURS => (0, 3600000L)
    case TimeUnit.DAYS => (0, 86400000L)
    case TimeUnit.WEEKS => (0, 604800000L)
    case TimeUnit.MONTHS => (1, 0L)
    case TimeUnit.YEARS => (12, 0L)
  }

  def boundary(k: Long): Long =
    if (months == 0) anchor + k * step.scalar * millis
    else new DateTime(anchor, DateTimeZone.UTC).plusMonths(Math.toIntExact(k * step.scalar * months)).getMillis

  /** The k with boundary(k) <= t < boundary(k + 1). */
  def indexOf(t: Long): Long = {
    var k = Math.floorDiv(t - anchor, step.scalar * (if (months == 0) millis else months * 2629746000L))
    while (boundary(k) > t) k -= 1
    while (boundary(k + 1) <= t) k += 1
    k
  }
}

private[spark] case class GridCube(totalCols: Int, totalRows: Int, totalTimeSteps: Int, spatialReference: SpatialReference,
                                   stepSize: Duration, cellSize: Distance, cubeWorldExtent: Envelope, steps: StepSeries,
                                   firstStep: Long, alignToEnd: Boolean, featureMetrics: FeatureMetrics) extends CubeInfo {
  private val (xmin, ymin, cell) = (cubeWorldExtent.getXMin, cubeWorldExtent.getYMin, cellSize.distance)

  private def interval(k: Long) = Interval(Instant(steps.boundary(k)), Instant(steps.boundary(k + 1)))

  def firstTimeInterval: Interval = interval(firstStep)

  def lastTimeInterval: Interval = interval(firstStep + totalTimeSteps - 1)

  /** The steps' ends when aligned to the end, else their starts, in seconds since the first step's start. */
  def timeBreaksInSeconds: Seq[Long] = (0 until totalTimeSteps).map { i =>
    (steps.boundary(firstStep + i + (if (alignToEnd) 1 else 0)) - steps.boundary(firstStep)) / 1000
  }

  /** The bin of a point at a time in the cube; those on the far edges go to the last column, row or step. */
  def binOf(x: Double, y: Double, t: Long): Int = {
    val col = math.min(((x - xmin) / cell).toInt, totalCols - 1)
    val row = math.min(((y - ymin) / cell).toInt, totalRows - 1)
    val step = (math.min(steps.indexOf(t), firstStep + totalTimeSteps - 1) - firstStep).toInt
    (step * totalRows + row) * totalCols + col
  }
}

/** Calculates the variables on the driver from the summarizer's values and hands them out. */
class CubeProcessor(ga: GAContext, summarizer: CubeSummarizer, variables: Seq[CubeVariable]) {
  def foreachLocalVariableDataResult(variables: Seq[CubeVariable], f: VariableData => Unit): Unit = {
    val cube = summarizer.cubeMetrics
    val values = mutable.Map[CubeVariable, Array[Any]](summarizer.summaries.zip(summarizer.summarize()): _*)
    def valuesOf(variable: CubeVariable): Array[Any] = values.getOrElse(variable, variable match {
      case calculated: CalculatedCubeVariable =>
        val calculation = calculated.calculation
        values ++= calculation.results.zip(calculation.calculate(cube.totalTimeSteps, calculation.inputs.map(valuesOf)))
        values(variable)
      case other => throw new IllegalArgumentException(s"Cannot compute $other")
    })
    variables.foreach(variable => f(new ArrayVariableData(variable, cube.totalCols, cube.totalRows, valuesOf(variable))))
  }
}
