package com.esri.arcgis.gae.io.shp;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Shapefile are a geospatial vector data format for geographic information
 * system (GIS) software."Shapefile" is actually a collection of files of which
 * only the .shp, .shx, .dbf and .prj are truly necessary. Three files are
 * mandatory: .shp which contains the feature's geometry itself, .shx which is
 * an index that maps feature unique ID to a position in the data file and .dbf
 * which stores the feature's attributes in dBASE format.
 *
 * This class is intended as a wrapper for a recordreader and recordwriter and
 * provides information about the file (such as the extent, format, etc.).
 */
public class Shapefile {
  private String rootPath;

  FileSystem         fs;
  ShapefileInfoUtil  info;
  private boolean shxExists = false;

  // Count the number of records (features)
  private long recordCount = -1;

  Map<String,Object> cache = new HashMap<String, Object>();

  /**
   * @param shpPath The path to the SHP file
   *
   * @throws IOException
   */
  Shapefile(FileSystem fs, Path shpPath) throws IOException {
    // Drops the last four characters, the ".shp" suffix that get() requires, so companion files
    // are named by appending an extension, e.g. "data/roads.shp" gives "data/roads".
    rootPath = shpPath.toString().substring(0, shpPath.toString().length()-4);
    this.fs        = fs;

    info = new ShapefileInfoUtil(fs, rootPath);

    init();
  }

  private Path makePath(String ext) {
    return new Path(rootPath + ext);
  }

  private boolean checkExtExists(String ext) throws IOException {
    return fs.exists(makePath(ext));
  }

  private void init() throws IOException {
    // Check for existence of shx file
    shxExists = info.shxExists();

    // The record count is derived only from the SHX length, so without an SHX it stays -1.
    if (shxExists) { recordCount = info.calcRecordCount(); }
  }

  /**
   * Creates a Shapefile for a named shape file.
   */
  public static Shapefile get(FileSystem fs, Path shpPath) throws IOException {
    // The check ignores case, and the constructor relies on the suffix being exactly four
    // characters.
    if (! shpPath.getName().toLowerCase().endsWith(".shp")) {
      throw new IOException("Not a shape file");
    }
    return new Shapefile(fs, shpPath);
  }

  /**
   * Creates a Shapefile for a named shape file.
   *
   * @throws IOException
   */
  public static Shapefile get(Configuration conf, Path shpPath) throws IOException {
    return get(shpPath.getFileSystem(conf), shpPath);
  }

  /**
   * Path for the shape file.
   */
  public Path getPath() {
    return info.shpPath();
  }

  /**
   * Path for the DBF file.
   */
  public Path getDBFPath() {
    return info.dbfPath();
  }

  public String getName() {
    return getPath().getName();
  }

  /**
   * Returns the number of records (also number of features) in this
   * shapefile, or -1 if that information is not available.
   */
  public long getRecordCount() {
    return recordCount;
  }

  /**
   * Returns true if this shapefile can be split into records or false
   * if not (and used in inputsplits). The only requirement for splits
   * is to have an SHX file for record offsets.
   */
  public boolean canSplit() {
    return shxExists;
  }

  /**
   * Loads the extent of the shape file
   *
   * @return The extent as an Envelope2D
   */
  public Envelope2D readExtent() throws IOException {
    return info.readExtent();
  }

  /**
   * Reads the geometry type of the shape file. If the shape type has no
   * native equivalent, then this method will return {@code Unknown}.
   *
   */
  public Geometry.Type readGeometryType() throws IOException {
    return info.readGeometryType();
  }

  /**
   * Read the fields for the shape file.
   */
  public List<DBaseField> readSchema() throws IOException {
    return info.readSchema();
  }

  /**
   * Reads the code page information about the DBF (string encoding), or
   * UTF-8 if no CPG file exists.
   */
  public Charset readCodePage() throws IOException, UnsupportedCharsetException {
    return info.readCodePage();
  }

  /**
   * Reads the spatial reference info for the shape file
   */
  public SpatialReference readSpatialReference() throws IOException {
    return info.readSpatialReference();
  }

  /**
   * Writes the spatial reference info to a PRJ file
   */
  public void writeSpatialReference(SpatialReference sref) throws IOException {
    info.writeSpatialReference(sref);
  }

  /**
   * Read shape file records from the beginning. Each call
   * to {@code next()} advances to the next feature.
   */
  public FeatureReader createFeatureReader() {
    return new FeatureReader(fs.getConf());
  }

  /**
   * Read shape file records starting from a specific record and stopping
   * after a certain number. If the {@code numRecordsToRead} is
   * negative then there will be no stop limit.
   */
  public FeatureReader createFeatureReader(int recordStart, int numRecordsToRead) {
    return new FeatureReader(fs.getConf(), recordStart, numRecordsToRead);
  }

  /**
   * Writes shape records along with a DBF file. If the {@code charset}
   * is null, defaults to UTF-8.
   */
  public FeatureWriter createFeatureWriter() {
    return createFeatureWriter(null);
  }

  public FeatureWriter createFeatureWriter(Charset charset) {
   return new FeatureWriter(charset == null ? Charset.forName("UTF-8") : charset);
  }

