package com.esri.arcgis.gae.io.crf

object CacheUtil {
  def getLevelPathName(location: String, level: Int): String = ???

  def getBlockPathName(levelDir: String, row: Int, col: Int): String = ???
}
