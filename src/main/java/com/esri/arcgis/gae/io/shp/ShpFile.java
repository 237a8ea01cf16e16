/*
 * Reads and writes the geometry half of a shapefile: the .shp records and, on the write side, the
 * matching .shx index. Reader.open consumes the 100-byte file header through ShpFileHeader. Each
 * next() then reads an 8-byte big-endian record header and the record content into a reused
 * buffer, which getGeometry decodes with the geometry library. Writer writes the file header
 * before the first record and one .shp record plus one 8-byte .shx entry per geometry. On close it
 * patches both headers with the final file length and merged extent. Both classes require open()
 * before reading or writing.
 */
package com.esri.arcgis.gae.io.shp;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorImportFromESRIShape;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;

class ShpFile {
  public static class Reader implements Closeable {
    private final OperatorImportFromESRIShape importShape = OperatorImportFromESRIShape.local();

    private class Record {
      int number;
      int length;
    }

    /**
     * Reused for every record header: bytes 0-3 hold the record number and bytes 4-7 hold the
     * content length in 16-bit words, both big-endian.
     */
    private ByteBuffer  header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
    /**
     * Holds the current record's content; only the first record.length bytes are valid, and the
     * buffer grows in readContent but never shrinks.
     */
    private byte[]      shape  = new byte[20];
    private final Record      record = new Record();
    private final FSDataInputStream stream;
    private boolean     open = false;
    private ShpFileHeader   fileHeader;

    public Reader(FSDataInputStream stream) {
      this.stream = stream;
    }

    public void open() throws IOException {
      // Consumes exactly the 100-byte header, leaving the stream at the first record; next(),
      // getExtent and getGeometryType all depend on this having run.
      fileHeader = ShpFileHeader.read(stream);
      open = true;
    }

    /**
     * The offset must land on a record header, as the .shx offsets (words × 2) do, or next() will
     * misread the length field.
     */
    public void seek(long byteOffset) throws IOException {
      stream.seek(byteOffset);
    }

    public void checkOpen() {
      if (!open) {
        throw new UnsupportedOperationException("Reader is not open");
      }
    }

    public Envelope2D getExtent() {
      checkOpen();
      return fileHeader.extent;
    }

    public Geometry.Type getGeometryType() {
      checkOpen();
      return fileHeader.type.getNativeType();
    }

    public Geometry getGeometry() {
      // slice() is needed so the buffer's capacity equals the record length, and it resets the
      // byte order to big-endian, which is why the little-endian order is set only afterwards.
      ByteBuffer bbShape = ByteBuffer.wrap(shape, 0, record.length);
      if (record.length < shape.length) {
        bbShape = bbShape.slice();
      }
      bbShape.order(ByteOrder.LITTLE_ENDIAN);
      return importShape.execute(0, Geometry.Type.Unknown, bbShape);
    }

    public byte[] getGeometryBytes() {
      // Copying just the valid prefix keeps leftover bytes from an earlier, longer record out of
      // the result.
      return Arrays.copyOf(shape, record.length);
    }

    public int getRecordNumber() {
      return record.number;
    }

    public boolean next() throws IOException {
      checkOpen();

      try {
        // At end of file, readFully throws EOFException, also when only part of a header remains;
        // the catch below turns that into false.
        stream.readFully(header.array());

        // The length is widened to long before doubling so that a huge or negative word count is
        // caught, not wrapped: for example, 0x40000000 words is 2^31 bytes, which exceeds
        // Integer.MAX_VALUE and is rejected.
        final long length = (long) header.getInt(4) * 2;
        if (length < 0 || length > Integer.MAX_VALUE) {
          throw new IOException("Invalid record length: " + length);
        }

        record.number = header.getInt(0);
        record.length = (int) length;

        // A file cut short inside the content also ends with false, but record.number and
        // record.length have already been overwritten by then.
        readContent(record.length);
      } catch (EOFException eof) {
        return false;
      }

      return true;
    }

