// Stand-in for the summary statistics of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.{FeatureSchema, MissingFieldsException}
import org.apache.spark.sql.types.{DataType, DoubleType, LongType, NumericType, StructField}

/**
 * A statistic of a field over the features of a bin; RecordCount counts the features.
 * `compute` takes the bin's non-null values of the field (for RecordCount one value per feature,
 * whatever it is) and gives a value of `dataType`: a Long for RecordCount, a Double otherwise, and
 * null for Min, Max and Mean when there are no values (Sum of none is 0.0).
 */
sealed abstract class Statistic(val name: String) extends Serializable {
  def dataType: DataType = DoubleType

  /** The name of the output field: the statistic's name, then "_" and the field's, e.g. SUM_pop. */
  def outputName(fieldName: String): String = if (fieldName == null) name else s"${name}_$fieldName"

  def compute(values: Seq[Double]): Any
}

object Statistic {
  case object RecordCount extends Statistic("COUNT") {
    override def dataType: DataType = LongType

    def compute(values: Seq[Double]): Any = values.size.toLong
  }

  case object Sum extends Statistic("SUM") {
    def compute(values: Seq[Double]): Any = values.sum
  }

  case object Min extends Statistic("MIN") {
    def compute(values: Seq[Double]): Any = if (values.isEmpty) null else values.min
  }

  case object Max extends Statistic("MAX") {
    def compute(values: Seq[Double]): Any = if (values.isEmpty) null else values.max
  }

  case object Mean extends Statistic("MEAN") {
    def compute(values: Seq[Double]): Any = if (values.isEmpty) null else values.sum / values.size
  }
}

/** A statistic of a named field; RecordCount goes with no field (null). */
case class SummaryStatistic(fieldName: String, statistic: Statistic) {
  def outputField: StructField = StructField(statistic.outputName(fieldName), statistic.dataType)
}

object SummaryStatistic {
  /**
   * The record count, then Sum, Min, Max and Mean of each named field. A name missing from the
   * schema throws MissingFieldsException, a field that is not numeric IllegalArgumentException.
   */
  def getDefaults(schema: FeatureSchema, fieldNames: String*): Seq[SummaryStatistic] = {
    val missing = fieldNames.filterNot(schema.fields.fieldNames.contains)
    if (missing.nonEmpty) throw MissingFieldsException(missing, Some("summary statistics"))
    fieldNames.foreach { name =>
      if (!schema.fields(name).dataType.isInstanceOf[NumericType])
        throw new IllegalArgumentException(s"Field $name is not numeric")
    }
    recordCountOnly ++ fieldNames.flatMap { name =>
      Seq(Statistic.Sum, Statistic.Min, Statistic.Max, Statistic.Mean).map(SummaryStatistic(name, _))
    }
  }

  def recordCountOnly: Seq[SummaryStatistic] = Seq(SummaryStatistic(null, Statistic.RecordCount))
}
