// Stand-in for the projection engine's projection, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeProjection implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;

  public PeProjection(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
