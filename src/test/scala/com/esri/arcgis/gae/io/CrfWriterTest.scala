/*
 * Writes features to a cell raster with createCrf and reads the raw bundle files back to check
 * each cell's band values and mask bit. Point and line features are binned into cells of a given
 * size, and each summary statistic becomes one band. The cell helper looks up a tile in a bundle's
 * index of 12-byte entries, then reads the band doubles and the packed mask bits that follow them.
 * The last test checks on their own the partitioner and organizer that place cells into bundles
 * and tiles. All tests share one Spark context, which the companion object starts before the first
 * test and stops after the last.
 */
package com.esri.arcgis.gae.io

import java.nio.file.{Files, Path, Paths}
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.arcgis.gae.io.FeatureRDDCrfWriter.{BundleOrganizer, BundlePartitioner}
import com.esri.arcgis.gae.io.crf.{CacheUtil, TileTable}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, WrappedFeatureRDD}
import com.esri.arcgis.gae.{Feature, GAContext, MissingFieldsException}
import com.esri.arcgis.st.bins.mesh.GridMesh.GridBin
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.{Statistic, SummaryStatistic}
import com.esri.core.geometry.{Geometry, Point, Polyline, SpatialReference, Unit => LinearUnit}
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import org.json4s._
import org.json4s.jackson.JsonMethods
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

class CrfWriterTest {
  import CrfWriterTest._

  /**
   * One double, one integer and one string field, matched by position to each row's array; v and n
   * are the fields the tests summarize.
   */
  private val schema = StructType(Seq(StructField("v", DoubleType), StructField("n", IntegerType),
    StructField("s", StringType)))

  /**
   * Builds features with no time from (geometry, attributes) pairs, in two partitions and in Web
   * Mercator (3857), so createCrf works on data spread over more than one partition.
   */
  private def features(rows: (Geometry, Array[Any])*) = new WrappedFeatureRDD(new GAContext(sc),
    sc.parallelize(rows.map { case (g, a) => new Feature(a, g, null) }, 2),
    FeatureMetadata(schema, Some(SpatialReference.create(3857))))

  private def line(x0: Double, y0: Double, x1: Double, y1: Double) = {
    val l = new Polyline
    l.startPath(x0, y0)
    l.lineTo(x1, y1)
    l
  }

  private implicit val formats: Formats = DefaultFormats

  /**
   * Parses the conf.json that createCrf writes at the top of the output folder.
   */
  private def confJson(dir: Path) = JsonMethods.parse(new String(Files.readAllBytes(dir.resolve("conf.json")), "US-ASCII"))

  /**
   * Returns the exception of class c that body throws and fails the test if nothing is thrown or
   * another class is; the trailing unit lets body be any expression.
   */
  private def fails[T <: Throwable](c: Class[T])(body: => Any): T = assertThrows(c, () => { body; () })

