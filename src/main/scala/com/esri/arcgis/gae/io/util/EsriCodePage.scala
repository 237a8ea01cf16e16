package com.esri.arcgis.gae.io.util

import java.nio.charset.{Charset, IllegalCharsetNameException, UnsupportedCharsetException}

/**
 * The code page named by a shapefile's `.cpg` file: a Windows or OEM code page number ("1252",
 * "ANSI 1252", "OEM 850", "65001"), an ISO 8859 part ("88591", "8859-1") or a charset name ("UTF-8").
 */
object EsriCodePage {
  private val CodePagePrefix = """(?i)(?:ANSI|OEM|CP)[\s_-]*(\d+)""".r
  private val Iso8859 = """(?i)(?:ISO[\s_-]*)?8859[\s_-]*(\d+)""".r
  private val Number = """(\d+)""".r

  /** Surrounding whitespace is ignored; text naming no known code page throws UnsupportedCharsetException. */
  def parse(codePage: String): Charset = codePage.trim match {
    case Iso8859(part) => forName("ISO-8859-" + part.toInt)
    case CodePagePrefix(number) => forCodePage(number.toInt)
    case Number(number) => forCodePage(number.toInt)
    case name => forName(name)
  }

  /** The charset of a Windows, OEM or Macintosh code page number. */
  private[util] def forCodePage(codePage: Int): Charset = codePage match {
    case 65001 => forName("UTF-8")
    case 20127 => forName("US-ASCII")
    case 10000 => forName("x-MacRoman")
    case 10006 => forName("x-MacGreek")
    case 10007 => forName("x-MacCyrillic")
    case 10029 => forName("x-MacCentralEurope")
    case n if n > 28590 && n < 28600 => forName("ISO-8859-" + (n - 28590))
    case 28605 => forName("ISO-8859-15")
    // Windows ANSI and East Asian pages first (windows-874 is not IBM's Cp874), then OEM pages.
    case n => try forName("windows-" + n) catch {
      case _: UnsupportedCharsetException => forName("Cp" + n)
    }
  }

  private def forName(name: String): Charset = try Charset.forName(name) catch {
    case _: IllegalCharsetNameException => throw new UnsupportedCharsetException(name)
  }
}
