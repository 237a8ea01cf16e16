/*
 * Models the 100-byte main header shared by .shp and .shx files, mapping each field to a fixed
 * byte offset. read parses it for ShpFile.Reader.open, and getBytes/write serialize it for
 * ShpFile.Writer, which also rewrites it at close. The file code and file length are big-endian
 * while all later fields are little-endian, so both directions switch byte order partway through.
 */
package com.esri.arcgis.gae.io.shp;

import com.esri.core.geometry.Envelope2D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Object to represent the file header.
 */
public class ShpFileHeader {
  int         fileCode    = 9994;
  /**
   * This is the whole file length, header included, in 16-bit words.
   */
  int         fileLength;    // in words
  int         version     = 1000;
  ShpGeometryType type        = ShpGeometryType.NULL;
  Envelope2D  extent      = new Envelope2D();
  double      zmin;
  double      zmax;
  double      mmin;
  double      mmax;

  public static ShpFileHeader read(DataInputStream stream) throws IOException {
    ShpFileHeader  header = new ShpFileHeader();
    ByteBuffer    buffer = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN);
    // Reads all 100 bytes or throws EOFException, so a shorter file fails here.
    stream.readFully(buffer.array());

    header.fileCode = buffer.getInt(0);
    // fileCode and fileLength are big endian. Everything else is little endian.
    header.fileLength = buffer.getInt(24);
    // The absolute getters use the current order, so the switch must come after the two big-endian
    // ints.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    header.version = buffer.getInt(28);
    // An unrecognized code leaves type null.
    header.type = ShpGeometryType.fromValue(buffer.getInt(32));

    header.extent = new Envelope2D();
    header.extent.xmin = buffer.getDouble(36);
    header.extent.ymin = buffer.getDouble(44);
    header.extent.xmax = buffer.getDouble(52);
    header.extent.ymax = buffer.getDouble(60);

    header.zmin = buffer.getDouble(68);
    header.zmax = buffer.getDouble(76);
    header.mmin = buffer.getDouble(84);
    header.mmax = buffer.getDouble(92);

    return header;
  }

  /**
   * Bytes 4-23 are not set and stay zero.
   */
  public byte[] getBytes() {
    ByteBuffer buffer = ByteBuffer.allocate(100).order(ByteOrder.BIG_ENDIAN);
    buffer.putInt(0, fileCode);
    buffer.putInt(24, fileLength);
    // fileCode and fileLength are big endian. Everything else is little endian.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(28, version);
    buffer.putInt(32, type.getValue());

    buffer.putDouble(36, extent.xmin);
    buffer.putDouble(44, extent.ymin);
    buffer.putDouble(52, extent.xmax);
    buffer.putDouble(60, extent.ymax);

    buffer.putDouble(68, zmin);
    buffer.putDouble(76, zmax);
    buffer.putDouble(84, mmin);
    buffer.putDouble(92, mmax);

    return buffer.array();
  }

  public void write(DataOutputStream stream) throws IOException {
    stream.write(getBytes());
  }
}
