// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds.spark

import com.esri.arcgis.bds.ConnectionInfo
import com.esri.arcgis.st.{Feature, HasFeatureSchema}
import com.esri.core.geometry.Envelope
import com.esri.arcgis.st.time.Instant
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

case class SearchRequest(query: String, extent: Envelope, start: Instant, end: Instant, fields: Seq[String])

object ConfigOptions {
  val BDS_READ_DATE_RETURN_TYPE = "bds.read.date.return.type"
}

object BDSSpark {
  def bdsFeatureRDD(sc: SparkContext, info: ConnectionInfo, table: String, request: SearchRequest,
                    cfg: Map[String, String]): RDD[Feature] with HasFeatureSchema = ???
}
