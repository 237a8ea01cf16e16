// Stand-in for the grid mesh of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.bins.mesh

case class GridMesh(cellSize: Double)

object GridMesh {
  case class GridBin(x: Long, y: Long)
}
