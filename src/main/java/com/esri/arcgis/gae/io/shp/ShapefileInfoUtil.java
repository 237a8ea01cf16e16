package com.esri.arcgis.gae.io.shp;

import com.esri.arcgis.gae.io.util.EsriCodePage;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Utility class for fetching various information from a shapefile. To be
 * used by the main Shapefile class. For example, this class calculates the recordcount
 * and reads the geometrytype, field schema and code page.
 */
class ShapefileInfoUtil {
  private static final String EXT_SHP = ".shp";
  private static final String EXT_DBF = ".dbf";
  private static final String EXT_SHX = ".shx";
  private static final String EXT_CPG = ".cpg";
  private static final String EXT_PRJ = ".prj";

  private String       rootPath;
  FileSystem fs;

  ShapefileInfoUtil(FileSystem fs, String rootPath) {
    this.rootPath  = rootPath;
    this.fs        = fs;
  }

  private Path makePath(String ext) {
    return new Path(rootPath + ext);
  }

  /**
   * Any IOException counts as "absent", so a lookup failure disables splitting instead of raising
   * an error.
   */
  private boolean checkExtExists(String ext) {
    try {
      return fs.exists(makePath(ext));
    } catch (IOException e) {
      return false;
    }
  }

  public Path shpPath() {
    return makePath(EXT_SHP);
  }

  public Path dbfPath() {
    return makePath(EXT_DBF);
  }

  public Path shxPath() {
    return makePath(EXT_SHX);
  }

  public boolean shxExists() {
    return checkExtExists(EXT_SHX);
  }

  public long calcRecordCount() throws IOException {
    // An SHX has a 100-byte header and one 8-byte entry per record, e.g. 180 bytes gives
    // (180-100)/8 = 10 records.
    return (fs.getFileStatus(makePath(EXT_SHX)).getLen()-100)/8;
  }

  /**
   * Reads the offset (number of bytes) from the start of a shape file for
   * a particular record (index starting from zero), using a freshly opened
   * SHX stream.
   */
  public long readByteOffsetFromShx(long record) throws IOException {
    // Zero-based record n has its entry at 100 + n*8, e.g. record 2 is at byte 116.
    final long shxOffset = 100 + (record * 8);

    FSDataInputStream shx = fs.open(shxPath());

    try {
      shx.seek(shxOffset);
      // The entry holds a big-endian offset in 16-bit words, so a value of 50 means byte 100. Each
      // call opens and closes its own SHX stream.
      return shx.readInt()*2;
    } finally {
      shx.close();
    }
  }

  /**
   * Loads the extent of the shape file
   *
   * @return The extent as an Envelope2D
   */
  public Envelope2D readExtent() throws IOException {
    ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()));

    try {
      reader.open();
      return reader.getExtent();
    } finally {
      reader.close();
    }
  }

  /**
   * Reads the geometry type of the shape file. If the shape type has no
   * native equivalent, then this method will return {@code Unknown}.
   *
   */
  public Geometry.Type readGeometryType() throws IOException {
    ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()));

    try {
      reader.open();
      return reader.getGeometryType();
    } finally {
      reader.close();
    }
  }

  /**
   * Read the fields for the shape file.
   */
  public List<DBaseField> readSchema() throws IOException {
    // No charset is given because only the field list is returned.
    DBaseFile.Reader reader = new DBaseFile.Reader(fs.open(dbfPath()), null);

    try {
      reader.open();
      return reader.getFields();
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  /**
   * Reads the code page information about the DBF (string encoding), or
   * UTF-8 if no CPG file exists.
   */
  public Charset readCodePage() throws IOException, UnsupportedCharsetException {
    // CPG file has the codepage info
    if (! fs.exists(makePath(EXT_CPG))) {
      // Default to UTF-8.
      return Charset.forName("UTF-8");
    }

    InputStream stream = fs.open(makePath(EXT_CPG));

    try {
      StringWriter writer = new StringWriter();
      // The whole file, including any whitespace, is passed to EsriCodePage.parse().
      IOUtils.copy(stream, writer);

      return EsriCodePage.parse(writer.toString());

    } finally {
      if (stream != null) {
        stream.close();
      }
    }
  }

  /**
   * Reads the spatial reference info for the shape file
   */
  public SpatialReference readSpatialReference() throws IOException {
    // Returns null when no PRJ exists.
    if (! fs.exists(makePath(EXT_PRJ))) {
        return null;
    }

    BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(makePath(EXT_PRJ))));
    StringBuilder wktext = new StringBuilder();

    try {
        String line;

        // Lines are joined without a separator, so a multi-line WKT becomes one line.
        while ((line = br.readLine()) != null) {
            wktext.append(line);
        }
    } finally {
        br.close();
    }

    return SpatialReference.create(wktext.toString());
  }

/**
   * Writes the spatial reference info to a PRJ file
   */
  public void writeSpatialReference(SpatialReference sref) throws IOException {
    // A null reference writes no PRJ file.
    if (sref == null) {
        return;
    }

    // Written through java.io on the local file system, not through fs.
    File prjFile = new File(makePath(EXT_PRJ).toString());
    BufferedWriter bw = new BufferedWriter(new FileWriter(prjFile));

    try {
        bw.write(sref.getText());
    } finally {
        bw.close();
    }
  }
}
