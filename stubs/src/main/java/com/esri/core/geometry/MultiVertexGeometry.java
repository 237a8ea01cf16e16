// Stand-in for the geometry library's base of geometries made of vertices, written from this library's callers.
package com.esri.core.geometry;

import java.util.Arrays;

public abstract class MultiVertexGeometry extends Geometry {
  private static final long serialVersionUID = 1L;

  /**
   * Each vertex keeps only X, Y, Z and M in these parallel arrays; the library's geometries can
   * also carry an ID attribute per vertex, which has no storage in this stub.
   */
  double[] xs = new double[4];
  double[] ys = new double[4];
  double[] zs = new double[4];
  double[] ms = new double[4];
  int count;

  public int getPointCount() {
    return count;
  }

  public Point getPoint(int i) {
    check(i);
    Point p = new Point(xs[i], ys[i]);
    if (hasZ) p.setZ(zs[i]);
    if (hasM) p.setM(ms[i]);
    return p;
  }

  public double getX(int i) {
    check(i);
    return xs[i];
  }

  public double getY(int i) {
    check(i);
    return ys[i];
  }

  public double getZ(int i) {
    check(i);
    return zs[i];
  }

  public double getM(int i) {
    check(i);
    return ms[i];
  }

  @Override
  public boolean isEmpty() {
    return count == 0;
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D env) {
    env.setEmpty();
    for (int i = 0; i < count; i++) env.merge(xs[i], ys[i]);
  }

  private void check(int i) {
    if (i < 0 || i >= count) throw new IndexOutOfBoundsException("vertex " + i + " of " + count);
  }

  /** Appends a vertex; Z defaults to 0 and M to NaN when absent. */
  void addVertex(double x, double y, double z, double m) {
    if (count == xs.length) {
      int n = count * 2;
      xs = Arrays.copyOf(xs, n);
      ys = Arrays.copyOf(ys, n);
      zs = Arrays.copyOf(zs, n);
      ms = Arrays.copyOf(ms, n);
    }
    xs[count] = x;
    ys[count] = y;
    zs[count] = z;
    ms[count] = m;
    count++;
  }

  void addVertex(Point p) {
    if (p.hasZ()) hasZ = true;
    if (p.hasM()) hasM = true;
    addVertex(p.getX(), p.getY(), p.hasZ() ? p.getZ() : 0, p.hasM() ? p.getM() : Double.NaN);
  }

  /** Copies the vertices and attribute flags of another geometry into this empty one. */
  void copyVerticesFrom(MultiVertexGeometry other) {
    xs = Arrays.copyOf(other.xs, Math.max(4, other.count));
    ys = Arrays.copyOf(other.ys, Math.max(4, other.count));
    zs = Arrays.copyOf(other.zs, Math.max(4, other.count));
    ms = Arrays.copyOf(other.ms, Math.max(4, other.count));
    count = other.count;
    hasZ = other.hasZ;
    hasM = other.hasM;
  }

  boolean sameVertices(MultiVertexGeometry o) {
    if (count != o.count || hasZ != o.hasZ || hasM != o.hasM) return false;
    for (int i = 0; i < count; i++) {
      if (Double.compare(xs[i], o.xs[i]) != 0 || Double.compare(ys[i], o.ys[i]) != 0) return false;
      if (hasZ && Double.compare(zs[i], o.zs[i]) != 0) return false;
      if (hasM && Double.compare(ms[i], o.ms[i]) != 0) return false;
    }
    return true;
  }

  int verticesHash() {
    int h = count;
    for (int i = 0; i < count; i++) h = 31 * h + Double.hashCode(xs[i]) * 17 + Double.hashCode(ys[i]);
    return h;
  }
}
