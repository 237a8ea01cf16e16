// Stand-in for the projection engine's geographic coordinate system, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeGeogcs extends PeCoordsys {
  private static final long serialVersionUID = 1L;

  private final PeDatum datum;
  private final PePrimem primem;

  public PeGeogcs(String name, PeDatum datum, PePrimem primem) {
    super(name);
    this.datum = datum;
    this.primem = primem;
  }

  public PeDatum getDatum() {
    return datum;
  }

  public PePrimem getPrimem() {
    return primem;
  }
}
