// Stand-in for the projection engine's prime meridian, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PePrimem implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final double longitude;

  public PePrimem(String name, double longitude) {
    this.name = name;
    this.longitude = longitude;
  }

  public String getName() {
    return name;
  }

  public double getLongitude() {
    return longitude;
  }
}
