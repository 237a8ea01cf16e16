// Stand-in for the projection engine's spheroid, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeSpheroid implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final double axis;
  private final double flattening;

  /** Flattening is 1 / inverseFlattening, 0 when the inverse flattening is 0 (a sphere). */
  public PeSpheroid(String name, double axis, double inverseFlattening) {
    this.name = name;
    this.axis = axis;
    this.flattening = inverseFlattening == 0 ? 0 : 1 / inverseFlattening;
  }

  public String getName() {
    return name;
  }

  public double getAxis() {
    return axis;
  }

  public double getFlattening() {
    return flattening;
  }

  public double getSemiminorAxis() {
    return axis * (1 - flattening);
  }
}
