// Stand-in for the geometry library's projection between WGS 84 and Web Mercator, written from this library's callers.
package com.esri.core.geometry;

public class ProjectionTransformation {
  private final SpatialReference from;
  private final SpatialReference to;

  private ProjectionTransformation(SpatialReference from, SpatialReference to) {
    this.from = from;
    this.to = to;
  }

  public static class ExtendedParams {
    private boolean clipWithInputHorizon;

    public void setClipWithInputHorizon(boolean clip) {
      clipWithInputHorizon = clip;
    }
  }

  public static ProjectionTransformation createEx(SpatialReference from, SpatialReference to, Object areaOfInterest,
                                                  ExtendedParams params) {
    return new ProjectionTransformation(from, to);
  }

  public Geometry transform(Geometry g) {
    throw new UnsupportedOperationException();
  }
}
