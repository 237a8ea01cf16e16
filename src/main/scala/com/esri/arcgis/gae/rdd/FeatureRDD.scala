package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.{Feature, FeatureSchema, GAContext}
import com.esri.arcgis.st.HasFeatureSchema
import com.esri.arcgis.st.geometry.{Envelope, GeometryType, SpatialReference}
import com.esri.arcgis.st.time.{Interval, TimeReference, TimeType}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.{Dependency, OneToOneDependency, Partition, TaskContext}

/** What the features of an RDD share: attribute schema, spatial reference, geometry and time types. */
case class FeatureMetadata(schema: StructType,
                           sref: Option[SpatialReference] = None,
                           geometryType: Option[GeometryType] = None,
                           timeType: Option[TimeType] = None,
                           actorIdField: Option[String] = None,
                           timeReference: Option[TimeReference] = None)

/** A partition of features, with the extent and interval that bound them where known. */
trait FeaturePartition extends Partition {
  def extent: Option[Envelope]

  def interval: Option[Interval]
}

/** An RDD of features that knows their metadata. */
abstract class FeatureRDD(@transient val gaContext: GAContext, deps: Seq[Dependency[_]])
  extends RDD[Feature](gaContext.sparkContext, deps) {

  def metadata: FeatureMetadata

  /** The number of features where it is known without reading them. */
  def fastCount: Option[Long] = None

  def estimateCount: Option[Long] = fastCount

  def featureSchema: FeatureSchema = new FeatureSchema(metadata.schema)

  /** Keeps the named fields, in the order given. */
  def select(fields: String*): FeatureRDD = {
    val indexes = GPUtil.fieldIndexes(metadata.schema, fields).toArray
    val schema = StructType(indexes.map(metadata.schema.fields(_)))
    val selected = map(f => new Feature(indexes.map(f(_)), f.geometry, f.time, f.id))
    new WrappedFeatureRDD(gaContext, selected, metadata.copy(schema = schema))
  }

  override def filter(f: Feature => Boolean): FeatureRDD = new WrappedFeatureRDD(gaContext, super.filter(f), metadata)
}

object FeatureRDD {
  /** An RDD of features with the metadata of their schema. */
  def apply(ga: GAContext, rdd: RDD[Feature] with HasFeatureSchema): FeatureRDD = {
    val schema = rdd.featureSchema
    new WrappedFeatureRDD(ga, rdd, FeatureMetadata(schema.fields, schema.sref, schema.geometryType, schema.timeType))
  }
}

/** Gives the features of another RDD, partition for partition, with the metadata given. */
class WrappedFeatureRDD(@transient ga: GAContext, prev: RDD[Feature], @transient val metadata: FeatureMetadata)
  extends FeatureRDD(ga, Seq(new OneToOneDependency(prev))) {

  override protected def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] =
    firstParent[Feature].iterator(split, context)
}
