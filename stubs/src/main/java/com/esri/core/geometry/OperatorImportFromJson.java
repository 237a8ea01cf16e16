// Stand-in for the geometry library's reader of JSON geometries, written from this library's callers.
package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

public class OperatorImportFromJson {
  private static final OperatorImportFromJson LOCAL = new OperatorImportFromJson();

  public static OperatorImportFromJson local() {
    return LOCAL;
  }

  public MapGeometry execute(Geometry.Type type, JsonParser p) {
    throw new UnsupportedOperationException();
  }
}
