// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds.spark

import com.esri.arcgis.bds.{ConnectionInfo, StandInTable}
import com.esri.arcgis.st.{Feature, FeatureSchema, HasFeatureSchema}
import com.esri.arcgis.st.expr.sql.StandardizedSql
import com.esri.arcgis.st.geometry.{Geometry, ImplicitMapGeometryOps, MapEnvelope}
import com.esri.core.geometry.Envelope
import com.esri.arcgis.st.time.{Instant, Time}
import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType

/** What to read: a where clause, an extent in WGS 84, a time span and the fields (Nil: all); null or Nil for none. */
case class SearchRequest(query: String, extent: Envelope, start: Instant, end: Instant, fields: Seq[String])

object ConfigOptions {
  val BDS_READ_DATE_RETURN_TYPE = "bds.read.date.return.type"
}

object BDSSpark {
  /**
   * The table's features that meet the request, with the requested fields. Dates come as
   * timestamps whatever the configuration says.
   */
  def bdsFeatureRDD(sc: SparkContext, info: ConnectionInfo, table: String, request: SearchRequest,
                    cfg: Map[String, String]): RDD[Feature] with HasFeatureSchema = {
    val StandInTable(schema, features) = StandInTable.read(table)
    val where: Feature => Boolean =
      if (request.query == null || request.query.trim.isEmpty) _ => true
      else StandardizedSql.featurePredicate(schema, request.query)
    val wgs84 = com.esri.core.geometry.SpatialReference.create(4326)
    def inExtent(f: Feature) = request.extent == null || !Geometry.isNullOrEmpty(f.geometry) && {
      val envelope = new Envelope()
      f.geometry.queryEnvelope(envelope)
      val projected = MapEnvelope(envelope, schema.sref.orNull).project(wgs84).getGeometry.asInstanceOf[Envelope]
      projected.isIntersecting(request.extent)
    }
    def inSpan(f: Feature) = (request.start == null && request.end == null) || !Time.isNullOrEmpty(f.time) &&
      (request.end == null || f.time.start <= request.end) && (request.start == null || f.time.end >= request.start)
    val indexes = request.fields.map { name =>
      val i = schema.fields.fieldNames.indexWhere(_.equalsIgnoreCase(name))
      if (i < 0) throw new IllegalArgumentException(s"Field $name is not in table $table")
      i
    }
    val (kept, fields) = if (indexes.isEmpty) (features, schema.fields)
      else (features.map(f => Feature(indexes.map(f(_)).toArray, f.geometry, f.time)), StructType(indexes.map(schema.fields(_))))
    val selected = kept.zip(features).collect { case (k, f) if where(f) && inExtent(f) && inSpan(f) => k }
    val slices = math.max(1, math.min(sc.defaultParallelism, selected.size))
    new StandInRDD(sc, schema.copy(fields = fields), selected.grouped((selected.size + slices - 1) / slices max 1).toSeq)
  }
}

private case class StandInPartition(index: Int, features: Seq[Feature]) extends Partition

/** The features, read on the driver, in slices. */
private class StandInRDD(sc: SparkContext, @transient val featureSchema: FeatureSchema,
                         @transient slices: Seq[Seq[Feature]])
  extends RDD[Feature](sc, Nil) with HasFeatureSchema {

  override protected def getPartitions: Array[Partition] =
    slices.zipWithIndex.map { case (s, i) => StandInPartition(i, s): Partition }.toArray

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    split.asInstanceOf[StandInPartition].features.iterator
}
