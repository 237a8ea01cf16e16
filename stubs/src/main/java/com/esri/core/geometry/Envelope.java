// Stand-in for the geometry library's envelope geometry, written from this library's callers.
package com.esri.core.geometry;

public final class Envelope extends Geometry {
  private static final long serialVersionUID = 1L;

  /**
   * Only X and Y bounds are held here, so this envelope never carries Z or M; the library's
   * envelope can also hold Z and M intervals, and its merge and query methods take them into
   * account.
   */
  private final Envelope2D env = new Envelope2D();

  public Envelope() {
  }

  public Envelope(double xmin, double ymin, double xmax, double ymax) {
    setCoords(xmin, ymin, xmax, ymax);
  }

  @Override
  public Type getType() {
    return Type.Envelope;
  }

  @Override
  public boolean isEmpty() {
    return env.isEmpty();
  }

  public double getXMin() {
    return env.xmin;
  }

  public double getYMin() {
    return env.ymin;
  }

  public double getXMax() {
    return env.xmax;
  }

  public double getYMax() {
    return env.ymax;
  }

  public double getWidth() {
    return env.xmax - env.xmin;
  }

  public double getHeight() {
    return env.ymax - env.ymin;
  }

  /** Sets the bounds, ordering each pair so that min <= max. */
  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    env.setCoords(Math.min(xmin, xmax), Math.min(ymin, ymax), Math.max(xmin, xmax), Math.max(ymin, ymax));
  }

  public void setEmpty() {
    env.setEmpty();
  }

  public void merge(Envelope other) {
    env.merge(other.env);
  }

  public void merge(Point p) {
    if (!p.isEmpty()) env.merge(p.getX(), p.getY());
  }

  public boolean isIntersecting(Envelope other) {
    if (isEmpty() || other.isEmpty()) return false;
    return env.xmin <= other.env.xmax && other.env.xmin <= env.xmax
        && env.ymin <= other.env.ymax && other.env.ymin <= env.ymax;
  }

  @Override
  public void queryLooseEnvelope2D(Envelope2D e) {
    if (isEmpty()) e.setEmpty();
    else e.setCoords(env.xmin, env.ymin, env.xmax, env.ymax);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Envelope)) return false;
    Envelope e = (Envelope) o;
    if (isEmpty() || e.isEmpty()) return isEmpty() && e.isEmpty();
    return Double.compare(env.xmin, e.env.xmin) == 0 && Double.compare(env.ymin, e.env.ymin) == 0
        && Double.compare(env.xmax, e.env.xmax) == 0 && Double.compare(env.ymax, e.env.ymax) == 0;
  }

  @Override
  public int hashCode() {
    return isEmpty() ? 0 : java.util.Objects.hash(env.xmin, env.ymin, env.xmax, env.ymax);
  }

  @Override
  public String toString() {
    return "Envelope(" + env.xmin + ", " + env.ymin + ", " + env.xmax + ", " + env.ymax + ")";
  }
}
