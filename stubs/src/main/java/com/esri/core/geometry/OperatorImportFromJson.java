// Stand-in for the geometry library's reader of JSON geometries, written from this library's callers.
package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OperatorImportFromJson {
  private static final OperatorImportFromJson LOCAL = new OperatorImportFromJson();

  public static OperatorImportFromJson local() {
    return LOCAL;
  }

  /**
   * Reads one geometry object ({x,y}, {points}, {paths}, {rings} or {xmin,ymin,xmax,ymax}, with an optional
   * spatialReference) from a parser on its START_OBJECT and leaves the parser on its END_OBJECT. With type
   * Unknown the fields decide the type; an object with none of them gives a null geometry.
   */
  public MapGeometry execute(Geometry.Type type, JsonParser p) throws IOException {
    if (p.getCurrentToken() != JsonToken.START_OBJECT) throw new IOException("geometry JSON must be an object");
    double[] point = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    boolean[] pointHas = new boolean[4];
    double[] env = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    boolean isEnvelope = false;
    List<double[]> points = null;
    List<List<double[]>> paths = null;
    List<List<double[]>> rings = null;
    boolean hasZ = false;
    boolean hasM = false;
    SpatialReference sr = null;
    while (p.nextToken() != JsonToken.END_OBJECT) {
      if (p.getCurrentToken() == null) throw new IOException("unexpected end of geometry JSON");
      String field = p.getCurrentName();
      p.nextToken();
      int xyzm = "x".equals(field) ? 0 : "y".equals(field) ? 1 : "z".equals(field) ? 2 : "m".equals(field) ? 3 : -1;
      int bound = "xmin".equals(field) ? 0 : "ymin".equals(field) ? 1 : "xmax".equals(field) ? 2
          : "ymax".equals(field) ? 3 : -1;
      if (xyzm >= 0) {
        point[xyzm] = number(p);
        pointHas[xyzm] = true;
      } else if (bound >= 0) {
        env[bound] = number(p);
        isEnvelope = true;
      } else if ("points".equals(field)) {
        points = positions(p);
      } else if ("paths".equals(field)) {
        paths = parts(p);
      } else if ("rings".equals(field)) {
        rings = parts(p);
      } else if ("hasZ".equals(field)) {
        hasZ = p.getCurrentToken() == JsonToken.VALUE_TRUE;
      } else if ("hasM".equals(field)) {
        hasM = p.getCurrentToken() == JsonToken.VALUE_TRUE;
      } else if ("spatialReference".equals(field) && p.getCurrentToken() == JsonToken.START_OBJECT) {
        sr = SpatialReference.fromJson(p);
      } else {
        p.skipChildren();
      }
    }
    if (type == Geometry.Type.Unknown) {
      type = pointHas[0] ? Geometry.Type.Point : points != null ? Geometry.Type.MultiPoint
          : paths != null ? Geometry.Type.Polyline : rings != null ? Geometry.Type.Polygon
          : isEnvelope ? Geometry.Type.Envelope : Geometry.Type.Unknown;
    }
    Geometry g;
    switch (type) {
      case Point: {
        Point pt = new Point();
        if (!Double.isNaN(point[0]) && !Double.isNaN(point[1])) {
          pt.setX(point[0]);
          pt.setY(point[1]);
        }
        if (pointHas[2]) pt.setZ(Double.isNaN(point[2]) ? 0 : point[2]);
        if (pointHas[3]) pt.setM(point[3]);
        g = pt;
        break;
      }
      case MultiPoint: {
        MultiPoint mp = new MultiPoint();
        if (points != null) for (double[] c : points) mp.add(vertex(c, hasZ, hasM));
        g = mp;
        break;
      }
      case Polyline:
        g = multiPath(new Polyline(), paths, hasZ, hasM, false);
        break;
      case Polygon:
        g = multiPath(new Polygon(), rings, hasZ, hasM, true);
        break;
      // Fields such as zmin, zmax, mmin and mmax are not read here (they fall to skipChildren
      // above), so the envelope comes out 2D only; the library's JSON import sets the envelope's Z
      // and M intervals from them.
      case Envelope:
        g = Double.isNaN(env[0]) ? new Envelope() : new Envelope(env[0], env[1], env[2], env[3]);
        break;
      default:
        g = null;
    }
    if (g instanceof MultiVertexGeometry) {
      g.hasZ = hasZ;
      g.hasM = hasM;
    }
    return new MapGeometry(g, sr);
  }

  private static MultiPath multiPath(MultiPath mp, List<List<double[]>> parts, boolean hasZ, boolean hasM,
      boolean rings) {
    if (parts == null) return mp;
    for (List<double[]> part : parts) {
      int n = part.size();
      // A ring is stored open: a last vertex repeating the first is dropped.
      if (rings && n > 1 && part.get(0)[0] == part.get(n - 1)[0] && part.get(0)[1] == part.get(n - 1)[1]) n--;
      for (int i = 0; i < n; i++) {
        if (i == 0) mp.startPath(vertex(part.get(i), hasZ, hasM));
        else mp.lineTo(vertex(part.get(i), hasZ, hasM));
      }
    }
    return mp;
  }

  /** The vertex [x, y(, z)(, m)]: z follows y when hasZ, m comes after it when hasM. */
  private static Point vertex(double[] c, boolean hasZ, boolean hasM) {
    Point pt = new Point(c.length > 0 ? c[0] : Double.NaN, c.length > 1 ? c[1] : Double.NaN);
    if (hasZ) pt.setZ(c.length > 2 && !Double.isNaN(c[2]) ? c[2] : 0);
    int mi = hasZ ? 3 : 2;
    if (hasM) pt.setM(c.length > mi ? c[mi] : Double.NaN);
    return pt;
  }

  /** [[[x, y, ...], ...], ...] */
  private static List<List<double[]>> parts(JsonParser p) throws IOException {
    List<List<double[]>> out = new ArrayList<>();
    if (p.getCurrentToken() != JsonToken.START_ARRAY) {
      p.skipChildren();
      return out;
    }
    while (p.nextToken() != JsonToken.END_ARRAY) out.add(positions(p));
    return out;
  }

  /** [[x, y, ...], ...] */
  private static List<double[]> positions(JsonParser p) throws IOException {
    List<double[]> out = new ArrayList<>();
    if (p.getCurrentToken() != JsonToken.START_ARRAY) {
      p.skipChildren();
      return out;
    }
    while (p.nextToken() != JsonToken.END_ARRAY) {
      if (p.getCurrentToken() != JsonToken.START_ARRAY) throw new IOException("a position must be an array");
      List<Double> c = new ArrayList<>();
      while (p.nextToken() != JsonToken.END_ARRAY) c.add(number(p));
      double[] a = new double[c.size()];
      for (int i = 0; i < a.length; i++) a[i] = c.get(i);
      out.add(a);
    }
    return out;
  }

  /** A number; null, "NaN" and other non-numbers give NaN. */
  private static double number(JsonParser p) throws IOException {
    switch (p.getCurrentToken()) {
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return p.getDoubleValue();
      case VALUE_STRING:
        try {
          return Double.parseDouble(p.getText());
        } catch (NumberFormatException e) {
          return Double.NaN;
        }
      default:
        p.skipChildren();
        return Double.NaN;
    }
  }
}
