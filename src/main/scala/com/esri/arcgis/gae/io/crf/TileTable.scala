package com.esri.arcgis.gae.io.crf

class TileTable(row: Int, col: Int, packetSize: Int) {
  def create(path: String): Unit = ???

  def updateTile(row: Int, col: Int, bytes: Array[Byte], size: Int): Unit = ???

  def close(): Unit = ???
}
