package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.FeatureSchema
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.expr.sql.StandardizedSql

/**
  * Returns true if feature passes standardized SQL where clause.
  *
  * @param whereClause where clause
  * @param schema      geodatabase schema
  */
class WhereClauseFilter(whereClause: String, schema: FeatureSchema) extends Serializable {
  /**
   * This is built once per instance. filterRDD's closure captures this instance, so it is
   * serialized with the predicate for Spark tasks.
   */
  val predicate: (Feature) => Boolean = StandardizedSql.featurePredicate(schema, whereClause)

  /**
    * Returns true if the where clause hold true for the specified feature.
    *
    * @param feature ArcGIS feature
    * @return true if predicate holds true, otherwise false
    */
  def accept(feature: com.esri.arcgis.gae.Feature): Boolean = predicate(feature)

  /**
    * Filters the specified RDD.
    *
    * @param rdd feature RDD
    * @return new filtered feature RDD
    */
  def filterRDD(rdd: FeatureRDD): FeatureRDD = rdd.filter(accept)

}
