package com.esri.arcgis.gae.rdd

import com.esri.arcgis.st.bins.MeshBinner
import com.esri.arcgis.st.stats.SummaryStatistic

class BinnedFeatureRDD(features: FeatureRDD, binner: MeshBinner) {
  def summarize(summaries: Seq[SummaryStatistic]): FeatureRDD = ???
}
