// Stand-in for the grid mesh of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.bins.mesh

import com.esri.core.geometry.Envelope

/** Square cells of cellSize; cell (0, 0) has its lower-left corner at the origin. */
case class GridMesh(cellSize: Double) {
  /** The cell of a point: floor(x / cellSize), floor(y / cellSize). */
  def bin(x: Double, y: Double): GridMesh.GridBin =
    GridMesh.GridBin(math.floor(x / cellSize).toLong, math.floor(y / cellSize).toLong)

  def queryBinExtent(bin: GridMesh.GridBin, envelope: Envelope): Unit =
    envelope.setCoords(bin.x * cellSize, bin.y * cellSize, (bin.x + 1) * cellSize, (bin.y + 1) * cellSize)
}

object GridMesh {
  case class GridBin(x: Long, y: Long)
}
