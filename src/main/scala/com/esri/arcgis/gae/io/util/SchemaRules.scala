package com.esri.arcgis.gae.io.util

import org.apache.spark.sql.types.StructType

import scala.util.Try

trait SchemaRules {
  /**
    * Validates field names.
    * @param fieldNames Field names.
    * @return Validated field names.
    */
  def validateFieldNames(fieldNames: Seq[String]): Try[Seq[String]]
  /**
    * Rewrites field names to conform with rules.
    * @param fieldNames Field names.
    * @return Rewritten field names.
    */
  def rewriteFieldNames(fieldNames: Seq[String]): Seq[String]
  /**
    * Rewrites field names in schema to conform with rules.
    * @param schema Schema.
    * @return Schema with rewritten field names.
    */
  def rewriteSchema(schema: StructType): StructType = {
    val newFieldNames = rewriteFieldNames(schema.fieldNames)
    // Names are paired with fields by position, which assumes rewriteFieldNames returns one name
    // per input, in order. A shorter result would silently drop the trailing fields.
    val newFields = newFieldNames
      .zip(schema.fields)
      .map { case (newName, field) => field.copy(name = newName) }
    StructType(newFields)
  }
  /**
    * Validates dataset name.
    * @param datasetName Dataset name.
    * @return Validated dataset name.
    */
  def validateDatasetName(datasetName: String): Try[String]
  /**
    * Rewrites dataset name to conform with rules.
    * @param datasetName Dataset name.
    * @return Rewritten dataset name.
    */
  def rewriteDatasetName(datasetName: String, increment: Option[Int] = None): String
}

object SchemaRules {
  /**
   * Dataset names follow tableNameRule and field names follow fieldNameRule.
   */
  def apply(tableNameRule: IdentRule, fieldNameRule: IdentRule): SchemaRules = {
    new GenericSchemaRules(tableNameRule, fieldNameRule)
  }
}
