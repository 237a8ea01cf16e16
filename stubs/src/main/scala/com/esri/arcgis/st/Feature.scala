// Stand-in for the spatiotemporal feature of the analysis engine, which cannot be had here:
// written from this library's callers, with only the members they use.
package com.esri.arcgis.st

import com.esri.core.geometry.Geometry
import com.esri.arcgis.st.time.Time

/**
 * Attribute values in schema order, a geometry and a time, each of which may be null. A feature
 * that summarizes a bin carries the bin as its id.
 */
class Feature(val attributes: Array[Any], val geometry: Geometry, val time: Time, val id: Any = null)
  extends Serializable {

  def apply(i: Int): Any = attributes(i)

  def isNullAt(i: Int): Boolean = attributes(i) == null

  def getString(i: Int): String = attributes(i).asInstanceOf[String]
}

object Feature {
  /** Takes the values as Array[Any] or as the Object[] that Java readers give. */
  def apply(attributes: Array[_], geometry: Geometry, time: Time): Feature =
    new Feature(attributes.asInstanceOf[Array[Any]], geometry, time)
}
