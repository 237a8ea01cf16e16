// Stand-in for the feature schema of the analysis engine, which cannot be had here.
package com.esri.arcgis.st

import com.esri.arcgis.st.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.st.time.TimeType
import org.apache.spark.sql.types.StructType

/** The attribute fields of features, in the order of their values, with their geometry and time. */
case class FeatureSchema(fields: StructType,
                         geometryType: Option[GeometryType] = None,
                         timeType: Option[TimeType] = None,
                         sref: Option[SpatialReference] = None)

/** Knows the schema of its features, as an RDD of features read from a table does. */
trait HasFeatureSchema {
  def featureSchema: FeatureSchema
}
