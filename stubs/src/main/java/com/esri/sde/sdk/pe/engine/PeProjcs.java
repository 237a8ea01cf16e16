// Stand-in for the projection engine's projected coordinate system, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeProjcs extends PeCoordsys {
  private static final long serialVersionUID = 1L;

  private final PeGeogcs geogcs;
  private final PeProjection projection;
  private final PeParameter[] parameters;

  public PeProjcs(String name, PeGeogcs geogcs, PeProjection projection, PeParameter[] parameters) {
    super(name);
    this.geogcs = geogcs;
    this.projection = projection;
    this.parameters = parameters;
  }

  public PeGeogcs getGeogcs() {
    return geogcs;
  }

  public PeProjection getProjection() {
    return projection;
  }

  public PeParameter[] getParameters() {
    return parameters.clone();
  }
}
