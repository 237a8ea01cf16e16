package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.gae.MissingFieldsException
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types.{StructField, StructType}

import scala.util.{Failure, Success, Try}

object FieldFilter extends Serializable {
  def apply(fields: Seq[String]): SomeFields = SomeFields(fields)

  def all = AllFields

  def some(fields: Seq[String]) = SomeFields(fields)

  def apply(fields: String): FieldFilter = {
    if (fields == null) AllFields
    else {
      fields.trim match {
        case "*" => AllFields
        // A blank string keeps no fields, unlike null, which keeps all of them.
        case "" => SomeFields(Nil)
        // Names are trimmed, so "a, b" becomes Seq("a", "b").
        case s => SomeFields(s.split(",").map(_.trim))
      }
    }
  }
}

trait FieldFilter extends Serializable {

  /**
   * True if all fields should be included in the results; false otherwise.
   */
  def allFields: Boolean

  /**
   * Returns a Some[Seq[String]] if the fields to be returned are defined, None otherwise.
   */
  def someFields: Option[Seq[String]]

  /**
   * Checks that fields exist in schema.
   * @param schema StructType describing schema.
   * @return Success with the unfiltered schema if schema contains all fields, Failure otherwise.
   */
  def validateAgainstSchema(schema: StructType): Try[StructType] = {
    someFields match {
      // An empty list passes validation even though filtering with it drops every field.
      case Some(Nil) | None => Success(schema) // No named fields to check
      case Some(fields) =>
        val missingFields = GPUtil.getMissingFields(schema, fields)
        if (missingFields.isEmpty) Success(schema)
        else Failure(MissingFieldsException(missingFields, Some("FieldFilter")))
    }
  }

  def filter(fields: Array[StructField]): Array[StructField] = fields.filter(accept)

  def filter(fields: Seq[StructField]): Seq[StructField] = fields.filter(accept)

  /**
   * Kept fields stay in schema order, not the order they were listed in.
   */
  def filter(schema: StructType): StructType = StructType(schema.filter(accept))

  /**
   * Accepts or rejects the specified field.
   * @param field Field.
   * @return True if the field should be included; false otherwise.
   */
  protected def accept(field: StructField): Boolean

}

object AllFields extends FieldFilter {

  def allFields = true

  def someFields = None

  def accept(field: StructField): Boolean = true
}

case class SomeFields(fields: Seq[String]) extends FieldFilter {

  def allFields = false

  def someFields = Some(fields)

  /**
   * Names match case-insensitively, so "OBJECTID" accepts a field named "objectid".
   */
  def accept(field: StructField): Boolean = fields.exists(_.equalsIgnoreCase(field.name))
}
