/*
 * Turns feature-service date values into Instant, from strings, from packed-digit longs or from
 * doubles whose fraction is seconds. Strings go through a match over whole-string regexes, with
 * missing parts defaulting to the first day or midnight, and fractional seconds rounded to
 * milliseconds by parseMilliseconds. Numbers go through splitNum, which slices the digits by
 * magnitude into year, month, day, hour, minute and second.
 */
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.st.time.Instant

object FeatureServiceDateParser {
  /**
   * Powers of ten that splitNum uses both as digit-count thresholds and as divisors.
   */
  val e04 = 10000L
  val e06 = 1000000L
  val e08 = 100000000L
  val e10 = 10000000000L
  val e12 = 1000000000000L
  val e14 = 100000000000000L
  
  val yearOnly = """(\d{4})""".r
  val yyyyMon = """(\d{4})[/-]?(\d{2})""".r
  val yyyymmdd = """(\d{4})[/-]?(\d{2})[/-]?(\d{2})""".r
  val ymdhms = """(\d{4})[/-](\d{1,2})[/-](\d{1,2})[T @](\d{1,2}):(\d{2}):(\d{2})""".r
  val squashed = """(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})(?:\.(\d+))?""".r
  val fracSec = """(\d{4})[/-](\d{1,2})[/-](\d{1,2})[T @](\d{1,2}):(\d{2}):(\d{2})\.(\d+)""".r
  
  /**
   * Supported formats:
   * YYYY
   * YYYY[-]MM
   * YYYY[-]MM[-]DD
   * YYYY[/]MM[/]DD
   * YYYY-MM-DD[T @]hh:mm:ss[.fff]
   * lots of squashed formats
   */
  def apply(dstr: String): Instant = {
    // Each regex must match the whole string, so "2020-01-01x" matches no case and throws.
    dstr match {
      case fracSec(yyyy,mon,dd,hh,mn,ss,frac) => {
        val ms = parseMilliseconds(frac)
        Instant(yyyy.toInt,mon.toInt,dd.toInt,hh.toInt,mn.toInt,ss.toInt,ms)
      }
      case squashed(yyyy,mon,dd,hh,mn,ss,frac) => {
        // The squashed fraction group is optional, so an absent fraction arrives as null.
        val ms = if (frac == null) 0 else parseMilliseconds(frac)
        Instant(yyyy.toInt,mon.toInt,dd.toInt,hh.toInt,mn.toInt,ss.toInt,ms)
      }
      case ymdhms(yyyy,mon,dd,hh,mn,ss) => Instant(yyyy.toInt,mon.toInt,dd.toInt,hh.toInt,mn.toInt,ss.toInt)
      case yyyymmdd(yyyy,mon,dd) => Instant(yyyy.toInt,mon.toInt,dd.toInt)
      case yyyyMon(yyyy, mon) => Instant(yyyy.toInt,mon.toInt,1)
      case yearOnly(yyyy) => Instant(yyyy.toInt,1,1)
      case _ => throw new IllegalArgumentException("Invalid date")
    }
  }
  
  /*
   * expects frac.length > 0
   */
  private def parseMilliseconds(frac: String): Int = {
    var ms = frac.toInt
    // Pads short fractions up to milliseconds: "5" becomes 500, and "05" becomes 50.
    for (ix <- frac.length until 3) {
      ms *= 10 // trailing 0
    }
    // Longer fractions are divided down with half-up rounding: "12345" gives (12345 + 50) / 100 =
    // 123.
    if (frac.length > 3) {
      var denom = 1
      for (ix <- 3 until frac.length) denom *= 10
      ms = (ms + denom / 2) / denom // rounding frac second
    }
    ms
  }
  
  /**
   * Accepts:
   * YYYY
   * YYYYMM
   * YYYYMMDD
   * YYYYMMDDhhmm
   * YYYYMMDDhhmmss
   */
  def apply(dnum: Long): Instant = {
    val asArr = splitNum(dnum).map(_.toInt)
    Instant(asArr(0),asArr(1),asArr(2),asArr(3),asArr(4),asArr(5))
  }
  
  def apply(dnum: Double): Instant = {
    val whole = dnum.toLong
    val asArr = splitNum(whole).map(_.toInt)
    // The fractional part becomes rounded milliseconds: 20200101.25 gives 250.
    Instant(asArr(0),asArr(1),asArr(2),asArr(3),asArr(4),asArr(5),((dnum - whole)*1000+0.5).toInt)
  }
  
  def splitNum(dnum: Long): Seq[Long] = {
    // month 1-12, day 1-31 so this works
    if (dnum < e04) {
      Array(dnum, 1L, 1L, 0L, 0L, 0L, 0L)
    } else if (dnum < e06) {
      Array(dnum / 100, dnum % 100, 1L, 0L, 0L, 0L, 0L)
    } else if (dnum < e08) {
      val YYYY = dnum / e04
      val MMDD = dnum % e04
      Array(YYYY,MMDD / 100, MMDD % 100, 0L, 0L, 0L, 0L)
    } else if (dnum < e12) {
      val YYYY = dnum / e08
      var rem = dnum % e08
      val MM = rem / e06
      rem = rem % e06
      val DD = rem / e04
      val hhmm = rem %e04
      Array(YYYY, MM, DD, hhmm / 100, hhmm % 100, 0L, 0L)      
    } else if (dnum < e14) {
      val YYYY = dnum / e10
      var rem = dnum % e10
      val MM = rem / e08
      rem = rem % e08
      val DD = rem / e06
      rem = rem % e06
      val hh = rem / e04
      rem = rem % e04
      val mn = rem / 100
      val ss = rem % 100
      Array(YYYY, MM, DD, hh, mn, ss, 0L)
    } else throw new IllegalArgumentException(dnum.toString)
  }
}
