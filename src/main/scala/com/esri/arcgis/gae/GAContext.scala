package com.esri.arcgis.gae

import org.apache.spark.SparkContext

/** The entry point of the analysis package over a Spark context. */
class GAContext(val sparkContext: SparkContext)
