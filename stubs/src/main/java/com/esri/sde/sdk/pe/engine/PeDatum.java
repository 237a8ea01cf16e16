// Stand-in for the projection engine's datum, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeDatum implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final PeSpheroid spheroid;

  public PeDatum(String name, PeSpheroid spheroid) {
    this.name = name;
    this.spheroid = spheroid;
  }

  public String getName() {
    return name;
  }

  public PeSpheroid getSpheroid() {
    return spheroid;
  }
}
