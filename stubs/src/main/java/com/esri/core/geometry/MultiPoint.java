// Stand-in for the geometry library's multipoint, written from this library's callers.
package com.esri.core.geometry;

public final class MultiPoint extends MultiVertexGeometry {
  private static final long serialVersionUID = 1L;

  public MultiPoint() {
  }

  @Override
  public Type getType() {
    return Type.MultiPoint;
  }

  public void add(Point p) {
    addVertex(p);
  }

  public void add(double x, double y) {
    addVertex(x, y, 0, Double.NaN);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MultiPoint && sameVertices((MultiPoint) o);
  }

  @Override
  public int hashCode() {
    return verticesHash();
  }
}
