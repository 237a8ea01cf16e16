/*
 * Builds small point feature RDDs with one double field and writes them to netCDF space-time cubes
 * through createSpaceTimeCube. Each file is then reopened to check dimensions, coordinates,
 * counts, summaries, trend variables and global attributes. Arrays come back flattened with time
 * slowest, then rows from the top, then columns, and the expected indexes follow that order.
 * Further tests call the Mann-Kendall calculation and NetcdfCubeSpatialReference directly, and
 * check the inputs that cube creation refuses. One SparkContext serves every test and is stopped
 * after all of them.
 */
package com.esri.arcgis.gae.io.netcdf

import java.nio.file.Path

import com.esri.arcgis.gae.io._
import com.esri.arcgis.gae.op.cube.calc.{FillType, ManKendallTrendCalculation}
import com.esri.arcgis.gae.op.cube.{FieldSummary, TimeStepAlignment}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, WrappedFeatureRDD}
import com.esri.arcgis.gae.{Feature, GAContext, MissingFieldsException}
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.Statistic
import com.esri.arcgis.st.time.{Duration, Instant, TimeUnit}
import com.esri.core.geometry.{Geometry, Point, Polyline, SpatialReference, Unit => LinearUnit}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.{SparkConf, SparkContext, SparkException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import ucar.nc2.NetcdfFile

@TestInstance(Lifecycle.PER_CLASS)
class NetcdfSpaceTimeCubeTest {

  /**
   * Under the per-class lifecycle this runs once for the whole class.
   */
  private val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
  private val ga = new GAContext(sc)
  /**
   * The WGS 84 semi-major axis in meters, used to turn Web Mercator meters into degrees and to
   * size a one-degree cell.
   */
  private val R = 6378137.0

  @TempDir
  var dir: Path = _

  @AfterAll
  def stop(): Unit = sc.stop()

  private def features(sref: SpatialReference, points: Seq[(Geometry, Instant, Any)]) =
    new WrappedFeatureRDD(ga, sc.parallelize(points.map { case (g, t, v) => new Feature(Array(v), g, t) }, 2),
      FeatureMetadata(StructType(Seq(StructField("v", DoubleType))), Some(sref)))

  /**
   * Flattens a variable in the file's index order.
   */
  private def read(nc: NetcdfFile, name: String) = nc.findVariable(name).read().copyTo1DJavaArray()

  private def attr(nc: NetcdfFile, name: String) = {
    val a = nc.findGlobalAttribute(name)
    if (a.isString) a.getStringValue else a.getNumericValue
  }

  @Test
  def writesCubeOfCountsAndSummary(): Unit = {
    def at(day: Int, hour: Int) = Instant(2020, 1, day, hour)
    // x, y, time, v, step: cells of 1 km from (100, 100), 3 columns and 2 rows; daily steps ending on Jan 4 06:00
    val input = Seq((100, 100, at(1, 18), 1.0, 0), (900, 500, at(2, 0), 2.0, 0), (150, 150, at(3, 0), 3.0, 1),
      (1500, 200, at(2, 12), null, 1), (2500, 1500, at(3, 12), 4.0, 2), (100, 1800, at(4, 6), 5.0, 2))
    val path = dir.resolve("cube.nc").toString
    // The extra point without a time adds to no count.
    features(SpatialReference.create(3857), input.map(p => (new Point(p._1, p._2), p._3, p._4)) :+
      ((new Point(500, 500), null, 9.0))).createSpaceTimeCube(path, Distance(1, LinearUnit.create(9036)),
      Duration(1, TimeUnit.DAYS), TimeStepAlignment.EndTime, Seq(NetcdfCubeSummary("v", Statistic.Mean, FillType.Zeros)))

    val expected = new Array[Int](18)
    // The index is step * 6 + row * 3 + column, with rows counted from the top. Example: (2500,
    // 1500) in step 2 is row 1 - 1 = 0 and column 2, giving index 14.
    for ((x, y, _, _, t) <- input) expected(t * 6 + (1 - (y - 100) / 1000) * 3 + (x - 100) / 1000) += 1
    val nc = NetcdfFile.open(path)
    try {
      assertEquals(Seq(3, 2, 3), Seq("time", "y", "x").map(nc.findDimension(_).getLength))
      // Offsets are seconds from first_start_time; with end alignment each step is stamped with
      // its end, one to three days later.
      assertArrayEquals(Array(86400.0, 172800.0, 259200.0), read(nc, "time").asInstanceOf[Array[Double]])
      assertEquals("seconds since 2020-01-01 06:00:00", nc.findVariable("time").findAttribute("units").getStringValue)
      // Cell centres lie half a cell from the extent corner at 100, and y runs downward.
      assertArrayEquals(Array(600.0, 1600.0, 2600.0), read(nc, "x").asInstanceOf[Array[Double]])
      assertArrayEquals(Array(1600.0, 600.0), read(nc, "y").asInstanceOf[Array[Double]])
      // lon and lat hold one value per location, row by row. lon(5) is row 1, column 2 at x 2600,
      // and lat(2) is row 0 at y 1600, turned into degrees by the spherical Mercator inverse.
      val lon = read(nc, "lon").asInstanceOf[Array[Double]]
      val lat = read(nc, "lat").asInstanceOf[Array[Double]]
      assertEquals(math.toDegrees(2600 / R), lon(5), 1e-12)
      assertEquals(math.toDegrees(2 * math.atan(math.exp(1600 / R)) - math.Pi / 2), lat(2), 1e-12)
      assertArrayEquals(expected, read(nc, "COUNT").asInstanceOf[Array[Int]])
      // A location counts as processed if any point falls in it in any step, even one with a null
      // value, as at location 4.
      assertArrayEquals(Array(1, 0, 1, 1, 1, 0), read(nc, "PROCESSING_BINARY_MASK").asInstanceOf[Array[Int]])
      // Location 3 holds counts 2, 1, 0: S = -3, the variance is 3 * 2 * 11 / 18 = 3.667, and z =
      // (S + 1) / sqrt(3.667) = -1.0445.
      assertEquals(-1.0445, read(nc, "COUNT_TREND_ZSCORE").asInstanceOf[Array[Double]](3), 1e-4)

      // the mean of v: location (1, 0) holds only a null, so it is masked out and left empty
      val m = -9999.0
      // Processed locations with no point in a step get 0 from FillType.Zeros, and masked
      // locations get -9999. Location 3 holds the mean of 1 and 2 in step 0, which is 1.5.
      assertArrayEquals(Array(0, m, 0, 1.5, m, m, 0, m, 0, 3, m, m, 5, m, 4, 0, m, m),
        read(nc, "MEAN_V_ZEROS").asInstanceOf[Array[Double]], 1e-12)
      assertArrayEquals(Array(1, 0, 1, 1, 0, 0), read(nc, "MEAN_V_ZEROS_MASK").asInstanceOf[Array[Int]])
      // Flags the zero-filled cells, which are exactly the zeros of the mean.
      assertArrayEquals(Array(1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0),
        read(nc, "MEAN_V_ZEROS_ESTIMATED").asInstanceOf[Array[Int]])
      assertEquals("MEAN_V_ZEROS_MASK", nc.findVariable("MEAN_V_ZEROS").findAttribute("mask").getStringValue)
      // Location 0 holds 0, 0, 5, so S = 2. The tie of two zeros lowers the variance from 66/18 to
      // 48/18, and z = (2 - 1) / sqrt(2.667) = 0.6124.
      assertEquals(0.6124, read(nc, "MEAN_V_ZEROS_TREND_ZSCORE").asInstanceOf[Array[Double]](0), 1e-4)
      // Bin 0 marks no significant trend, and masked locations hold -9999.
      assertArrayEquals(Array(0, -9999, 0, 0, -9999, -9999), read(nc, "MEAN_V_ZEROS_TREND_BIN").asInstanceOf[Array[Int]])
      assertEquals(m, read(nc, "MEAN_V_ZEROS_TREND_PVALUE").asInstanceOf[Array[Double]](4))

      // The cell size is stored in meters beside the size the user gave, and end alignment leaves
      // reference_time empty.
      assertEquals(Seq[Any]("End", "", 1000.0, "METER", 1.0, "KILOMETER", "1 DAY"),
        Seq("alignment", "reference_time", "cell_size", "cell_unit", "user_cell_size", "user_cell_unit", "time_step_label")
          .map(attr(nc, _)))
      // The first step starts at 06:00 but the data begins at 18:00, so half of the step is empty
      // and start_bias is 50; the last point falls on the last end, so end_bias is 0.
      assertEquals(Seq[Any]("2020-01-01 06:00:00", "2020-01-02 06:00:00", "2020-01-03 06:00:00", "2020-01-04 06:00:00", 50.0, 0.0),
        Seq("first_start_time", "first_end_time", "last_start_time", "last_end_time", "start_bias", "end_bias").map(attr(nc, _)))
    } finally nc.close()
  }

  @Test
  def alignsCalendarStepsToReferenceTime(): Unit = {
    val path = dir.resolve("geo.nc").toString
    // 1 degree cells; monthly steps from Jan 15: Jan, Feb (29 days) and Mar
    features(SpatialReference.create(4326), Seq((new Point(10.2, 20.3), Instant(2020, 1, 20), 1.0),
      (new Point(11.5, 20.9), Instant(2020, 2, 20), 2.0), (new Point(10.7, 21.4), Instant(2020, 4, 1), 3.0)))
      .createSpaceTimeCube(path, Distance(R * math.Pi / 180 / 1000, LinearUnit.create(9036)), Duration(1, TimeUnit.MONTHS),
        TimeStepAlignment.ReferenceTime(Instant(2020, 1, 15)))
    val nc = NetcdfFile.open(path)
    try {
      // Steps start on Jan 15, Feb 15 and Mar 15, which are 0, 31 and 60 days after the reference
      // time, since this February has 29 days.
      assertArrayEquals(Array(0.0, 31 * 86400.0, 60 * 86400.0), read(nc, "time").asInstanceOf[Array[Double]])
      // A cell of R * pi / 180 meters is one degree. Centres sit half a degree from the extent
      // corner at (10.2, 20.3), with rows from the top.
      assertArrayEquals(Array(10.7, 11.7, 10.7, 11.7), read(nc, "lon").asInstanceOf[Array[Double]], 1e-9)
      assertArrayEquals(Array(21.8, 21.8, 20.8, 20.8), read(nc, "lat").asInstanceOf[Array[Double]], 1e-9)
      // Jan 20 falls in row 1, column 0 of step 0 (index 2), Feb 20 in row 1, column 1 of step 1
      // (index 7), and Apr 1 in row 0, column 0 of step 2 (index 8).
      assertArrayEquals(Array(0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0), read(nc, "COUNT").asInstanceOf[Array[Int]])
      assertEquals(Seq[Any]("Start", "2020-01-15 00:00:00", "2020-03-15 00:00:00", "2020-04-15 00:00:00"),
        Seq("alignment", "reference_time", "last_start_time", "last_end_time").map(attr(nc, _)))
      // The first step covers Jan 15 to Feb 15, 31 days, of which the data spans the last 26, from
      // Jan 20. The last step runs Mar 15 to Apr 15, and the data reaches Apr 1, 17 days in.
      assertEquals((1 - 26 / 31.0) * 100, attr(nc, "start_bias").asInstanceOf[Number].doubleValue, 1e-9)
      assertEquals((1 - 17 / 31.0) * 100, attr(nc, "end_bias").asInstanceOf[Number].doubleValue, 1e-9)
    } finally nc.close()
  }

  @Test
  def everyGeographicCellCentre(): Unit = {
    val path = dir.resolve("centres.nc").toString
    // 41 km cells: a size whose centres a floating-point range counts one short in x and in y
    features(SpatialReference.create(4326), Seq((new Point(10.1, 45.1), Instant(2020, 1, 1), 1.0),
      (new Point(11.9, 46.0), Instant(2020, 1, 2), 2.0)))
      .createSpaceTimeCube(path, Distance(41, LinearUnit.create(9036)), Duration(1, TimeUnit.DAYS), TimeStepAlignment.EndTime)
    val nc = NetcdfFile.open(path)
    try {
      val cell = attr(nc, "cell_size").asInstanceOf[Number].doubleValue
      val Seq(x, y, lon, lat) = Seq("x", "y", "lon", "lat").map(read(nc, _).asInstanceOf[Array[Double]])
      assertEquals((5, 3), (x.length, y.length))
      // Centres step exactly by the cell size from the first one, with x rising and y falling.
      assertArrayEquals(Array.tabulate(5)(x(0) + _ * cell), x, 1e-9)
      assertArrayEquals(Array.tabulate(3)(y(0) - _ * cell), y, 1e-9)
      // For a geographic cube, lon repeats x along each row and lat repeats y across each row.
      assertArrayEquals(Array.tabulate(15)(i => x(i % 5)), lon, 1e-9)
      assertArrayEquals(Array.tabulate(15)(i => y(i / 5)), lat, 1e-9)
    } finally nc.close()
  }

  @Test
  def trendOfRisingFallingAndFlatSeries(): Unit = {
    // five locations over five steps, step-major; the last is masked out
    val series = Seq(Seq(1, 2, 3, 4, 5), Seq(5, 4, 3, 1, 2), Seq(1, 2, 2, 3, 3), Seq(4, 4, 4, 4, 4), Seq(1, 2, 3, 4, 5))
    // The value index is step * 5 + location, so i % 5 picks the series and i / 5 the step.
    val values = Array.tabulate[Any](25)(i => series(i % 5)(i / 5).toLong)
    val mk = ManKendallTrendCalculation(FieldSummary("v", Statistic.Sum), Some(FieldSummary(null, Statistic.RecordCount)))
    // The second input is the per-location mask, and the result holds z-scores, p-values and bins
    // for each location.
    val Seq(z, p, bin) = mk.calculate(5, Seq(values, Array[Any](true, true, true, true, false)))
    // Location 0 rises strictly: S = 10, the variance is 5 * 4 * 15 / 18 = 16.667, and z = 9 /
    // 4.082 = 2.2045. The flat location gives z 0 and p 1.
    assertArrayEquals(Array(2.2045408, -1.7146428, 1.8278154, 0.0), z.take(4).map(_.asInstanceOf[Double]), 1e-6)
    assertArrayEquals(Array(0.0274863, 0.0864107, 0.0675773, 1.0), p.take(4).map(_.asInstanceOf[Double]), 1e-6)
    // Bins carry the sign of the trend. P-values 0.0864 and 0.0676 give magnitude 1 and 0.0275
    // gives 2, while the masked location gets null.
    assertEquals(Seq(2L, -1L, 1L, 0L, null), bin.toSeq)
    assertEquals(null, z(4))
    // A strictly monotone run of ten values reaches magnitude 3.
    assertEquals(3L, ManKendallTrendCalculation.trend((1 to 10).map(_.toDouble))._3)
    assertEquals(-3L, ManKendallTrendCalculation.trend((1 to 10).map(-_.toDouble))._3)
  }

  @Test
  def gridMappingOfGeographicAndWebMercator(): Unit = {
    val geographic = NetcdfCubeSpatialReference(SpatialReference.create(4326))
    // A geographic system gets no grid mapping name and no central meridian, only ellipsoid
    // values.
    assertEquals("", geographic.name)
    assertEquals(Seq(Some(298.257223563), Some(6378137.0), Some(0.0), None),
      Seq(geographic.inverseFlattening, geographic.semiMajorAxis, geographic.longitudeOfPrimeMeridian, geographic.centralMeridian))
    // The semi-minor axis is a(1 - 1/f) for the WGS 84 ellipsoid.
    assertEquals(6356752.314, geographic.semiMinorAxis.get, 1e-3)
    assertEquals(Set("grid_mapping_name", "esri_pe_string"), geographic.attributes.keySet)
    val mercator = NetcdfCubeSpatialReference(SpatialReference.create(3857))
    assertEquals("mercator_auxiliary_sphere", mercator.name)
    assertEquals(Seq(Some(0.0), Some(0.0), Some(0.0), Some(0.0), Some(298.257223563)), Seq(mercator.falseEasting,
      mercator.falseNorthing, mercator.centralMeridian, mercator.standardParallel1, mercator.inverseFlattening))
    assertEquals(SpatialReference.create(3857).getText, mercator.attributes("esri_pe_string"))
    // Wraps a projected WKT system with the given projection and parameters, and returns the
    // attributes it maps to.
    def projected(projection: String, params: (String, Double)*) = NetcdfCubeSpatialReference(SpatialReference.create(
      s"""PROJCS["p",GEOGCS["WGS 84",DATUM["D",SPHEROID["S",6378137.0,298.257223563]],PRIMEM["Greenwich",0.0]],""" +
        s"""PROJECTION["$projection"],${params.map { case (n, v) => s"""PARAMETER["$n",$v]""" }.mkString(",")}]""")).attributes
    val albers = projected("Albers", "Central_Meridian" -> -96, "Standard_Parallel_1" -> 29.5, "Standard_Parallel_2" -> 45.5,
      "Latitude_Of_Origin" -> 23)
    // The two standard parallels go into one array attribute.
    assertArrayEquals(Array(29.5, 45.5), albers("standard_parallel").asInstanceOf[Array[Double]])
    assertEquals(Seq(-96.0, 23.0), Seq("longitude_of_central_meridian", "latitude_of_projection_origin").map(albers))
    val origin = Seq("longitude_of_projection_origin", "latitude_of_projection_origin")
    assertEquals(Seq(10.0, 52.0), origin.map(projected("Lambert_Azimuthal_Equal_Area", "Central_Meridian" -> 10,
      "Latitude_Of_Origin" -> 52)))
    // Orthographic's centre parameters map to the same origin attributes that Lambert takes from
    // Central_Meridian and Latitude_Of_Origin.
    assertEquals(Seq(-75.0, 40.0), origin.map(projected("Orthographic", "Longitude_Of_Center" -> -75, "Latitude_Of_Center" -> 40)))
  }

  @Test
  def rejectsCubesItCannotMake(): Unit = {
    val meter = LinearUnit.create(9001)
    val day = Duration(1, TimeUnit.DAYS)
    val sref = SpatialReference.create(3857)
    def cube(points: (Geometry, Instant, Any)*)(summaries: NetcdfCubeSummary*): Unit =
      features(sref, points).createSpaceTimeCube(dir.resolve("bad.nc").toString, Distance(1, meter), day, cubeSummaries = summaries)
    // 50000 x 50000 cells of 1 m
    assertThrows(classOf[NetcdfSpaceTimeCubeWriter.TooManyBinsException], () =>
      cube((new Point(0, 0), Instant(0L), 1.0), (new Point(50000, 50000), Instant(0L), 1.0))())
    // A polyline fails inside a Spark task, so its message arrives wrapped in a SparkException.
    val line = new Polyline()
    line.startPath(0, 0)
    line.lineTo(1, 1)
    val e = assertThrows(classOf[SparkException], () => cube((line, Instant(0L), 1.0))())
    assertTrue(e.getMessage.contains("takes points"))
    // A lone point without a time is refused, unlike the extra untimed point in the first test,
    // which sat among timed points.
    assertThrows(classOf[IllegalArgumentException], () => cube((new Point(0, 0), null, 1.0))())
    // The summary names a field that is not in the schema.
    assertThrows(classOf[MissingFieldsException], () =>
      cube((new Point(0, 0), Instant(0L), 1.0))(NetcdfCubeSummary("w", Statistic.Mean, FillType.Zeros)))
  }
}
