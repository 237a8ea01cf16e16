/*
 * Applies one identifier rule to dataset names and another to field names, either checking names
 * as given or rewriting them to conform. Field rewriting keeps input order and compares each
 * candidate case-insensitively against names already produced and reserved words, retrying with
 * increments 1, 2, and so on until one fits.
 */
package com.esri.arcgis.gae.io.util

import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

class GenericSchemaRules(tableNameRule: IdentRule, fieldNameRule: IdentRule) extends SchemaRules {

  private def needsIncrementRewrite(fieldNames: Seq[String], candidate: String): Boolean = {
    // Duplicate?
    fieldNames.exists(_.equalsIgnoreCase(candidate)) || fieldNameRule.isReserved(candidate)
  }

  override def validateFieldNames(fieldNames: Seq[String]): Try[Seq[String]] = {
    // Lowercasing before distinct makes names that differ only in case count as duplicates, so
    // "Id" and "ID" together fail.
    if (fieldNames.map(_.toLowerCase).distinct.length != fieldNames.length) {
      Failure(null)
    } else if (fieldNames.forall(fieldNameRule.validate(_).isSuccess)) {
      Success(fieldNames)
    } else {
      Failure(null)
    }
  }

  override def rewriteFieldNames(fieldNames: Seq[String]): Seq[String] = {
    val newFields = ArrayBuffer.empty[String]
    fieldNames.foreach { name =>
      var candidate = fieldNameRule.rewrite(name)
      var i = 1
      // Append an increasing number until the name is neither taken nor reserved
      while (needsIncrementRewrite(newFields, candidate)) {
        // Each retry rewrites the original name, not the previous candidate, so increments never
        // stack.
        candidate = fieldNameRule.rewrite(name, Some(i))
        i += 1
      }
      newFields += candidate
    }
    newFields
  }

  override def validateDatasetName(datasetName: String): Try[String] = {
    tableNameRule.validate(datasetName)
  }

  override def rewriteDatasetName(datasetName: String, increment: Option[Int]): String = {
    tableNameRule.rewrite(datasetName, increment)
  }
}
