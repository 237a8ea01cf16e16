// Stand-in for the projection engine's projection parameter, filled from a spatial reference's WKT.
package com.esri.sde.sdk.pe.engine;

public class PeParameter implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final double value;

  public PeParameter(String name, double value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public double getValue() {
    return value;
  }
}
