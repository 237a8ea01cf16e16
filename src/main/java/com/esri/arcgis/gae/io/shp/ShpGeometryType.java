/*
 * Lists the shape type codes and converts them in both directions. fromValue looks codes up in a
 * map built once from all constants. getNativeType folds the plain, Z and M variants into one
 * geometry library type. fromType goes the other way, choosing a variant from the hasZ and hasM
 * flags.
 */
package com.esri.arcgis.gae.io.shp;

import com.esri.core.geometry.Geometry;

import java.util.HashMap;

/**
 * The ESRI shape type codes
 */
enum ShpGeometryType {
  NULL            (0),
  POINT           (1),
  POLYLINE        (3),
  POLYGON         (5),
  MULTIPOINT      (8),
  POINT_Z         (11),
  POLYLINE_Z      (13),
  POLYGON_Z       (15),
  MULTIPOINT_Z    (18),
  POINT_M         (21),
  POLYLINE_M      (23),
  POLYGON_M       (25),
  MULTIPOINT_M    (28),
  MULTIPATCH      (31);

  /**
   * Filled by the static block after all constants exist, keyed by each constant's code.
   */
  private static final HashMap<Integer, ShpGeometryType> valueToShape = new HashMap<Integer, ShpGeometryType>();
  private int value;

  static {
    for (ShpGeometryType type: ShpGeometryType.values()) {
      valueToShape.put(type.value, type);
    }
  }

  ShpGeometryType(int value) {
    this.value = value;
  }

  public int getValue() {
      return value;
  }

  public Geometry.Type getNativeType() {
    // MULTIPATCH and NULL have no case of their own and map to Unknown.
    switch (this) {
      case POINT:
      case POINT_M:
      case POINT_Z:
        return Geometry.Type.Point;

      case POLYLINE:
      case POLYLINE_M:
      case POLYLINE_Z:
        return Geometry.Type.Polyline;

      case POLYGON:
      case POLYGON_M:
      case POLYGON_Z:
        return Geometry.Type.Polygon;

      case MULTIPOINT:
      case MULTIPOINT_M:
      case MULTIPOINT_Z:
        return Geometry.Type.MultiPoint;

      case NULL:
      default:
        return Geometry.Type.Unknown;
    }
  }

  /**
   * Returns null for codes not in the table, such as 2 or 31's neighbors.
   */
  public static ShpGeometryType fromValue(int value) {
      return valueToShape.get(value);
  }

  /**
   * Z wins over M: a point with both flags gives POINT_Z (11), not POINT_M. Geometry types outside
   * the four cases throw a RuntimeException.
   */
  public static ShpGeometryType fromType(Geometry.Type type, boolean hasZ, boolean hasM) {
    switch (type) {
      case Point:
        if (hasZ) return ShpGeometryType.POINT_Z;
        return hasM ? ShpGeometryType.POINT_M : ShpGeometryType.POINT;

      case Polyline:
        if (hasZ) return ShpGeometryType.POLYLINE_Z;
        return hasM ? ShpGeometryType.POLYLINE_M : ShpGeometryType.POLYLINE;

      case Polygon:
        if (hasZ) return ShpGeometryType.POLYGON_Z;
        return hasM ? ShpGeometryType.POLYGON_M : ShpGeometryType.POLYGON;

      case MultiPoint:
        if (hasZ) return ShpGeometryType.MULTIPOINT_Z;
        return hasM ? ShpGeometryType.MULTIPOINT_M : ShpGeometryType.MULTIPOINT;

      default:
        throw new RuntimeException("Type not supported");
    }
  }
}
