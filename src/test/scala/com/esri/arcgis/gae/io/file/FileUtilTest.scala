/*
 * Checks the FileUtil helpers: splitting a length into byte ranges, dropping unusable executor
 * host names, listing files below a folder with their relative paths under path filters, and
 * parsing strings into Spark primitive types.
 */
package com.esri.arcgis.gae.io.file

import java.nio.file.{Files, Path => JPath}

import com.esri.arcgis.gae.io.util.{CompositePathFilter, RegexNameFilter}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, GlobFilter, Path, PathFilter}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileUtilTest {

  @Test
  def rangesAndHosts(): Unit = {
    // Ranges are half-open [start, end). An exact multiple ends in an empty range, and a zero
    // length yields one empty range.
    assertEquals(Seq((0L, 4L), (4L, 8L), (8L, 10L)), FileUtil.calcRanges(10, 4))
    assertEquals(Seq((0L, 4L), (4L, 8L), (8L, 8L)), FileUtil.calcRanges(8, 4))
    assertEquals(Seq((0L, 0L)), FileUtil.calcRanges(0, 4))
    // Loopback and unresolvable names are dropped; "[::1" fails without a lookup.
    assertEquals(Seq("192.0.2.7"), FileUtil.resolveExecutorHosts(Seq("localhost", "127.0.0.1", "192.0.2.7", "[::1")))
  }

  @Test
  def listsFilesUnderFilters(@TempDir dir: JPath): Unit = {
    // Names starting with _ or . appear both as files and as folders.
    Seq("a.csv", "b.txt", "_x.csv", ".y.csv", "sub/c.csv", "sub/_d.csv", "sub/deep/e.csv", "_h/f.csv", ".g/h.csv").foreach { name =>
      Files.createDirectories(dir.resolve(name).getParent)
      Files.write(dir.resolve(name), Array[Byte](1))
    }
    val root = new Path(dir.toUri)
    val fs = FileSystem.getLocal(new Configuration())
    def files(filter: PathFilter*): Set[String] = {
      val found = if (filter.isEmpty) FileUtil.getFilesWithRelativePath(fs, root)
      else FileUtil.getFilesWithRelativePath(fs, root, filter.head)
      // Each relative path, joined to the root, must name the same file as its status.
      found.foreach { case (status, relative) => assertEquals(new Path(root, relative).toUri.getPath, status.getPath.toUri.getPath) }
      found.map(_._2.toString).toSet
    }
    // By default, _ and . files are left out, as is everything under _h and .g, while sub and
    // sub/deep are searched.
    assertEquals(Set("a.csv", "b.txt", "sub/c.csv", "sub/deep/e.csv"), files())
    assertEquals(Set("a.csv", "sub/c.csv", "sub/deep/e.csv"), files(RegexNameFilter(".*\\.csv")))
    // The pattern must match the whole name; the filter applies to files only, not to the folders above them.
    assertEquals(Set(), files(RegexNameFilter("csv")))
    assertEquals(Set("sub/c.csv"), files(new GlobFilter("c.*")))
    // A composite filter needs every part to accept: b.txt fails the csv pattern, leaving only
    // e.csv.
    assertEquals(Set("sub/deep/e.csv"), files(CompositePathFilter(RegexNameFilter(".*csv"), new GlobFilter("{b,e}.*"))))
    // An empty composite accepts every file.
    assertEquals(Set("a.csv", "b.txt", "sub/c.csv", "sub/deep/e.csv"), files(CompositePathFilter()))
  }

  @Test
  def parsesStrings(): Unit = {
    assertEquals(12, FileUtil.stringToPrimitiveDataType("12", IntegerType))
    assertEquals(true, FileUtil.stringToPrimitiveDataType("TRUE", BooleanType))
    // "300" overflows a byte, "yes" is not a boolean, empty and null strings both give null, and a
    // date gives null here.
    Seq[(String, DataType)]("300" -> ByteType, "yes" -> BooleanType, "" -> StringType, (null, StringType),
      "2020-01-01" -> DateType).foreach { case (s, t) => assertNull(FileUtil.stringToPrimitiveDataType(s, t), s"$s as $t") }
    // Only the parser lookup throws for a date type.
    assertThrows(classOf[MatchError], () => FileUtil.stringToPrimitiveTypeParser(DateType))
    // "integer" maps to LongType, and the lookup is case-sensitive.
    assertEquals(Seq(Some(StringType), Some(DoubleType), Some(LongType), None),
      Seq("string", "double", "integer", "Integer").map(FileUtil.dataTypeFromPrimitiveStringType))
  }
}
