package com.esri.arcgis.gae.io.crf

import java.io.RandomAccessFile
import java.nio.{ByteBuffer, ByteOrder}

/**
 * A bundle file of packetSize x packetSize tiles whose first tile is at (row, col).
 *
 * Layout, little-endian: a header of packetSize² entries, one per tile row by row (entry
 * `(r - row) * packetSize + (c - col)` for tile (r, c)), each the tile's offset from the start of
 * the file (Long) and its size in bytes (Int); then the tiles' bytes in the order they were
 * written. A tile never written has offset 0 and size 0; a tile written twice points at its last
 * bytes.
 */
class TileTable(row: Int, col: Int, packetSize: Int) {
  private val entrySize = 12
  private val entries = ByteBuffer.allocate(packetSize * packetSize * entrySize).order(ByteOrder.LITTLE_ENDIAN)
  private var file: RandomAccessFile = _

  /** Creates (or empties) the file and leaves room for the header. */
  def create(path: String): Unit = {
    file = new RandomAccessFile(path, "rw")
    file.setLength(0)
    file.setLength(entries.capacity())
  }

  /** Appends the first `size` bytes as tile (row, col), which must be in this bundle. */
  def updateTile(row: Int, col: Int, bytes: Array[Byte], size: Int): Unit = {
    val (r, c) = (row - this.row, col - this.col)
    require(r >= 0 && r < packetSize && c >= 0 && c < packetSize,
      s"tile ($row, $col) is not in the bundle at (${this.row}, ${this.col})")
    val entry = (r * packetSize + c) * entrySize
    entries.putLong(entry, file.length())
    entries.putInt(entry + 8, size)
    file.seek(file.length())
    file.write(bytes, 0, size)
  }

  /** Writes the header and closes the file. */
  def close(): Unit = {
    file.seek(0)
    file.write(entries.array())
    file.close()
  }
}
