// Stand-in for the geometry library's polyline, written from this library's callers.
package com.esri.core.geometry;

public final class Polyline extends MultiPath {
  private static final long serialVersionUID = 1L;

  public Polyline() {
  }

  @Override
  public Type getType() {
    return Type.Polyline;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Polyline && samePaths((Polyline) o);
  }

  @Override
  public int hashCode() {
    return verticesHash() * 31 + pathCount;
  }
}