  /** The band values and mask bit of cell (col, row) from the top-left, read by TileTable's layout. */
  private def cell(dir: Path, col: Int, row: Int, bands: Int, bw: Int, bh: Int, pkt: Int): (Seq[Double], Boolean) = {
    // Bundles are named by their first tile row and column, so both are rounded down to a multiple
    // of pkt, the bundle side in tiles; for example row 3 with bh 2 and pkt 2 gives tile row 1 and
    // bundle row 0.
    val (tileRow, tileCol) = (row / bh, col / bw)
    val bundle = CacheUtil.getBlockPathName(s"$dir/_alllayers/L00", tileRow / pkt * pkt, tileCol / pkt * pkt)
    val buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(bundle))).order(ByteOrder.LITTLE_ENDIAN)
    // A bundle starts with pkt * pkt index entries, row by row over its tiles, each an 8-byte
    // offset followed by a 4-byte size.
    val entry = ((tileRow % pkt) * pkt + tileCol % pkt) * 12
    val (offset, size) = (buf.getLong(entry).toInt, buf.getInt(entry + 8))
    // A tile holds bands * bw * bh doubles, then one mask bit per cell rounded up to whole bytes;
    // with 3 bands and 2 x 2 tiles that is 96 + 1 = 97 bytes.
    assertEquals(bands * bw * bh * 8 + (bw * bh + 7) / 8, size)
    // Cell index inside its tile, row by row; band b's values start b * bw * bh doubles in, and
    // mask bits run from the most significant bit, so cell 0 is 0x80.
    val px = col % bw + bw * (row % bh)
    ((0 until bands).map(b => buf.getDouble(offset + (b * bw * bh + px) * 8)),
      (buf.get(offset + bands * bw * bh * 8 + px / 8) & (0x80 >> (px % 8))) != 0)
  }

  @Test
  def writesCellsOfSummarySpec(@TempDir dir: Path): Unit = {
    // Cells of 10 m (0.01 km): (0,0) has 3 points (n null once), (1,2) a line centred in it,
    // (-1,1) one point, (3,0) one point; a feature with no geometry is left out.
    features(
      (new Point(5, 5), Array(1.5, 4, "a")), (new Point(7, 3), Array(2.0, null, "b")), (new Point(0, 9.9), Array(null, 7, "c")),
      (line(5, 15, 25, 35), Array(4.0, 2, "d")), (new Point(-5, 12), Array(8.0, 3, null)),
      (new Point(35, 1), Array(16.0, 5, "e")), (null, Array(100.0, 100, "f"))
    ).createCrf(dir.toString, Distance(0.01, LinearUnit.create(9036)),
      Some(Seq(SummaryStatistic(null, Statistic.RecordCount), SummaryStatistic("v", Statistic.Sum),
        SummaryStatistic("n", Statistic.Max))), packetSize = 2, blockWidth = 2, blockHeight = 2)

    // The extent is the outer edges of the occupied cells: columns -1 to 3 and rows 0 to 2 of 10
    // units give x from -10 to 40 and y from 0 to 30.
    val conf = confJson(dir)
    assertEquals(Seq(-10.0, 0.0, 40.0, 30.0), Seq("xmin", "ymin", "xmax", "ymax").map(k => (conf \ "extent" \ k).extract[Double]))
    // Three bands, one per statistic, with the 2 x 2 tiles and packet size of 2 that were asked
    // for; the wkid is the features' spatial reference.
    assertEquals(Seq(3, 2, 2, 2, 3857), Seq("bandCount", "blockWidth", "blockHeight", "packetSize").map(k => (conf \ k).extract[Int])
      :+ (conf \ "geodataXform" \ "spatialReference" \ "wkid").extract[Int])
    // Two bundles across (5 columns of cells in 4-cell bundles), one down.
    assertEquals(Set("R0000C0000.bundle", "R0000C0002.bundle"),
      dir.resolve("_alllayers/L00").toFile.list().toSet)

    // Origin is cell (-1, 2): column = x + 1, row = 2 - y.
    val expected = Map((1, 2) -> Seq(3.0, 3.5, 7.0), (2, 0) -> Seq(1.0, 4.0, 2.0), (0, 1) -> Seq(1.0, 8.0, 3.0),
      (4, 2) -> Seq(1.0, 16.0, 5.0))
    // Reads every cell of the 5 x 3 grid. An empty cell holds zeros and a clear mask bit. A filled
    // cell holds its statistics with nulls skipped, as in cell (1, 2): count 3, v sum 1.5 + 2.0 =
    // 3.5, n max 7.
    for (col <- 0 until 5; row <- 0 until 3) {
      val (values, present) = cell(dir, col, row, 3, 2, 2, 2)
      assertEquals(expected.getOrElse((col, row), Seq(0.0, 0.0, 0.0)), values, s"cell $col,$row")
      assertEquals(expected.contains((col, row)), present, s"mask $col,$row")
    }

    // One point 3e10 units away, with cells of size 1, needs more cells than createCrf accepts.
    val far = features((new Point(0, 0), Array(1.0, 1, "a")), (new Point(3e10, 0), Array(1.0, 1, "b")))
    val e = fails(classOf[IllegalArgumentException])(far.createCrf(s"$dir/far", Distance(1, None), None))
    assertEquals("Too many cells - size too small", e.getMessage)
    // Features with no geometry give no extent, so there are no cells to write.
    val none = fails(classOf[IllegalArgumentException])(features((null, Array(1.0, 1, "a"))).createCrf(s"$dir/none", Distance(1, None), None))
    assertEquals("No cells - no features with a geometry", none.getMessage)
  }

  @Test
  def fieldNamesGiveCountAndDefaultStatistics(@TempDir dir: Path): Unit = {
    // With cells of size 1, three points fall in cell (0, 0) and one in (1, 0).
    val rdd = features((new Point(0.5, 0.5), Array(1.0, 2, "a")), (new Point(0.2, 0.9), Array(3.0, null, "b")),
      (new Point(0.7, 0.1), Array(3.0, 6, "b")), (new Point(1.5, 0.5), Array(null, 6, "c")))
    // Naming only n asks for the record count plus n's default statistics, which makes five bands.
    rdd.createCrf(dir.toString, Distance(1, None), "n")
    assertEquals(5, (confJson(dir) \ "bandCount").extract[Int])
    // count, SUM_n, MIN_n, MAX_n, MEAN_n of cell (0,0), one of whose n is null; then of cell (1,0).
    assertEquals((Seq(3.0, 8.0, 2.0, 6.0, 4.0), true), cell(dir, 0, 0, 5, 256, 256, 4))
    assertEquals((Seq(1.0, 6.0, 6.0, 6.0, 6.0), true), cell(dir, 1, 0, 5, 256, 256, 4))

    // Defaults are refused for a list that includes the string field s, and a name that is not in
    // the schema raises MissingFieldsException.
    fails(classOf[IllegalArgumentException])(SummaryStatistic.getDefaults(rdd.featureSchema, "v", "s"))
    fails(classOf[MissingFieldsException])(SummaryStatistic.getDefaults(rdd.featureSchema, "x"))
  }

  @Test
  def bundleRules(@TempDir dir: Path): Unit = {
    // 2000 x 1100 cells in bundles of 4 x 4 tiles of 256: 2 x 2 bundles, numbered row by row from the top.
    val parter = BundlePartitioner(2000, 1100, 4, 256, 256, 0, 1000)
    // 2000 columns need 8 tiles of 256 and 1100 rows need 5 tiles; with 4 tiles to a bundle side
    // that is ceil(8/4) = 2 bundles across and ceil(5/4) = 2 down.
    assertEquals(4, parter.numPartitions)
    // A bin's row counts down from 1000 at the top, and a bundle spans 1024 cells. (1023, -23) is
    // row 1023 and still falls in bundle 0. (1500, -24) is row 1024, in the second bundle row and
    // second column, so it falls in bundle 3.
    assertEquals(Seq(0, 1, 0, 3), Seq(GridBin(0, 1000), GridBin(1500, 1000), GridBin(1023, -23), GridBin(1500, -24))
      .map(parter.getPartition))
    // Bundle 3 starts at tile (4, 4), at pixel column 1024 and at bin row 1000 - 1024 = -24.
    assertEquals(Seq(4, 4, 1024, -24), Seq(parter.firstTileColumn(3), parter.firstTileRow(3),
      parter.firstPixelColumn(3), parter.firstPixelRow(3)))
    // A key that is not a GridBin is rejected.
    fails(classOf[Exception])(parter.getPartition((1L, 2L)))

    // 2 x 2 tiles of 4 x 4 cells, 2 bands: 2 * 128 band bytes then a 2-byte mask per tile.
    val org = new BundleOrganizer(2, 2, 4, 4, 8, 10, 20)
    org.setCell(15, 14)
    // Cell (15, 14) lies 5 columns right of 10 and 6 rows down from 20, so it is in tile (1, 1),
    // number 3, at in-tile cell 1 + 4 * 2 = 9. Its band 1 value is (16 + 9) * 8 = 200 bytes into
    // the tile. Tile 3 starts 3 * 258 = 774 bytes in, so band 0 is at 774 + 72 = 846. The mask
    // byte is 256 + 9 / 8 = 257 with bit 0x80 >> 1.
    assertEquals(Seq(3, 200, 846, 257, 1031, 0x40, 258 * 4), Seq(org.whichTile(), org.cellPosInTile(1),
      org.cellPosInBundle(0), org.maskPosInTile(), org.maskPosInBundle(), org.maskBit(), org.totalSize()))
    org.setCell(10, 20)
    assertEquals((0, 0, 0x80), (org.whichTile(), org.cellPosInTile(0), org.maskBit()))
    // A column left of the first column, or a row above the first row, is outside the bundle.
    fails(classOf[IllegalArgumentException])(org.setCell(9, 20))
    fails(classOf[IllegalArgumentException])(org.setCell(10, 21))

    // Bundle names carry the row and column as four hex digits, so column 20 appears as 0014.
    assertEquals("d/R0000C0014.bundle", CacheUtil.getBlockPathName("d", 0, 20))
    val table = new TileTable(4, 8, 2)
    table.create(s"$dir/t.bundle")
    // updateTile refuses tile (4, 10) in a table created with these sizes.
    fails(classOf[IllegalArgumentException])(table.updateTile(4, 10, Array[Byte](1), 1))
    table.close()
  }
}

/**
 * Holds the one local two-thread Spark context that all tests share; JUnit calls start before the
 * first test and stop after the last through the static forwarders that Scala generates for these
 * companion methods.
 */
object CrfWriterTest {
  var sc: SparkContext = _

  @BeforeAll
  def start(): Unit =
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))

  @AfterAll
  def stop(): Unit = sc.stop()
}