  /**
   * open() must be called before addField() or write(). Every write() adds one SHP record and one
   * DBF row, so the nth shape and the nth row belong together.
   */
  public class FeatureWriter implements Closeable {
    private ShpFile.Writer  shpWriter;
    private DBaseFile.Writer dbfWriter;
    private Charset         charset;

    private FeatureWriter(Charset charset) {
      this.charset = charset;
    }

    public void open() throws IOException {
      shpWriter = new ShpFile.Writer(getPath().toString());
      shpWriter.open();

      dbfWriter = new DBaseFile.Writer(getDBFPath().toString(), charset);
      dbfWriter.open();
    }

    public void addField(String name, DBaseDataType.JavaType type) {
      dbfWriter.addField(name, type);
    }

    public void addField(String name, DBaseDataType.JavaType type, int length) {
      dbfWriter.addField(name, type, length);
    }

    /**
     * The shape is written before the attributes, so a failure in the shape write leaves the DBF
     * without that row.
     */
    public void write(Object[] attributes, Geometry geometry) throws IOException {
      shpWriter.write(geometry);
      dbfWriter.write(attributes);
    }

    @Override
    public void close() throws IOException {
      // The null checks let close() run after a failed or skipped open().
      if (shpWriter != null) {
        shpWriter.close();
      }

      if (dbfWriter != null) {
        dbfWriter.close();
      }
    }
  }

  /**
   * Reads records of a shape file along with attributes. Not intended to be
   * a general purpose shape file reader.
   */
  public class FeatureReader implements Closeable {
    private ShpFile.Reader  shpReader;
    private DBaseFile.Reader dbfReader;
    private Configuration        conf;

    // Optional. -1 means no limit
    private int recordStart     = 0;
    private int numRecordsToRead = -1;

    private int recordsRead = 0;

    private FeatureReader(Configuration conf) {
      this.conf = conf;
    }

    private FeatureReader(Configuration conf, int recordStart, int numRecordsToRead) {
      this.conf = conf;
      this.recordStart = recordStart;
      this.numRecordsToRead = numRecordsToRead;
    }

    private void ensureOpen() throws IOException {
      if (shpReader == null) {
        throw new IOException("FeatureReader is not open");
      }
    }

    /**
     * The DBF is opened after the SHP. If the DBF open fails, the SHP stream is closed before the
     * error is rethrown so it is not left open.
     */
    public void open() throws IOException {
      final FileSystem fs = getPath().getFileSystem(conf);

      shpReader = new ShpFile.Reader(fs.open(getPath()));
      shpReader.open();

      try {
        final Charset codePage = readCodePage();
        dbfReader = new DBaseFile.Reader(fs.open(getDBFPath()), codePage);
        dbfReader.open();
      } catch (IOException | RuntimeException ex) {
        shpReader.close();
        throw ex;
      }

      // Only a nonzero start seeks, so reading from the beginning works without an SHX.
      if (recordStart > 0) {
        seekToRecord(recordStart);
      }
    }

    /**
     * The record index is zero-based. Both readers are moved to the same record so shapes and rows
     * stay paired. The read limit still counts from open(), not from the seek.
     */
    public void seekToRecord(int record) throws IOException {
      if (! Shapefile.this.canSplit()) {
        throw new UnsupportedOperationException("Shape file is missing index file (.shx)");
      }

      shpReader.seek(info.readByteOffsetFromShx(record));

      dbfReader.seekToRecord(record);
    }

    /**
     * Advances to the next feature in the file. If there
     * are no more records available then <code>false</code> will be returned.
     */
    public boolean next() throws IOException {
      // The limit is checked before reading, so a limit of 0 returns false at once, and any
      // negative limit never stops.
      ensureOpen();

      // Check for record limit
      if (numRecordsToRead >= 0 && recordsRead >= numRecordsToRead) {
        return false;
      }

      // Each step advances both readers. The end of the SHP ends iteration whatever the DBF holds.
      if (shpReader.next()) {
        // A shape with no matching DBF row also ends iteration.
        if (!dbfReader.next()) {
          System.out.println("DBF has more records than shape");
          return false;
        }
      } else {
        return false;
      }

      ++recordsRead;
      return true;
    }

    @Override
    public void close() {
      if (shpReader != null) {
        shpReader.close();
      }

      if (dbfReader != null) {
        dbfReader.close();
      }
    }

    /**
     * The accessors below describe the current record and are valid only after next() returned
     * true.
     */
    public int getAttributeCount() {
      return dbfReader.getFieldCount();
    }

    public Geometry getGeometry() {
      return shpReader.getGeometry();
    }

    public byte[] getGeometryBytes() {
      return shpReader.getGeometryBytes();
    }

    public Object getAttribute(int i) {
      return dbfReader.getValue(i);
    }

    /**
     * Avoids creating a new object for the attributes by filling the
     * given array.
     *
     * @param values The array to be used to store the values.
     */
    public void queryAttributes(Object[] values) {
      dbfReader.queryAllValues(values);
    }

    /**
     * Gets the attributes as a new array of objects representing the data
     * type for the field.
     */
    public Object[] getAttributes() {
      // Allocates one slot per DBF field on every call. queryAttributes() reuses a caller's array
      // instead.
      Object[] values = new Object[dbfReader.header.fields.size()];
      dbfReader.queryAllValues(values);
      return values;
    }
  }
}
