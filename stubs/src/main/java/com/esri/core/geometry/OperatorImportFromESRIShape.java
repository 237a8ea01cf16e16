// Stand-in for the geometry library's reader of shape-file record contents, written from this library's callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OperatorImportFromESRIShape {
  private static final OperatorImportFromESRIShape LOCAL = new OperatorImportFromESRIShape();

  public static OperatorImportFromESRIShape local() {
    return LOCAL;
  }

  /**
   * Reads one record content from the buffer's position to its limit. A null shape (or no bytes) gives
   * null. Flags and type are ignored: the record names its type. M values below -1e38 read as NaN; the M
   * block of a Z type is read only when the record is long enough and then sets M only if some value is
   * not NaN. Polygon rings lose their repeated closing vertex.
   */
  public Geometry execute(int flags, Geometry.Type type, ByteBuffer bb) {
    ByteBuffer b = bb.slice().order(ByteOrder.LITTLE_ENDIAN);
    if (b.remaining() < 4) return null;
    int code = b.getInt(0);
    switch (code) {
      case 0:
        return null;
      case 1:
      case 11:
      case 21:
        return point(b, code);
      case 8:
      case 18:
      case 28:
      case 3:
      case 13:
      case 23:
      case 5:
      case 15:
      case 25:
        return multi(b, code);
      default:
        throw new IllegalArgumentException("Shape type not supported: " + code);
    }
  }

  private static Point point(ByteBuffer b, int code) {
    Point p = new Point(b.getDouble(4), b.getDouble(12));
    if (code == 11) {
      p.setZ(b.getDouble(20));
      if (b.limit() >= 36) {
        double m = noData(b.getDouble(28));
        if (!Double.isNaN(m)) p.setM(m);
      }
    } else if (code == 21) {
      p.setM(noData(b.getDouble(20)));
    }
    return p;
  }

  private static Geometry multi(ByteBuffer b, int code) {
    int kind = code % 10;
    boolean z = code / 10 == 1;
    boolean mType = code / 10 == 2;
    boolean isMultiPoint = kind == 8;
    int numParts = isMultiPoint ? 1 : b.getInt(36);
    int numPoints = b.getInt(isMultiPoint ? 36 : 40);
    int partsAt = 44;
    int pointsAt = isMultiPoint ? 40 : partsAt + 4 * numParts;
    int next = pointsAt + 16 * numPoints;
    double[] zs = null;
    double[] ms = null;
    if (z) {
      zs = new double[numPoints];
      for (int i = 0; i < numPoints; i++) zs[i] = b.getDouble(next + 16 + 8 * i);
      next += 16 + 8 * numPoints;
    }
    if (mType || (z && b.limit() >= next + 16 + 8 * numPoints)) {
      ms = new double[numPoints];
      boolean any = false;
      for (int i = 0; i < numPoints; i++) {
        ms[i] = noData(b.getDouble(next + 16 + 8 * i));
        any |= !Double.isNaN(ms[i]);
      }
      if (!mType && !any) ms = null;
    }

    MultiVertexGeometry g;
    if (isMultiPoint) {
      g = new MultiPoint();
      for (int i = 0; i < numPoints; i++) add(g, b, pointsAt, i, zs, ms);
    } else {
      MultiPath path = kind == 3 ? new Polyline() : new Polygon();
      for (int p = 0; p < numParts; p++) {
        int start = b.getInt(partsAt + 4 * p);
        int end = p + 1 < numParts ? b.getInt(partsAt + 4 * (p + 1)) : numPoints;
        if (kind == 5 && end - start > 1 && b.getDouble(pointsAt + 16 * start) == b.getDouble(pointsAt + 16 * (end - 1))
            && b.getDouble(pointsAt + 16 * start + 8) == b.getDouble(pointsAt + 16 * (end - 1) + 8)) {
          end--;
        }
        if (end <= start) continue;
        path.startPath(b.getDouble(pointsAt + 16 * start), b.getDouble(pointsAt + 16 * start + 8));
        setAttributes(path, start, zs, ms);
        for (int i = start + 1; i < end; i++) add(path, b, pointsAt, i, zs, ms);
      }
      g = path;
    }
    if (z) g.hasZ = true;
    if (ms != null) g.hasM = true;
    return g;
  }

  private static void add(MultiVertexGeometry g, ByteBuffer b, int pointsAt, int i, double[] zs, double[] ms) {
    g.addVertex(b.getDouble(pointsAt + 16 * i), b.getDouble(pointsAt + 16 * i + 8), 0, Double.NaN);
    setAttributes(g, i, zs, ms);
  }

  /** Sets Z and M of the vertex just added from the record's vertex i. */
  private static void setAttributes(MultiVertexGeometry g, int i, double[] zs, double[] ms) {
    int last = g.count - 1;
    if (zs != null) g.zs[last] = zs[i];
    if (ms != null) g.ms[last] = ms[i];
  }

  private static double noData(double v) {
    return v < -1e38 ? Double.NaN : v;
  }
}
