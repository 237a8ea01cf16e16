package com.esri.arcgis.gae.util

import org.apache.spark.sql.types.StructType

import scala.util.control.NonFatal

object GPUtil {

  /** The index of the field, its name matched ignoring case; -1 when the schema lacks it. */
  def fieldIndex(schema: StructType, name: String): Int = schema.fields.indexWhere(_.name.equalsIgnoreCase(name))

  def fieldIndexes(schema: StructType, names: Seq[String]): Seq[Int] = names.map(fieldIndex(schema, _))

  /** Field name to index, names as the schema has them. */
  def fieldMap(schema: StructType): Map[String, Int] = schema.fieldNames.zipWithIndex.toMap

  /** The name, or the name with the first suffix _1, _2, ... that the schema does not hold. */
  def findUniqueName(schema: StructType, expected: String): String =
    (Iterator.single(expected) ++ Iterator.from(1).map(i => s"${expected}_$i")).find(fieldIndex(schema, _) < 0).get

  /** The names that the schema lacks, ignoring case. */
  def getMissingFields(schema: StructType, names: Seq[String]): Seq[String] = names.filter(fieldIndex(schema, _) < 0)

  /** Runs the block up to `retries` times, waiting `delayMs` between tries; the last failure is thrown. */
  def attempt[T](retries: Int, delayMs: Int)(block: => T): T = {
    try block
    catch {
      case NonFatal(e) if retries > 1 =>
        Thread.sleep(delayMs)
        attempt(retries - 1, delayMs)(block)
    }
  }
}
