// Stand-in for the binning of the analysis engine, which cannot be had here.
package com.esri.arcgis.st.bins

import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.core.geometry.Envelope

trait MeshBinner extends Serializable {
  def queryBinExtent(bin: Any, envelope: Envelope): Unit
}

object Binner {
  def XY(mesh: GridMesh, option: Option[Envelope]): MeshBinner = ???
}
