// Stand-in for the geometry library's writer of shape-file record contents, written from this library's callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OperatorExportToESRIShape {
  private static final OperatorExportToESRIShape LOCAL = new OperatorExportToESRIShape();

  public static OperatorExportToESRIShape local() {
    return LOCAL;
  }

  /**
   * A little-endian heap buffer whose whole array is the record content; flags are ignored. An empty
   * geometry gives a null shape. Z types also carry an M block (NaN when the geometry has no M).
   * Polygon rings are written closed.
   */
  public ByteBuffer execute(int flags, Geometry g) {
    if (g == null || g.isEmpty()) {
      return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0);
    }
    boolean z = g.hasZ();
    boolean m = z || g.hasM();
    switch (g.getType()) {
      case Point:
        return point((Point) g, z, m);
      case MultiPoint:
        return multi((MultiVertexGeometry) g, z, m, z ? 18 : m ? 28 : 8, null, null);
      case Polyline: {
        MultiPath path = (MultiPath) g;
        int[] order = new int[path.getPointCount()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        int[] parts = new int[path.getPathCount()];
        for (int p = 0; p < parts.length; p++) parts[p] = path.getPathStart(p);
        return multi(path, z, m, z ? 13 : m ? 23 : 3, parts, order);
      }
      case Polygon: {
        // Each ring gets its first vertex again at the end unless it already ends there.
        MultiPath path = (MultiPath) g;
        int[] parts = new int[path.getPathCount()];
        int[] order = new int[path.getPointCount() + parts.length];
        int n = 0;
        for (int p = 0; p < parts.length; p++) {
          parts[p] = n;
          int start = path.getPathStart(p);
          int end = path.getPathEnd(p);
          for (int i = start; i < end; i++) order[n++] = i;
          if (end > start && (path.xs[start] != path.xs[end - 1] || path.ys[start] != path.ys[end - 1])) {
            order[n++] = start;
          }
        }
        return multi(path, z, m, z ? 15 : m ? 25 : 5, parts, java.util.Arrays.copyOf(order, n));
      }
      default:
        throw new IllegalArgumentException("Geometry type not supported by the shape format: " + g.getType());
    }
  }

  private static ByteBuffer point(Point p, boolean z, boolean m) {
    ByteBuffer bb = ByteBuffer.allocate(20 + (z ? 8 : 0) + (m ? 8 : 0)).order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(z ? 11 : m ? 21 : 1).putDouble(p.getX()).putDouble(p.getY());
    if (z) bb.putDouble(p.getZ());
    if (m) bb.putDouble(p.hasM() ? p.getM() : Double.NaN);
    return bb;
  }

  /** Multipoint (parts == null) or multipath; order lists the vertex index written at each position. */
  private static ByteBuffer multi(MultiVertexGeometry g, boolean z, boolean m, int type, int[] parts, int[] order) {
    int n = order == null ? g.getPointCount() : order.length;
    int size = 4 + 32 + 4 + (parts == null ? 0 : 4 + 4 * parts.length) + 16 * n
        + (z ? 16 + 8 * n : 0) + (m ? 16 + 8 * n : 0);
    ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    Envelope2D env = new Envelope2D();
    g.queryLooseEnvelope2D(env);
    bb.putInt(type).putDouble(env.xmin).putDouble(env.ymin).putDouble(env.xmax).putDouble(env.ymax);
    if (parts != null) bb.putInt(parts.length);
    bb.putInt(n);
    if (parts != null) for (int start : parts) bb.putInt(start);
    for (int k = 0; k < n; k++) {
      int i = order == null ? k : order[k];
      bb.putDouble(g.xs[i]).putDouble(g.ys[i]);
    }
    if (z) putRange(bb, g.zs, order, n);
    if (m) {
      if (g.hasM()) {
        putRange(bb, g.ms, order, n);
      } else {
        for (int k = 0; k < n + 2; k++) bb.putDouble(Double.NaN);
      }
    }
    return bb;
  }

  /** min, max (ignoring NaN; NaN when there is no value) and then the values. */
  private static void putRange(ByteBuffer bb, double[] values, int[] order, int n) {
    double min = Double.NaN;
    double max = Double.NaN;
    for (int k = 0; k < n; k++) {
      double v = values[order == null ? k : order[k]];
      if (Double.isNaN(v)) continue;
      min = Double.isNaN(min) ? v : Math.min(min, v);
      max = Double.isNaN(max) ? v : Math.max(max, v);
    }
    bb.putDouble(min).putDouble(max);
    for (int k = 0; k < n; k++) bb.putDouble(values[order == null ? k : order[k]]);
  }
}
