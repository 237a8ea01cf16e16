/*
 * Checks SchemaRules built from a rule for dataset names and a rule for field names. The dataset
 * rule allows at most 8 characters, a letter first, then letters, digits and underscores, forces
 * lower case and reserves table; the field rule takes its limits and reserved names from
 * gdbDefaults. Validation returns a Try whose failure names the first rule broken. The rewrite
 * methods change names until they pass, and for fields they also keep names unique regardless of
 * case.
 */
package com.esri.arcgis.gae.io.util

import com.esri.arcgis.gae.io.util.IdentRule._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Success

class SchemaRulesTest {

  private val gdbRule = IdentRule(Some(gdbDefaults.maxLength), Some(gdbDefaults.firstCharPattern),
    Some(gdbDefaults.charPattern), reservedNames = gdbDefaults.reservedNames)

  private val tableRule = IdentRule(Some(8), Some("[a-zA-Z]".r), Some("[a-zA-Z0-9_]".r), Some(CharacterCase.LowerCase), Seq("table"))

  /**
   * The first rule governs dataset names and the second field names: dataset checks use the limit
   * of 8 and the reserved name table, while field names may reach 64 characters.
   */
  private val rules = SchemaRules(tableRule, gdbRule)

  @Test
  def rewritesFieldNames(): Unit = {
    // Even positions get IntegerType and odd ones StringType, so the type check below shows each
    // type stays with its field through renaming.
    val schema = StructType(Seq("Shape", "id", "ID", "Id", "my field", "1st", "x" * 70, "X" * 66, "shape_length")
      .zipWithIndex.map { case (name, i) => StructField(name, if (i % 2 == 0) IntegerType else StringType) })
    val rewritten = rules.rewriteSchema(schema)
    // Trace: Shape and shape_length clash with reserved names and get 1 appended. ID and Id clash
    // with id ignoring case and get 1 and 2. The space becomes _, and the leading digit of 1st
    // becomes _. The 70 x's are cut to 64, and the 66 X's are cut to 63 plus 1 so they do not
    // clash with the x's.
    assertEquals(Seq("Shape1", "id", "ID1", "Id2", "my_field", "_st", "x" * 64, "X" * 63 + "1", "shape_length1"),
      rewritten.fieldNames.toSeq)
    assertEquals(schema.fields.map(_.dataType).toSeq, rewritten.fields.map(_.dataType).toSeq)
    assertTrue(rules.validateFieldNames(rewritten.fieldNames).isSuccess)
    // Each of these fails: a duplicate ignoring case, a space, a reserved name in another case, a
    // leading digit, and 65 characters, one over the limit.
    Seq(Seq("a", "A"), Seq("a", "b c"), Seq("a", "SHAPE"), Seq("9a"), Seq("y" * 65))
      .foreach(names => assertTrue(rules.validateFieldNames(names).isFailure, names.toString))
    // Valid names come back unchanged and in order.
    assertEquals(Success(Seq("a", "b_2", "Zeta")), rules.validateFieldNames(Seq("a", "b_2", "Zeta")))
  }

  @Test
  def validatesAndRewritesDatasetNames(): Unit = {
    // Checks run in order: reserved, length, case, characters.
    assertEquals(ReservedName("TABLE"), rules.validateDatasetName("TABLE").failed.get)
    // TooLongName is not reserved, so it fails on length before its mixed case is examined.
    assertEquals(NameLengthExceeded("TooLongName", 8), rules.validateDatasetName("TooLongName").failed.get)
    // A-1 fits the length, so it fails on case before its hyphen is examined.
    assertEquals(IncorrectCharacterCase("A-1", CharacterCase.LowerCase), rules.validateDatasetName("A-1").failed.get)
    // The first character is checked against the first-character pattern, and the error gives
    // index 0 and that pattern's text.
    assertEquals(InvalidCharacter("1a-b", 0, "[a-zA-Z]"), rules.validateDatasetName("1a-b").failed.get)
    // The hyphen at index 2 breaks the general character pattern.
    assertEquals(InvalidCharacter("a1-b", 2, "[a-zA-Z0-9_]"), rules.validateDatasetName("a1-b").failed.get)
    assertEquals(Success("a_1"), rules.validateDatasetName("a_1"))
    assertEquals(IncorrectCharacterCase("ab", CharacterCase.UpperCase),
      tableRule.copy(forceCharacterCase = Some(CharacterCase.UpperCase)).validate("ab").failed.get)
    // Without a first-character pattern the first character is checked against the character pattern.
    assertEquals(InvalidCharacter("-a", 0, "[a-z]"), IdentRule(charPattern = Some("[a-z]".r)).validate("-a").failed.get)

    // Trace: lowercased, with the digit, space, hyphen and ! each turned into _, 9 Big-Name!
    // becomes __big_name_, which is cut to 8 characters: __big_na.
    assertEquals("__big_na", rules.rewriteDatasetName("9 Big-Name!"))
    // The number is appended and the name is cut so that the whole still fits 8 characters: __big_
    // plus 12.
    assertEquals("__big_12", rules.rewriteDatasetName("9 Big-Name!", Some(12)))
    assertEquals("table", rules.rewriteDatasetName("Table"))
  }
}
