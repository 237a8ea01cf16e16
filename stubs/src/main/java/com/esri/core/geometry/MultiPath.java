// Stand-in for the geometry library's base of polylines and polygons, written from this library's callers.
package com.esri.core.geometry;

import java.util.Arrays;

/** Paths (and polygon rings) are stored as given: a ring has no repeated closing vertex. */
public abstract class MultiPath extends MultiVertexGeometry {
  private static final long serialVersionUID = 1L;

  int[] starts = new int[2];
  int pathCount;

  public void startPath(Point p) {
    newPath();
    addVertex(p);
  }

  public void startPath(double x, double y) {
    newPath();
    addVertex(x, y, 0, Double.NaN);
  }

  public void lineTo(Point p) {
    if (pathCount == 0) newPath();
    addVertex(p);
  }

  public void lineTo(double x, double y) {
    if (pathCount == 0) newPath();
    addVertex(x, y, 0, Double.NaN);
  }

  public int getPathCount() {
    return pathCount;
  }

  public int getPathStart(int path) {
    checkPath(path);
    return starts[path];
  }

  /** Exclusive end of a path. */
  public int getPathEnd(int path) {
    checkPath(path);
    return path + 1 < pathCount ? starts[path + 1] : count;
  }

  public int getPathSize(int path) {
    return getPathEnd(path) - getPathStart(path);
  }

  private void checkPath(int path) {
    if (path < 0 || path >= pathCount) throw new IndexOutOfBoundsException("path " + path + " of " + pathCount);
  }

  private void newPath() {
    if (pathCount == starts.length) starts = Arrays.copyOf(starts, pathCount * 2);
    starts[pathCount++] = count;
  }

  void copyPathsFrom(MultiPath other) {
    copyVerticesFrom(other);
    starts = Arrays.copyOf(other.starts, Math.max(2, other.pathCount));
    pathCount = other.pathCount;
  }

  boolean samePaths(MultiPath o) {
    if (pathCount != o.pathCount || !sameVertices(o)) return false;
    for (int i = 0; i < pathCount; i++) if (starts[i] != o.starts[i]) return false;
    return true;
  }
}
