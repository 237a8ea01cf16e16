/*
 * IdentRule checks and repairs attribute identifiers against optional limits: a maximum length,
 * regexes for the first and later characters, a forced letter case and reserved names. validate
 * returns the identifier unchanged, or a failed Try carrying the first IdentValidationException
 * that applies. rewrite never fails on a rule: it replaces characters that fail the patterns with
 * rewriteChar, applies the case, and truncates, optionally appending a numeric suffix. gdbDefaults
 * offers preset limits that callers can pass to the constructor.
 */
package com.esri.arcgis.gae.io.util

import com.esri.arcgis.gae.io.util.IdentRule._

import scala.util.Try
import scala.util.matching.Regex

/**
  * Specifies custom schema naming and rewrite rules.
  *
  * @param maxLength maximum number of characters for an attribute name
  * @param firstCharPattern regex pattern for first character of an attribute name
  * @param charPattern regex pattern for each character except the first of an attribute name
  * @param forceCharacterCase force an attribute name to upper or lower case
  * @param reservedNames words that cannot be used for attribute name
  * @param rewriteChar char used to rewrite invalid character in an attribute name
  */
case class IdentRule(maxLength: Option[Int] = None, firstCharPattern: Option[Regex] = None, charPattern: Option[Regex] = None,
                     forceCharacterCase: Option[CharacterCase] = None, reservedNames: Seq[String] = Nil, rewriteChar: Char = '_') {

  /**
   * With no maxLength this is Int.MaxValue, so the length check never fails and rewrite keeps the
   * whole string.
   */
  private val maxIdentLength = maxLength.getOrElse(Int.MaxValue)

  /**
   * Matching ignores case, so "shape" counts as the reserved "Shape".
   */
  def isReserved(ident: String): Boolean = reservedNames.exists(_.equalsIgnoreCase(ident))

  /**
   * Checks run in a fixed order (reserved, length, case, characters), so only the earliest failure
   * is reported. An empty identifier passes the character checks because there is nothing to
   * iterate.
   */
  def validate(ident: String): Try[String] = Try {
    if (isReserved(ident))
      throw ReservedName(ident)

    if (ident.length > maxIdentLength)
      throw NameLengthExceeded(ident, maxIdentLength)

    if (forceCharacterCase.contains(CharacterCase.LowerCase) && !ident.toLowerCase.equals(ident))
      throw IncorrectCharacterCase(ident, CharacterCase.LowerCase)

    if (forceCharacterCase.contains(CharacterCase.UpperCase) && !ident.toUpperCase.equals(ident))
      throw IncorrectCharacterCase(ident, CharacterCase.UpperCase)

    // Index 0 uses firstCharPattern only when it is defined; otherwise it falls through to
    // charPattern like every other position. Each character is tested as a one-character string.
    ident.zipWithIndex.foreach { case (c, i) =>
      if (i == 0 && firstCharPattern.isDefined) {
        if (firstCharPattern.exists(p => p.findFirstIn(c.toString).isEmpty))
          throw InvalidCharacter(ident, 0, firstCharPattern.get.toString())
      } else if (charPattern.isDefined) {
        if (charPattern.exists(p => p.findFirstIn(c.toString).isEmpty))
          throw InvalidCharacter(ident, i, charPattern.get.toString())
      }
    }

    ident
  }

  /**
   * Reserved names are not handled here, so the result can still fail validate. Example: maxLength
   * 5, increment Some(12), "abcdef" keeps 5 - 2 = 3 characters, giving "abc12".
   */
  def rewrite(ident: String, increment: Option[Int] = None): String = {
    val replaced = ident.zipWithIndex.map { case (c, i) =>
      if (i == 0 && firstCharPattern.isDefined) {
        if (firstCharPattern.exists(p => p.findFirstIn(c.toString).isEmpty)) rewriteChar else c
      } else if (charPattern.isDefined) {
        if (charPattern.exists(p => p.findFirstIn(c.toString).isEmpty)) rewriteChar else c
      } else
        c
    }.mkString

    val fixedName = forceCharacterCase match {
      case Some(CharacterCase.UpperCase) => replaced.toUpperCase
      case Some(CharacterCase.LowerCase) => replaced.toLowerCase
      case _ => replaced
    }

    increment match {
      case Some(x) => fixedName.substring(0, Math.min(fixedName.length, maxIdentLength - x.toString.length)) + x
      case None => fixedName.substring(0, Math.min(fixedName.length, maxIdentLength))
    }

  }

}

object IdentRule {

  sealed trait CharacterCase {
    def name: String
  }

  object CharacterCase {
    case object UpperCase extends CharacterCase {
      def name: String = "upper case"
    }

    case object LowerCase extends CharacterCase {
      def name: String = "lower case"
    }
  }

  /**
   * Because the class is sealed, every validation failure is one of the four case classes below.
   */
  sealed abstract class IdentValidationException(message: String) extends Exception(message)
  case class ReservedName(ident: String) extends IdentValidationException(s"Identifier '$ident' is a reserved name and cannot be used")
  case class InvalidCharacter(ident: String, position: Int, expectedPattern: String) extends IdentValidationException(
    s"Invalid character found in identifier '$ident' at position $position, expected {$expectedPattern}.")
  case class NameLengthExceeded(ident: String, maxLength: Int) extends IdentValidationException(s"Identifier '$ident' exceeds max allowed length of $maxLength.")
  case class IncorrectCharacterCase(ident: String, expected: CharacterCase) extends IdentValidationException(s"Identifier '$ident' must be all ${expected.name} case.")

  /**
   * These are defs, so each call builds a new Seq or Regex.
   */
  object gdbDefaults {
    def maxLength = 64

    def reservedNames = Seq(
      "ENTITY", "NUMPTS", "MINX", "MINY", "MAXX", "MAXY", "MINZ", "MAXZ", "MINM", "MAXM", "AREA", "LEN", "SRID", "POINTS",
      "Shape_Area", "DB2GSE.ST_Area(Shape)", "SE_Area(Shape)", "Shape.AREA", "st_area(Shape)", "Shape.area", "Shape.STArea()",
      "Shape_Length", "DB2GSE.SdeLength(Shape)", "SE_Length(Shape)", "Shape.LEN", "st_length(Shape)", "Shape.len", "Shape.STLength()", "Shape"
    )

    /**
     * A negated character class: it matches any single character outside the listed punctuation
     * and space. The first-character version also excludes the digits 0-9.
     */
    def firstCharPattern = "[^`~@#$%^&*()\\-+=|\\\\,<>?/{}.!'\\[\\]:;0-9 ]".r

    def charPattern = "[^`~@#$%^&*()\\-+=|\\\\,<>?/{}.!'\\[\\]:; ]".r
  }

}
