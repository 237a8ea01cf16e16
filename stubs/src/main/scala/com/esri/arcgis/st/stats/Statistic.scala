// Stand-in for the summary statistics of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.stats

import com.esri.arcgis.st.FeatureSchema

/** A statistic of a field over the features of a bin; RecordCount counts the features. */
sealed abstract class Statistic(val name: String) extends Serializable

object Statistic {
  case object RecordCount extends Statistic("COUNT")

  case object Sum extends Statistic("SUM")

  case object Min extends Statistic("MIN")

  case object Max extends Statistic("MAX")

  case object Mean extends Statistic("MEAN")
}

case class SummaryStatistic(fieldName: String, statistic: Statistic)

object SummaryStatistic {
  def getDefaults(schema: FeatureSchema, fieldNames: String*): Seq[SummaryStatistic] = ???

  def recordCountOnly: Seq[SummaryStatistic] = ???
}
