package com.esri.arcgis.gae.util

object NumberUtil {
  /** Division rounded up, for positive divisors: 10 by 4 gives 3. */
  def ceilDiv(x: Int, y: Int): Int = Math.floorDiv(x + y - 1, y)

  def ceilDiv(x: Long, y: Long): Long = Math.floorDiv(x + y - 1, y)
}
