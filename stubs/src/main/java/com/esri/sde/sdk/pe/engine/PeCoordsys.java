// Stand-in for the projection engine's coordinate system base, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public abstract class PeCoordsys implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;

  protected PeCoordsys(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
