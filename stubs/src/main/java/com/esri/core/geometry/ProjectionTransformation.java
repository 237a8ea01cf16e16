// Stand-in for the geometry library's projection between WGS 84 and Web Mercator, written from this library's callers.
package com.esri.core.geometry;

import java.util.Objects;

/** Projects between geographic WGS 84 and Web Mercator (spherical, R = 6378137); same references copy. */
public class ProjectionTransformation {
  private static final double R = 6378137.0;

  private enum Mode { COPY, TO_MERCATOR, TO_GEOGRAPHIC, UNSUPPORTED }

  private final SpatialReference from;
  private final SpatialReference to;
  private final Mode mode;

  private ProjectionTransformation(SpatialReference from, SpatialReference to) {
    this.from = from;
    this.to = to;
    if (Objects.equals(from, to)
        || (from != null && to != null && ((from.isGeographic() && to.isGeographic())
            || (from.isWebMercator() && to.isWebMercator())))) {
      mode = Mode.COPY;
    } else if (from != null && to != null && from.isWgs84() && to.isWebMercator()) {
      mode = Mode.TO_MERCATOR;
    } else if (from != null && to != null && from.isWebMercator() && to.isWgs84()) {
      mode = Mode.TO_GEOGRAPHIC;
    } else {
      mode = Mode.UNSUPPORTED;
    }
  }

  public static class ExtendedParams {
    private boolean clipWithInputHorizon;

    public void setClipWithInputHorizon(boolean clip) {
      clipWithInputHorizon = clip;
    }
  }

  /**
   * This stub ignores areaOfInterest and params, so setting clipWithInputHorizon has no effect
   * here; the library uses that flag to clip geometry to the horizon of the input spatial
   * reference.
   */
  public static ProjectionTransformation createEx(SpatialReference from, SpatialReference to, Object areaOfInterest,
                                                  ExtendedParams params) {
    return new ProjectionTransformation(from, to);
  }

  /** A projected copy of the geometry (Point, MultiPoint, Polyline, Polygon or Envelope); null stays null. */
  public Geometry transform(Geometry g) {
    if (mode == Mode.UNSUPPORTED) {
      throw new UnsupportedOperationException("Projection from " + from + " to " + to + " is not supported");
    }
    if (g == null) return null;
    switch (g.getType()) {
      case Point: {
        Point p = (Point) g;
        Point out = new Point();
        if (!p.isEmpty()) {
          double[] xy = project(p.getX(), p.getY());
          out.setX(xy[0]);
          out.setY(xy[1]);
        }
        if (p.hasZ()) out.setZ(p.getZ());
        if (p.hasM()) out.setM(p.getM());
        return out;
      }
      case MultiPoint: {
        MultiPoint out = new MultiPoint();
        out.copyVerticesFrom((MultiVertexGeometry) g);
        projectVertices(out);
        return out;
      }
      case Polyline:
      case Polygon: {
        MultiPath out = g.getType() == Geometry.Type.Polyline ? new Polyline() : new Polygon();
        out.copyPathsFrom((MultiPath) g);
        projectVertices(out);
        return out;
      }
      case Envelope: {
        Envelope e = (Envelope) g;
        Envelope out = new Envelope();
        if (!e.isEmpty()) {
          double[] xs = {e.getXMin(), e.getXMax()};
          double[] ys = {e.getYMin(), e.getYMax()};
          for (double x : xs) {
            for (double y : ys) {
              double[] xy = project(x, y);
              out.merge(new Point(xy[0], xy[1]));
            }
          }
        }
        return out;
      }
      default:
        throw new UnsupportedOperationException("Projection of " + g.getType() + " is not supported");
    }
  }

  private void projectVertices(MultiVertexGeometry g) {
    for (int i = 0; i < g.count; i++) {
      double[] xy = project(g.xs[i], g.ys[i]);
      g.xs[i] = xy[0];
      g.ys[i] = xy[1];
    }
  }

  private double[] project(double x, double y) {
    switch (mode) {
      case TO_MERCATOR:
        return new double[] {R * Math.toRadians(x), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2))};
      case TO_GEOGRAPHIC:
        return new double[] {Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2)};
      default:
        return new double[] {x, y};
    }
  }
}
