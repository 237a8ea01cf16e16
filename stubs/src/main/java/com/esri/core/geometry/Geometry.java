// Stand-in for the geometry library's base geometry class, written from this library's callers.
package com.esri.core.geometry;

public abstract class Geometry implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  public enum Type { Unknown, Point, Line, Envelope, MultiPoint, Polyline, Polygon }

  protected boolean hasZ;
  protected boolean hasM;

  public abstract Type getType();

  public boolean hasZ() {
    return hasZ;
  }

  public boolean hasM() {
    return hasM;
  }

  public abstract boolean isEmpty();

  /** Sets env to the 2D bounds; an empty geometry empties env. */
  public abstract void queryLooseEnvelope2D(Envelope2D env);

  public void queryEnvelope(Envelope env) {
    Envelope2D e = new Envelope2D();
    queryLooseEnvelope2D(e);
    if (e.isEmpty()) env.setEmpty();
    else env.setCoords(e.xmin, e.ymin, e.xmax, e.ymax);
  }
}
