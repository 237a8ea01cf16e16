/*
 * Checks that the code-page parser maps code-page text, trimmed of spaces and line ends, to Java
 * charsets. The text may be a bare number, an ANSI or OEM prefix with a number, or an ISO name.
 * Blank text, a prefix alone, unknown words and unmapped numbers throw
 * UnsupportedCharsetException.
 */
package com.esri.arcgis.gae.io.util

import java.nio.charset.UnsupportedCharsetException

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EsriCodePageTest {

  @Test
  def parsesCodePageFiles(): Unit = {
    val forms = Seq("UTF-8" -> "UTF-8", "utf8\r\n" -> "UTF-8", " 1252\n" -> "windows-1252", "ANSI 1251" -> "windows-1251",
      "OEM 850" -> "IBM850", "437" -> "IBM437", "88591" -> "ISO-8859-1", "8859-2" -> "ISO-8859-2",
      "ISO 8859-15" -> "ISO-8859-15", "65001" -> "UTF-8", "874" -> "x-windows-874", "936" -> "GBK", "Big5" -> "Big5")
    forms.foreach { case (text, charset) => assertEquals(charset, EsriCodePage.parse(text).name, text) }
    Seq("", "ANSI", "no such page", "99999").foreach { text =>
      assertThrows(classOf[UnsupportedCharsetException], () => EsriCodePage.parse(text))
    }
  }
}
