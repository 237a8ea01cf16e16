/*
 * Builds a feature RDD read from a BDS table. The optional query filter is turned into a search
 * request made of an SQL where clause, an extent projected to spatial reference 4326, a start and
 * end time, and a list of projected columns. The resulting RDD is wrapped as a FeatureRDD and then
 * wrapped again, so count requests go to a separate client call.
 */
package com.esri.arcgis.gae.io.bds

import com.esri.arcgis.bds.{BDSClient, ConnectionInfo}
import com.esri.arcgis.bds.elastic.BDSClientFactory
import com.esri.arcgis.bds.spark.{BDSSpark, ConfigOptions, SearchRequest}
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.{AllFields, QueryFilter, SomeFields}
import com.esri.arcgis.gae.rdd.{FeatureRDD, WrappedFeatureRDD}
import com.esri.arcgis.st.geometry._
import com.esri.arcgis.st.time.Time
import com.esri.core.geometry.Envelope

import scala.annotation.meta.param

class BigDbFeatureRDD private(@(transient @param) prev: FeatureRDD,
                              table: String,
                              @(transient @param) bdsClient: BDSClient)
  extends WrappedFeatureRDD(prev.gaContext, prev, prev.metadata) {

  /**
   * Lazy, so the client count runs at most once, on the first call of either count method. It is
   * given only the table name, not the search request.
   */
  lazy private val bdsCount = bdsClient.count(table)

  override def fastCount: Option[Long] = Some(bdsCount)

  override def estimateCount: Option[Long] = Some(bdsCount)
}

object BigDbFeatureRDD extends Serializable {
  def apply(gcx: GAContext,
            table: String,
            queryFilter: Option[QueryFilter] = None,
            bdsInfo: ConnectionInfo): BigDbFeatureRDD = {

    // An absent filter and AllFields both give Nil; SomeFields(Seq(a, b)) gives those two names.
    val projCols = queryFilter.map(_.fieldFilter) match {
      case None => Nil
      case Some(AllFields) => Nil
      case Some(SomeFields(fields)) => fields
      case _ => Nil
    }

    val query = queryFilter.flatMap(_.whereClause).map(_.sql).orNull

    val extent = queryFilter.flatMap(_.filterExtent).map(
      _.project(4326)
        .getGeometry.asInstanceOf[Envelope]
    ).orNull

    // A missing or empty interval gives (null, null), like the other absent parts, which are
    // passed as null.
    val (start, end) = queryFilter.flatMap(_.filterInterval) match {
      case Some(span) if !Time.isNullOrEmpty(span) => (span.start, span.end)
      case _ => (null, null)
    }

    val searchRequest = SearchRequest(query, extent, start, end, projCols)
    val cfg = Map(ConfigOptions.BDS_READ_DATE_RETURN_TYPE -> "date")

    val bdsRDD = BDSSpark.bdsFeatureRDD(gcx.sparkContext, bdsInfo, table, searchRequest, cfg)
    val featureRDD = FeatureRDD(gcx, bdsRDD)

    // The client is a transient constructor parameter, so it is kept out of serialized copies of
    // this RDD.
    new BigDbFeatureRDD(featureRDD, table, BDSClientFactory.getClient(bdsInfo))
  }
}
