// Stand-in for the geometry library's unit of measure, written from this library's callers.
package com.esri.core.geometry;

public class Unit implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  private final int id;
  private final String name;
  private final double toBase;
  private final boolean angular;

  Unit(int id, String name, double toBase, boolean angular) {
    this.id = id;
    this.name = name;
    this.toBase = toBase;
    this.angular = angular;
  }

  public int getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** Meters per unit for a linear unit, radians per unit for an angular one. */
  public double getUnitToBaseFactor() {
    return toBase;
  }

  public boolean isAngular() {
    return angular;
  }

  public static Unit create(int id) {
    switch (id) {
      case 9001: return new Unit(9001, "Meter", 1.0, false);
      case 9002: return new Unit(9002, "Foot", 0.3048, false);
      case 9003: return new Unit(9003, "Foot_US", 1200.0 / 3937.0, false);
      case 9035: return new Unit(9035, "Mile_US", 5280.0 * 1200.0 / 3937.0, false);
      case 9036: return new Unit(9036, "Kilometer", 1000.0, false);
      case 9093: return new Unit(9093, "Statute_Mile", 1609.344, false);
      case 9102: return new Unit(9102, "Degree", Math.PI / 180.0, true);
      default: throw new IllegalArgumentException("unsupported unit id " + id);
    }
  }

  /** The unit of a WKT UNIT[name, factor] element: a known unit by authority code or name, else one with id 0. */
  static Unit fromWkt(Wkt unit, boolean angular) {
    int code = unit.authorityCode();
    if (code != 0) {
      try {
        return create(code);
      } catch (IllegalArgumentException e) {
        // not a known id: fall through to the name
      }
    }
    switch (unit.name().toLowerCase()) {
      case "meter": case "metre": return create(9001);
      case "foot": case "foot_international": return create(9002);
      case "foot_us": case "us survey foot": return create(9003);
      case "mile_us": return create(9035);
      case "kilometer": case "kilometre": return create(9036);
      case "statute_mile": case "mile": return create(9093);
      case "degree": return create(9102);
      default: return new Unit(0, unit.name(), unit.number(1), angular);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Unit)) return false;
    Unit u = (Unit) o;
    return id == u.id && name.equals(u.name) && toBase == u.toBase;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(id, name, toBase);
  }

  @Override
  public String toString() {
    return name;
  }
}
