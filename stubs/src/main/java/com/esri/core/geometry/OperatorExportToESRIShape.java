// Stand-in for the geometry library's writer of shape-file record contents, written from this library's callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;

public class OperatorExportToESRIShape {
  private static final OperatorExportToESRIShape LOCAL = new OperatorExportToESRIShape();

  public static OperatorExportToESRIShape local() {
    return LOCAL;
  }

  /** A little-endian heap buffer whose whole array is the record content; flags are ignored. */
  public ByteBuffer execute(int flags, Geometry g) {
    throw new UnsupportedOperationException();
  }
}
