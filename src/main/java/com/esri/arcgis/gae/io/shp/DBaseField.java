package com.esri.arcgis.gae.io.shp;

/**
 * A field of a dBASE table: its name, type character, width and decimal count.
 */
public class DBaseField {
  private final String name;
  private final char type;
  private final short length;
  private final int decimalCount;

  public DBaseField(String name, char type, short length, int decimalCount) {
    this.name = name;
    this.type = type;
    this.length = length;
    this.decimalCount = decimalCount;
  }

  public String getName() {
    return name;
  }

  public DBaseDataType.JavaType getJavaType() {
    return DBaseDataType.getJavaType(type, length, decimalCount);
  }
}
