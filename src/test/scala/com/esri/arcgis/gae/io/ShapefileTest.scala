/*
 * Writes features to shapefiles with saveAsShapefile, in both fast and normal mode, and reads them
 * back with GAContext.shapefile to check schema, spatial reference, geometry type, counts and
 * values. The PER_CLASS lifecycle lets instance methods create one Spark context and GAContext for
 * all tests. Other tests read a folder of shapefiles split into record ranges, and reject empty
 * folders and files whose schemas differ. The rest patch bytes of the written .dbf to check field
 * types, text widths, memo fields and charsets.
 */
package com.esri.arcgis.gae.io

import java.io.{ByteArrayInputStream, DataInputStream, IOException}
import java.nio.charset.{Charset, UnsupportedCharsetException}
import java.nio.file.{Files, Path}
import java.sql.Timestamp

import com.esri.arcgis.gae.io.file.ShapefileRDD
import com.esri.arcgis.gae.io.shp.ShpFileHeader
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD, WrappedFeatureRDD}
import com.esri.arcgis.gae.{Feature, GAContext}
import com.esri.arcgis.st.time.{Instant, Interval, Time, TimeType}
import com.esri.core.geometry.{Geometry, MultiPath, MultiPoint, Point, Polygon, Polyline, SpatialReference}
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext, SparkException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShapefileTest {
  private var sc: SparkContext = _
  private var ga: GAContext = _

  @BeforeAll
  def start(): Unit = {
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
    ga = new GAContext(sc)
  }

  @AfterAll
  def stop(): Unit = sc.stop()

  /**
   * One field of each supported type. The rows hold each integer type's extremes, a long just past
   * 2^53, non-ASCII text and a row of all nulls.
   */
  private val schema = StructType(Seq("B" -> ByteType, "S" -> ShortType, "I" -> IntegerType, "L" -> LongType,
    "F" -> FloatType, "D" -> DoubleType, "NAME" -> StringType, "OK" -> BooleanType, "DAY" -> TimestampType)
    .map { case (name, t) => StructField(name, t) })
  private val day = new Timestamp(Instant(2020, 5, 17).milliseconds)
  /**
   * Row 1 is all nulls, and the first test also gives it no time.
   */
  private val rows = Seq[Array[Any]](
    Array(-128.toByte, -32768.toShort, Int.MinValue, 9007199254740993L, 2.5f, -1234.125, "Zürich", true, day),
    Array(null, null, null, null, null, null, null, null, null),
    Array(127.toByte, 32767.toShort, Int.MaxValue, Long.MinValue, -0.375f, 1.5e300, "Springfield", false, day))

  /**
   * NaN marks z or m as absent, so only the coordinates given are set on the point.
   */
  private def p(x: Double, y: Double, z: Double = Double.NaN, m: Double = Double.NaN): Point = {
    val point = new Point(x, y)
    if (!z.isNaN) point.setZ(z)
    if (!m.isNaN) point.setM(m)
    point
  }

  /**
   * Each point sequence starts a new path or ring on g, in order, and g is returned for chaining.
   */
  private def paths[T <: MultiPath](g: T, rings: Seq[Point]*): T = {
    rings.foreach { ring => g.startPath(ring.head); ring.tail.foreach(g.lineTo) }
    g
  }

  /**
   * Writes in two partitions; fast picks the saveAsShapefile mode, which changes the time columns
   * written, as checked below.
   */
  private def save(file: Path, features: Seq[Feature], metadata: FeatureMetadata, fast: Boolean): Unit =
    new WrappedFeatureRDD(ga, sc.parallelize(features, 2), metadata).saveAsShapefile(file.toString, fast)

  /** The job fails with a SparkException that has a cause of the given class somewhere in its chain. */
  private def assertCause(cause: Class[_ <: Throwable], job: () => Any): Unit = {
    val e = assertThrows(classOf[SparkException], () => { job(); () })
    assertTrue(Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).exists(cause.isInstance), e.toString)
  }

  @Test
  def writesAndReadsBackEveryGeometryKind(@TempDir dir: Path): Unit = {
    val wgs84 = Option(SpatialReference.create(4326))
    val mercator = Option(SpatialReference.create(3857))
    val utm = Option(SpatialReference.create("PROJCS[\"WGS 84 / UTM 33N\",GEOGCS[\"WGS 84\"],AUTHORITY[\"EPSG\",\"32633\"]]"))
    val t = Instant(2021, 1, 2, 3, 4, 5, 6)
    val span = Interval(t, Instant(2021, 2, 3))
    // Each case gives a file name, a builder for the i-th geometry, a spatial reference and a kind
    // of time. Together they cover points with z, m or both, multipoints, polylines, and polygons
    // with and without holes, each with and without a reference and a time.
    val cases = Seq[(String, Int => Geometry, Option[SpatialReference], Option[Time])](
      ("points", i => p(i, -i), wgs84, Some(t)),
      ("pointz", i => p(i, 2, z = -i), None, Some(span)),
      ("pointm", i => p(i, 2, m = i * 10), mercator, None),
      ("pointzm", i => p(i, 2, i, i + 0.5), utm, Some(t)),
      ("multiz", i => { val g = new MultiPoint; (0 to i).foreach(k => g.add(p(k, i, k * 2))); g }, wgs84, Some(span)),
      ("linesm", i => paths(new Polyline, Seq(p(0, 0, m = 1), p(i, 1, m = 2)), Seq(p(5, 5, m = i), p(6, 6, m = 4), p(7, 5, m = 5))), mercator, None),
      ("polyzm", i => paths(new Polygon, Seq(p(0, 0, 1, 2), p(0, 9, 3, 4), p(9, 9, i, 5), p(9, 0, 7, 8)), Seq(p(2, 2, 0, 0), p(3, 2, 0, 1), p(3, 3, 1, 0))), wgs84, Some(t)),
      ("poly", i => paths(new Polygon, Seq(p(0, 0), p(0, i + 1), p(i + 1, 0))), None, None))
    // Each case is written twice, once per mode, to its own file.
    for ((name, geometry, sref, time) <- cases; fast <- Seq(false, true)) {
      val timeType = time.map { case _: Instant => TimeType.Instant case _ => TimeType.Interval }
      // Row 1 gets no time, so its time columns come back as empty text.
      val features = rows.indices.map(i => new Feature(rows(i), geometry(i), if (i != 1) time.orNull else null))
      val file = dir.resolve(s"$name-$fast.shp")
      // The geometry type is taken from the first feature.
      save(file, features, FeatureMetadata(schema, sref, Some(features.head.geometry.getType), timeType), fast)

      val read = ga.shapefile(file.toString)
      // Time comes back as text columns; integer fields come back one type wider (see DBaseDataType).
      val timeColumns = (fast, time) match {
        case (_, None) => Nil
        case (false, Some(_: Instant)) => Seq("DATE")
        case _ => Seq("START_DATE", "END_DATE")
      }
      val types = Seq(ShortType, IntegerType, LongType, LongType, FloatType, DoubleType, StringType, BooleanType,
        TimestampType) ++ timeColumns.map(_ => StringType)
      val names = schema.fieldNames ++ timeColumns
      assertEquals(StructType(names.zip(types).map { case (n, dt) => StructField(n, dt) }), read.metadata.schema, name)
      assertEquals(sref, read.metadata.sref)
      assertEquals(Some(features.head.geometry.getType), read.metadata.geometryType)
      // The count of three is available from fastCount.
      assertEquals(Some(3L), read.fastCount)
      val back = read.collect()
      assertEquals(features.map(_.geometry), back.map(_.geometry).toSeq, name)
      // Expected values widen byte, short and int by one type, turn a null NAME into empty text,
      // keep the other nulls, and append the formatted time text.
      val expected = features.map { f =>
        val texts = if (timeColumns.isEmpty) Nil
          else if (f.time == null) timeColumns.map(_ => "")
          else if (timeColumns.size == 1) Seq(f.time.start.format) else Seq(f.time.start.format, f.time.end.format)
        f.attributes.toSeq.map {
          case b: Byte => b.toShort
          case s: Short => s.toInt
          case i: Int => i.toLong
          case null => null
          case v => v
        }.updated(6, Option(f(6)).getOrElse("")) ++ texts
      }
      assertEquals(expected, back.map(_.attributes.toSeq).toSeq, s"$name fast=$fast")
      // The classes must match as well, so for example a widened byte must come back as a Short.
      assertEquals(expected.head.map(_.getClass), back.head.attributes.toSeq.map(_.getClass))
      // Time is not restored into Feature.time on reading; it appears only in the text columns.
      assertTrue(back.forall(_.time == null))
    }
  }

  @Test
  def readsAFolderAsOneRddInRecordRanges(@TempDir dir: Path): Unit = {
    val metadata = FeatureMetadata(StructType(Seq(StructField("NAME", StringType))), Option(SpatialReference.create(4326)),
      Some(Geometry.Type.Polyline))
    def lines(prefix: String, n: Int) = (1 to n).map { i =>
      new Feature(Array[Any](prefix * i), paths(new Polyline, (0 to i).map(k => p(k, i))), null)
    }
    // The folder holds a nested shapefile and a text file; reading the folder picks up both
    // shapefiles and ignores the text file.
    Files.createDirectories(dir.resolve("set/sub"))
    Files.write(dir.resolve("set/notes.txt"), "not a shapefile".getBytes)
    val a = lines("a", 5)
    val b = lines("b", 3)
    save(dir.resolve("set/a.shp"), a, metadata, fast = false)
    save(dir.resolve("set/sub/b.shp"), b, metadata, fast = true)
    def content(rdd: FeatureRDD) = rdd.collect().map(f => (f(0), f.geometry)).toSet

    val all = (a ++ b).map(f => (f(0), f.geometry)).toSet
    val folder = ga.shapefile(dir.resolve("set").toString)
    assertEquals(Some(8L), folder.fastCount)
    assertEquals(all, content(folder))
    assertEquals(metadata.sref, folder.metadata.sref)
    // Several ranges per file: every record once, each range found through the SHX offsets.
    val ranged = new ShapefileRDD(ga, sc.hadoopConfiguration, dir.resolve("set").toString, maxRecordsPerPartition = 2)
    assertEquals(5, ranged.partitions.length)
    assertEquals(8L, ranged.count())
    assertEquals(all, content(ranged))
    assertEquals(a.map(f => (f(0), f.geometry)).toSet, content(ga.shapefile(dir.resolve("set/a.shp").toString)))
  }

  @Test
  def failsOnNoShapefileOrDifferentSchema(@TempDir dir: Path): Unit = {
    Files.createDirectories(dir.resolve("empty"))
    // A lone .dbf with no .shp does not count as a shapefile.
    Files.write(dir.resolve("empty/a.dbf"), Array[Byte](3))
    assertEquals("Dataset contains no shapefiles",
      assertThrows(classOf[IOException], () => ga.shapefile(dir.resolve("empty").toString)).getMessage)
    // A folder that does not exist fails as soon as it is opened.
    assertThrows(classOf[IOException], () => ga.shapefile(dir.resolve("missing").toString))

    val point = p(1, 2)
    Files.createDirectories(dir.resolve("mixed"))
    save(dir.resolve("mixed/a.shp"), Seq(new Feature(Array[Any]("x"), point, null)),
      FeatureMetadata(StructType(Seq(StructField("NAME", StringType)))), fast = true)
    save(dir.resolve("mixed/b.shp"), Seq(new Feature(Array[Any](1.5), point, null)),
      FeatureMetadata(StructType(Seq(StructField("NAME", DoubleType)))), fast = true)
    // Files whose NAME types differ open and are counted; the mismatch fails only the job that
    // reads their records.
    val mixed = ga.shapefile(dir.resolve("mixed").toString)
    assertEquals(Some(2L), mixed.fastCount)
    val e = assertThrows(classOf[SparkException], () => mixed.collect())
    assertTrue(e.getMessage.contains("metadata does match"), e.getMessage)
  }

  @Test
  def textWidthsInBytesAndWideDecimalsAsDouble(@TempDir dir: Path): Unit = {
    val file = dir.resolve("widths.shp")
    val long = "x" * 300
    // C is written as text 12 wide, then made an N field with 3 decimals, as another tool writes it
    save(file, Seq(Array[Any]("Zürich", long, "      19.418"), Array[Any]("Malmö", "x" + "Ä" * 299, "       65.25"))
      .map(new Feature(_, p(0, 0), null)), FeatureMetadata(StructType(Seq("A", "B", "C").map(StructField(_, StringType)))),
      fast = false)
    val dbf = dir.resolve("widths.dbf")
    val bytes = Files.readAllBytes(dbf)
    // Field descriptors are 32 bytes each after the 32-byte header, so 32 * 3 starts the third
    // field, C. Byte 11 of a descriptor is its type and byte 17 its decimal count.
    bytes(32 * 3 + 11) = 'N'
    bytes(32 * 3 + 17) = 3
    Files.write(dbf, bytes)
    val read = ga.shapefile(file.toString)
    // An N field with decimals reads as DoubleType, and the padded text parses as 19.418.
    assertEquals(DoubleType, read.metadata.schema("C").dataType)
    // Width is counted in UTF-8 bytes. 300 x's are cut to 254, while x followed by 126 Ä's is 1 +
    // 252 = 253 bytes, because one more two-byte Ä would pass 254.
    assertEquals(Seq(Seq("Zürich", long.take(254), 19.418), Seq("Malmö", "x" + "Ä" * 126, 65.25)),
      read.collect().map(_.attributes.toSeq).toSeq)
  }

  @Test
  def numberLayoutsMemoFieldsAndShortReads(@TempDir dir: Path): Unit = {
    val file = dir.resolve("numbers.shp")
    // A Double in a FloatType field, the last of the record, is written in the 13-character float layout.
    save(file, Seq(new Feature(Array[Any]("next", 1234.5678901234), p(0, 0), null)),
      FeatureMetadata(StructType(Seq(StructField("T", StringType), StructField("F", FloatType)))), fast = true)
    // The double written to a float field is read back as the float 1234.5679f.
    assertEquals(Seq("next", 1234.5679f), ga.shapefile(file.toString).collect().head.attributes.toSeq)

    // A stream that hands over at most 7 bytes a read still gives the whole 100-byte header.
    val header = Files.readAllBytes(file).take(100)
    // Each read call returns at most 7 bytes, so ShpFileHeader has to keep reading until all 100
    // header bytes have arrived.
    val chunky = new ByteArrayInputStream(header) {
      override def read(b: Array[Byte], off: Int, len: Int): Int = super.read(b, off, math.min(len, 7))
    }
    assertArrayEquals(header, ShpFileHeader.read(new DataInputStream(chunky)).getBytes)

    // A memo field (type M) is not read as a value.
    val dbf = dir.resolve("numbers.dbf")
    val bytes = Files.readAllBytes(dbf)
    // Byte 11 of the first field descriptor, T's, is its type; setting it to M makes T a memo
    // field, which reading refuses.
    bytes(32 + 11) = 'M'
    Files.write(dbf, bytes)
    assertCause(classOf[UnsupportedOperationException], () => ga.shapefile(file.toString).collect())
  }

  @Test
  def choosesTheCharset(@TempDir dir: Path): Unit = {
    val file = dir.resolve("names.shp")
    val names = Seq("Zürich", "Malmö", "Springfield")
    save(file, names.map(n => new Feature(Array[Any](n), p(0, 0), null)),
      FeatureMetadata(StructType(Seq(StructField("NAME", StringType)))), fast = false)
    val dbf = dir.resolve("names.dbf")
    // Byte 29 of the dBase header is the language driver ID; each call rewrites it and reads the
    // NAME values again.
    def readWith(languageDriver: Int): Seq[Any] = {
      val bytes = Files.readAllBytes(dbf)
      bytes(29) = languageDriver.toByte
      Files.write(dbf, bytes)
      ga.shapefile(file.toString).collect().map(_(0)).toSeq
    }
    // What each name's UTF-8 bytes turn into when decoded in the given charset.
    def decoded(charset: String) = names.map(n => new String(n.getBytes("UTF-8"), Charset.forName(charset)))

    // IDs 0 and 0x7F read as UTF-8, while 0x57, 0xC9 and 0x02 pick windows-1252, windows-1251 and
    // IBM850.
    assertEquals(names, readWith(0))
    assertEquals(decoded("windows-1252"), readWith(0x57))
    assertEquals(decoded("windows-1251"), readWith(0xC9))
    assertEquals(decoded("IBM850"), readWith(0x02))
    assertEquals(names, readWith(0x7F))

    // A .cpg file beside the shapefile is read for its charset, and a charset name Java does not
    // know fails the read job.
    Files.write(dir.resolve("names.cpg"), "no such page\n".getBytes)
    assertCause(classOf[UnsupportedCharsetException], () => ga.shapefile(file.toString).collect())
  }
}
