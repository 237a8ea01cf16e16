// Stand-in for the binning of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.bins

import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.core.geometry.Envelope

/** Puts points into the bins of a mesh. */
trait MeshBinner extends Serializable {
  /** The bin of a point, or None when the binner drops it. */
  def bin(x: Double, y: Double): Option[Any]

  def queryBinExtent(bin: Any, envelope: Envelope): Unit
}

object Binner {
  /** Bins points into the cells of the grid; with an extent, points outside it (edges kept) are dropped. */
  def XY(mesh: GridMesh, extent: Option[Envelope]): MeshBinner = new MeshBinner {
    def bin(x: Double, y: Double): Option[Any] = extent match {
      case Some(e) if !(x >= e.getXMin && x <= e.getXMax && y >= e.getYMin && y <= e.getYMax) => None
      case _ => Some(mesh.bin(x, y))
    }

    def queryBinExtent(bin: Any, envelope: Envelope): Unit = mesh.queryBinExtent(bin.asInstanceOf[GridMesh.GridBin], envelope)
  }
}
