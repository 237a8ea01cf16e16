// Stand-in for the geometry library's point, written from this library's callers.
package com.esri.core.geometry;

public final class Point extends Geometry {
  private static final long serialVersionUID = 1L;

  private double x = Double.NaN;
  private double y = Double.NaN;
  private double z = 0;
  private double m = Double.NaN;

  public Point() {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public Point(double x, double y, double z) {
    this(x, y);
    setZ(z);
  }

  @Override
  public Type getType() {
    return Type.Point;
  }

  @Override
  public boolean isEmpty() {
    return Double.isNaN(x) || Double.isNaN(y);
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }

  public double getM() {
    return m;
  }

  public void setX(double x) {
    this.x = x;
  }

  public void setY(double y) {
    this.y = y;
  }

  public void setZ(double z) {
    this.z = z;
    hasZ = true;
  }

  public void setM(double m) {
    this.m = m;
    hasM = true;
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D env) {
    if (isEmpty()) env.setEmpty();
    else env.setCoords(x, y, x, y);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Point)) return false;
    Point p = (Point) o;
    return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && hasZ == p.hasZ && hasM == p.hasM
        && (!hasZ || Double.compare(z, p.z) == 0) && (!hasM || Double.compare(m, p.m) == 0);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(x, y, hasZ ? z : 0.0, hasM ? m : 0.0);
  }

  @Override
  public String toString() {
    return "Point(" + x + ", " + y + (hasZ ? ", z=" + z : "") + (hasM ? ", m=" + m : "") + ")";
  }
}
