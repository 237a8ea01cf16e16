// Stand-in for the geometry library's 2D rectangle with public bounds, written from this library's callers.
package com.esri.core.geometry;

public final class Envelope2D implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  public double xmin = Double.NaN;
  public double ymin = Double.NaN;
  public double xmax = Double.NaN;
  public double ymax = Double.NaN;

  public Envelope2D() {
  }

  public Envelope2D(double xmin, double ymin, double xmax, double ymax) {
    setCoords(xmin, ymin, xmax, ymax);
  }

  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
  }

  public void setEmpty() {
    setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
  }

  public boolean isEmpty() {
    return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
  }

  public void merge(Envelope2D other) {
    if (other == null || other.isEmpty()) return;
    if (isEmpty()) {
      setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
      return;
    }
    setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin),
        Math.max(xmax, other.xmax), Math.max(ymax, other.ymax));
  }

  /**
   * Package-private in this stub, so only classes in this package can call it; the library's
   * Envelope2D offers merge(x, y) as a public method.
   */
  void merge(double x, double y) {
    if (isEmpty()) setCoords(x, y, x, y);
    else setCoords(Math.min(xmin, x), Math.min(ymin, y), Math.max(xmax, x), Math.max(ymax, y));
  }

  @Override
  public String toString() {
    return "Envelope2D(" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + ")";
  }
}
