// Stand-in for the geometry library's reader of shape-file record contents, written from this library's callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;

public class OperatorImportFromESRIShape {
  private static final OperatorImportFromESRIShape LOCAL = new OperatorImportFromESRIShape();

  public static OperatorImportFromESRIShape local() {
    return LOCAL;
  }

  /** Reads one record content; a null shape gives null. Flags and type are ignored: the record names its type. */
  public Geometry execute(int flags, Geometry.Type type, ByteBuffer bb) {
    throw new UnsupportedOperationException();
  }
}
