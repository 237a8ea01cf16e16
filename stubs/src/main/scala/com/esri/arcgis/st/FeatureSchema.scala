// Stand-in for the feature schema of the analysis engine, which cannot be had here.
package com.esri.arcgis.st

import org.apache.spark.sql.types.StructType

/** The attribute fields of features, in the order of their values. */
case class FeatureSchema(fields: StructType)
