// Stand-in for the geometry library's polygon, written from this library's callers.
package com.esri.core.geometry;

/** Rings are stored open: the closing vertex is implied, not repeated. */
public final class Polygon extends MultiPath {
  private static final long serialVersionUID = 1L;

  public Polygon() {
  }

  @Override
  public Type getType() {
    return Type.Polygon;
  }

  /** Signed area of all rings (shoelace), positive for counter-clockwise rings. */
  public double calculateArea2D() {
    double area = 0;
    for (int p = 0; p < pathCount; p++) {
      int start = getPathStart(p);
      int end = getPathEnd(p);
      for (int i = start; i < end; i++) {
        int j = i + 1 < end ? i + 1 : start;
        area += xs[i] * ys[j] - xs[j] * ys[i];
      }
    }
    return area / 2;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Polygon && samePaths((Polygon) o);
  }

  @Override
  public int hashCode() {
    return verticesHash() * 31 + pathCount + 7;
  }
}