    private void readContent(int length) throws IOException {
      int read = 0;
      while (read < length) {
        // Grows the buffer only when it is full, doubling with a floor of 20 and capping at the
        // record length. For a 50-byte record and a 20-byte buffer, the reads go 20 bytes, then
        // grow to 40 and read 20, then grow to 50 and read 10.
        if (read == shape.length) {
          shape = Arrays.copyOf(shape, (int) Math.min(length, Math.max(shape.length * 2L, 20L)));
        }
        int chunk = Math.min(length, shape.length) - read;
        stream.readFully(shape, read, chunk);
        read += chunk;
      }
    }

    @Override
    public void close() {
      try {
        stream.close();
      } catch (Exception ignore) {}
    }
  }

  public static class Writer implements Closeable {
    private final OperatorExportToESRIShape exportShape = OperatorExportToESRIShape.local();

    Configuration conf;
    String  shpPath;
    String  shxPath;
    DataOutputStream shpStream;
    DataOutputStream shxStream;
    /**
     * One header serves both files: its type is set on the first write, and its extent and
     * fileLength are set at close.
     */
    ShpFileHeader  header = new ShpFileHeader();
    Envelope2D    totalExtent = new Envelope2D();
    Envelope2D    geomExtent = new Envelope2D();
    ByteBuffer    recordHeader = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

    /**
     * Record numbers are 1-based, and record == 1 also marks the first write. offset counts the
     * bytes written to .shp so far.
     */
    int record = 1;
    int offset = 0;

    public Writer(String path) {
      shpPath = path;
      shxPath = path.replaceAll(".shp$", ".shx");
    }

    public void open() throws IOException {
      // Both outputs go through java.io on the local file system, not through the Hadoop
      // FileSystem.
      shpStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(shpPath)));
      shxStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(shxPath)));
    }

    public void checkOpen() {
      if (shpStream == null) {
        throw new UnsupportedOperationException("Writer is not open");
      }
    }

    public void write(Geometry geometry) throws IOException {
      checkOpen();

      // Each geometry's loose envelope is merged into totalExtent, which becomes the header extent
      // at close.
      geometry.queryLooseEnvelope2D(geomExtent);

      totalExtent.merge(geomExtent);

      // The first record writes the header
      if (record == 1) {
        // The shape type comes only from the first geometry; later geometries are written without
        // checking against it.
        header.type = ShpGeometryType.fromType(geometry.getType(), geometry.hasZ(), geometry.hasM());
        header.write(shpStream);
        header.write(shxStream);
        offset += 100;
      }

      ByteBuffer bytes = exportShape.execute(0, geometry);

      recordHeader.putInt(0, record);
      // The content length is stored in 16-bit words: a 20-byte point (type plus x and y) is
      // stored as 10.
      recordHeader.putInt(4, bytes.array().length / 2);

      shpStream.write(recordHeader.array());
      shpStream.write(bytes.array());

      // The .shx entry reuses bytes 4-7, which still hold the content length, and replaces bytes
      // 0-3 with the record's offset in words; the first record at byte 100 gets 50.
      recordHeader.putInt(0, offset / 2);
      shxStream.write(recordHeader.array());

      ++record;
      // This advances past the record header and content: a 20-byte point at 100 moves the offset
      // to 128.
      offset += 8 + bytes.array().length;
    }

    @Override
    public void close() throws IOException {
      if (shpStream != null) {
        shpStream.close();
      }
      if (shxStream != null) {
        shxStream.close();
      }

      // Update the file length and extent in the header
      header.extent = totalExtent;
      // Runs after both streams are closed, so buffered bytes are flushed and the file lengths are
      // final.
      rewriteHeader(shpPath);
      rewriteHeader(shxPath);
    }

    private void rewriteHeader(String path) throws IOException {
      RandomAccessFile raFile = new RandomAccessFile(path, "rw");
      // fileLength is recomputed for each file before writing, since the two files share one
      // header; an .shx with three entries is 124 bytes, giving 62 words.
      header.fileLength = (int) (raFile.length() / 2);
      raFile.seek(0);
      raFile.write(header.getBytes());
      raFile.close();
    }

    @Override
    public void finalize() {
      if (shpStream != null) {
        try {
          close();
        } catch (Exception ignore) {}
      }
    }
  }
}
