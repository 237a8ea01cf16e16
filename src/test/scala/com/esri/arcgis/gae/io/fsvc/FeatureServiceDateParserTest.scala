/*
 * Checks FeatureServiceDateParser on strings and numbers that hold a year, a year and month, a
 * date or a date-time, with or without separators, along with the inputs it refuses.
 */
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.st.time.Instant
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FeatureServiceDateParserTest {

  @Test
  def parsesStrings(): Unit = {
    assertEquals(Instant(2020, 1, 1), FeatureServiceDateParser("2020"))
    for (s <- Seq("2020-05", "202005")) assertEquals(Instant(2020, 5, 1), FeatureServiceDateParser(s))
    for (s <- Seq("2020-05-17", "2020/05/17", "20200517")) assertEquals(Instant(2020, 5, 17), FeatureServiceDateParser(s))
    // Single-digit fields pass when separators are present, and T, a space or @ can split the date
    // from the time.
    for (s <- Seq("2020-5-17T8:09:10", "2020/05/17 08:09:10", "2020-05-17@08:09:10", "20200517080910"))
      assertEquals(Instant(2020, 5, 17, 8, 9, 10), FeatureServiceDateParser(s))
    // fractions scale up to milliseconds or round half up to them
    assertEquals(Instant(2020, 5, 17, 8, 9, 10, 500), FeatureServiceDateParser("2020-05-17T08:09:10.5"))
    // 0.12351 s is 123.51 ms, which rounds to 124.
    assertEquals(Instant(2020, 5, 17, 8, 9, 10, 124), FeatureServiceDateParser("2020/05/17 08:09:10.12351"))
    assertEquals(Instant(2020, 5, 17, 8, 9, 10, 250), FeatureServiceDateParser("20200517080910.25"))
    // As a string, a time with hours and minutes only is refused.
    for (s <- Seq("2020-05-17T08:09", "2020-05-17T08:09:10.", "May 2020", ""))
      assertThrows(classOf[IllegalArgumentException], () => FeatureServiceDateParser(s))
  }

  @Test
  def parsesNumbers(): Unit = {
    assertEquals(Instant(2020, 1, 1), FeatureServiceDateParser(2020))
    assertEquals(Instant(2020, 5, 1), FeatureServiceDateParser(202005L))
    assertEquals(Instant(2020, 5, 17), FeatureServiceDateParser(20200517L))
    // Twelve digits, down to the minute, are accepted as a number.
    assertEquals(Instant(2020, 5, 17, 8, 9), FeatureServiceDateParser(202005170809L))
    assertEquals(Instant(2020, 5, 17, 8, 9, 10), FeatureServiceDateParser(20200517080910L))
    assertEquals(Instant(2020, 5, 17, 8, 9, 10, 250), FeatureServiceDateParser(20200517080910.25))
    // Fifteen digits and month 13 are both refused.
    for (bad <- Seq(100000000000000L, 202013L))
      assertThrows(classOf[IllegalArgumentException], () => FeatureServiceDateParser(bad))
  }
}
