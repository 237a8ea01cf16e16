package com.esri.arcgis.gae.io.crf

/** Paths of a raster cache: `<location>/_alllayers/Lnn` per level, `RrrrrCcccc.bundle` files in it. */
object CacheUtil {
  /** The folder of a level, e.g. level 0 gives `<location>/_alllayers/L00`. */
  def getLevelPathName(location: String, level: Int): String = f"$location/_alllayers/L$level%02d"

  /**
   * The bundle file whose first tile is at (row, col), named by them in hex, at least four digits
   * each: row 0, column 20 gives `<levelDir>/R0000C0014.bundle`.
   */
  def getBlockPathName(levelDir: String, row: Int, col: Int): String = f"$levelDir/R$row%04xC$col%04x.bundle"
}
