package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.st.bins.MeshBinner
import com.esri.arcgis.st.geometry.Geometry
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.core.geometry.Envelope2D
import org.apache.spark.sql.types.StructType

/** Features put into the bins of a binner by the centre of their envelope. */
class BinnedFeatureRDD(features: FeatureRDD, binner: MeshBinner) {

  /**
   * One feature per bin that holds a feature: its id is the bin, its attributes the statistics in
   * the order given, each computed from the bin's non-null values of its field (RecordCount
   * without a field counts the features). Features with no geometry, or that the binner drops,
   * are left out. A field missing from the schema throws IllegalArgumentException.
   */
  def summarize(summaries: Seq[SummaryStatistic]): FeatureRDD = {
    val schema = features.metadata.schema
    val fieldIdx: Array[Int] = summaries.map(s => if (s.fieldName == null) -1 else schema.fieldIndex(s.fieldName)).toArray
    val stats = summaries.map(_.statistic).toArray
    val mesh = binner
    val binned = features.flatMap { f =>
      if (Geometry.isNullOrEmpty(f.geometry)) None
      else {
        val env = new Envelope2D
        f.geometry.queryLooseEnvelope2D(env)
        // A value per statistic: null where the field is null, 0 for a count of features.
        val values: Array[java.lang.Double] = fieldIdx.map { i =>
          if (i < 0) java.lang.Double.valueOf(0.0)
          else f(i) match {
            case null => null
            case n: Number => java.lang.Double.valueOf(n.doubleValue)
          }
        }
        mesh.bin((env.xmin + env.xmax) / 2, (env.ymin + env.ymax) / 2).map(bin => (bin, values))
      }
    }
    val summarized = binned.groupByKey().map { case (bin, rows) =>
      val attributes: Array[Any] = stats.indices.map { s =>
        stats(s).compute(rows.flatMap(r => Option(r(s))).map(_.doubleValue).toSeq)
      }.toArray
      new Feature(attributes, null, null, bin)
    }
    val outSchema = StructType(summaries.map(_.outputField))
    new WrappedFeatureRDD(features.gaContext, summarized, FeatureMetadata(outSchema, features.metadata.sref))
  }
}
