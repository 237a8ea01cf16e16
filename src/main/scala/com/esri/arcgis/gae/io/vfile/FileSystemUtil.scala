package com.esri.arcgis.gae.io.vfile

import java.nio.file.{Files, Paths}

object FileSystemUtil {
  /** Creates the directory and its missing parents. */
  def makeDirPath(path: String): Unit = Files.createDirectories(Paths.get(path))
}
