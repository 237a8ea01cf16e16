// Stand-in for the geometry library's geometry-with-spatial-reference pair, written from this library's callers.
package com.esri.core.geometry;

import java.util.Objects;

public class MapGeometry implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final Geometry geometry;
  private final SpatialReference sr;

  public MapGeometry(Geometry g, SpatialReference sr) {
    this.geometry = g;
    this.sr = sr;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public SpatialReference getSpatialReference() {
    return sr;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MapGeometry)) return false;
    MapGeometry other = (MapGeometry) o;
    return Objects.equals(geometry, other.geometry) && Objects.equals(sr, other.sr);
  }

  @Override
  public int hashCode() {
    return Objects.hash(geometry, sr);
  }

  @Override
  public String toString() {
    return "MapGeometry(" + geometry + ", " + (sr == null ? "null" : String.valueOf(sr.getID())) + ")";
  }
}
