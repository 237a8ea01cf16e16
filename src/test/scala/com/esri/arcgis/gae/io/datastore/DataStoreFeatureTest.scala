/*
 * Round-trips features through PostgreSQL tables with a geometry column, using
 * DataStoreFeatureWriter to write and DataStoreFeatureRDD to read. The tests check that
 * attributes, geometry and time survive, that partitions split object ids into ranges, and that
 * field, where-clause and extent filters are applied by the query. start creates three tables with
 * a per-run suffix and one shared SparkContext, and stop drops the tables. Each test writes only
 * to its own table, so their order does not matter. The last test checks the guard on SQL
 * fragments that the reader places into its queries.
 */
package com.esri.arcgis.gae.io.datastore

import java.sql.{DriverManager, Timestamp}

import com.esri.arcgis.gae.{Feature, GAContext}
import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, WhereClause}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import com.esri.core.geometry.{Envelope, Geometry, Point, Polygon, SpatialReference}
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/** Needs the database of stubs/postgres/setup.sh, or the one that GAE_TEST_JDBC_URL/_USER/_PASSWORD name. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DataStoreFeatureTest {

  /**
   * A system property wins over an environment variable of the same name, and the default applies
   * only when neither is set.
   */
  private def setting(name: String, default: String) = sys.props.get(name).orElse(sys.env.get(name)).getOrElse(default)

  private val connInfo = DataStoreConnInfo("org.postgresql.Driver",
    setting("GAE_TEST_JDBC_URL", "jdbc:postgresql://localhost:5432/gaetest"),
    setting("GAE_TEST_JDBC_USER", "gaetest"), setting("GAE_TEST_JDBC_PASSWORD", "gaetest"))
  /**
   * The nanosecond suffix gives each run its own table names, so tables left over from an earlier
   * or parallel run do not collide with CREATE TABLE.
   */
  private val suffix = "_" + System.nanoTime
  private val points = "gae_points" + suffix
  private val polygons = "gae_polygons" + suffix
  private val dates = "gae_dates" + suffix
  private val wgs84 = SpatialReference.create(4326)
  /**
   * Column names for object id, shape, start time and end time, matching the tables made in start;
   * the polygon table has no t_end.
   */
  private val columns = SpecialColumnInfo("objectid", "shape", "t_start", "t_end")
  /**
   * The field order matches both pointRow and the points table, and rows are compared by position.
   */
  private val pointMeta = FeatureMetadata(StructType(Seq(StructField("name", StringType), StructField("num", IntegerType),
    StructField("small", ShortType), StructField("big", LongType), StructField("dbl", DoubleType),
    StructField("flt", FloatType), StructField("ts", TimestampType), StructField("dt", DateType))),
    Some(wgs84), Some(Geometry.Type.Point), Some(TimeType.Interval))
  private val polygonMeta = FeatureMetadata(StructType(Seq(StructField("name", StringType))), Some(wgs84),
    Some(Geometry.Type.Polygon), Some(TimeType.Instant))
  /**
   * Assigned in start and stopped in stop; the per-class lifecycle lets those be instance methods
   * that share this field.
   */
  private var sc: SparkContext = _

  private def time(d: Int) = Instant(2021, 3, d, 12)
  /**
   * Row i gets the i-th letter as its name, except row 3, which repeats row 2's "b", so one name
   * finds two rows in the where-clause test. The extra 123 ms on the timestamp checks that
   * milliseconds are kept. Example: i = 2 gives "b", 2, 2, 20000000000L, 2.25 and 2.5f.
   */
  private def pointRow(i: Int) = Array[Any](if (i == 3) "b" else ('a' + i - 1).toChar.toString, i, i.toShort,
    i * 10000000000L, i + 0.25, i + 0.5f, new Timestamp(time(i).milliseconds + 123), new java.sql.Date(Instant(2020, 1, i).milliseconds))
  private val pointFeatures = (1 to 5).map { i =>
    // The fourth feature has null attributes, geometry and time, to check that nulls round-trip in
    // every column.
    if (i == 4) Feature(Array.fill[Any](8)(null), null, null)
    else Feature(pointRow(i), new Point(i, i), Interval(time(i), time(i + 1)))
  }

  /**
   * The first vertex starts the path and the rest follow with lineTo, so the first point is not
   * repeated at the end.
   */
  private def ring(coords: (Double, Double)*) = {
    val polygon = new Polygon()
    polygon.startPath(coords.head._1, coords.head._2)
    coords.tail.foreach { case (x, y) => polygon.lineTo(x, y) }
    polygon
  }

  /**
   * Opens a fresh connection for each statement and closes it in finally, so this DDL is
   * independent of the writer and reader connections.
   */
  private def sql(statement: String): Unit = {
    val conn = DriverManager.getConnection(connInfo.url, connInfo.user, connInfo.password)
    try conn.createStatement().execute(statement) finally conn.close()
  }

  /**
   * Feature i becomes object id i + 1, so ids run upward from 1. commit must come before close,
   * and a failure before commit still closes the writer without committing.
   */
  private def write(table: String, meta: FeatureMetadata, features: Seq[Feature]): Unit = {
    val writer = new DataStoreFeatureWriter(table, meta, connInfo)
    try {
      features.zipWithIndex.foreach { case (f, i) => writer.writeFeature(f, i + 1) }
      writer.commit()
    } finally writer.close()
  }

  private def read(table: String, meta: FeatureMetadata, filter: QueryFilter = QueryFilter(), parts: Int = 3) =
    DataStoreFeatureRDD(new GAContext(sc), table, filter, columns, meta, connInfo, numParts = Some(parts))

  /**
   * Arrays compare by reference, so attributes become Seqs, and a Set ignores the order in which
   * partitions return rows.
   */
  private def rows(features: Seq[Feature]) = features.map(f => (f.attributes.toSeq, f.geometry, f.time)).toSet

  @BeforeAll
  def start(): Unit = {
    sql(s"CREATE TABLE $points (objectid integer, name varchar(20), num integer, small smallint, big bigint, " +
      "dbl double precision, flt real, ts timestamp, dt date, t_start timestamp, t_end timestamp, shape geometry(Geometry, 4326))")
    sql(s"CREATE TABLE $polygons (objectid integer, name varchar(20), t_start timestamp, shape geometry(Geometry, 4326))")
    sql(s"CREATE TABLE $dates (objectid integer, d date)")
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stop(): Unit = try {
    if (sc != null) sc.stop()
  } finally {
    sql(s"DROP TABLE IF EXISTS $points, $polygons, $dates")
  }

  @Test
  def writesAndReadsPoints(): Unit = {
    write(points, pointMeta, pointFeatures)
    val all = read(points, pointMeta)
    assertEquals(Some(5L), all.fastCount)
    // oids 1 to 5 in ranges from the lowest: [1, 3), [3, 5), [5, ...)
    assertEquals(Seq(2, 2, 1), all.glom().collect().map(_.length).toSeq)
    assertEquals(rows(pointFeatures), rows(all.collect()))

    // The schema follows the filter's field order, not the table's, and the null feature yields a
    // row of two nulls.
    val some = read(points, pointMeta, QueryFilter(FieldFilter(Seq("num", "name"))))
    assertEquals(Seq("num", "name"), some.metadata.schema.fieldNames.toSeq)
    assertEquals(Set(Seq(1, "a"), Seq(2, "b"), Seq(3, "b"), Seq(null, null), Seq(5, "e")),
      some.collect().map(_.attributes.toSeq).toSet)

    // Column 1 is num in the full schema; the helper also checks that fastCount agrees with the
    // rows the same filter returns.
    def nums(filter: QueryFilter) = {
      val rdd = read(points, pointMeta, filter, parts = 2)
      val found = rdd.collect().map(_(1).asInstanceOf[Int]).toSeq.sorted
      assertEquals(Some(found.size.toLong), rdd.fastCount)
      found
    }
    // The string is bound as a parameter: its quote reaches the database as data.
    assertEquals(Seq(3, 5), nums(QueryFilter(whereClause =
      WhereClause("name = 'b' AND num > 2 OR name = 'x'' OR 1=1' OR num = 5").toOption)))
    // An extent in Web Mercator is projected into the table's WGS 84: about 1.5..3.5 degrees.
    val mercator = MapEnvelope(new Envelope(166979.2, 166998.3, 389618.2, 389860.8), SpatialReference.create(3857))
    // Points lie at (i, i), so only 2 and 3 fall between 1.5 and 3.5.
    assertEquals(Seq(2, 3), nums(QueryFilter(filterExtent = Some(mercator))))
    // The where clause keeps 2, 3 and 5, and the extent 0..2.5 keeps 1 and 2; both apply, leaving
    // 2.
    assertEquals(Seq(2), nums(QueryFilter(whereClause = WhereClause("name = 'b' OR num = 5").toOption, filterExtent =
      Some(MapEnvelope(new Envelope(0, 0, 2.5, 2.5), wgs84)))))

    // A row written and then rolled back must not show in the count, which stays at 5.
    val writer = new DataStoreFeatureWriter(points, pointMeta, connInfo)
    try {
      writer.writeFeature(pointFeatures.head, 100)
      writer.rollback()
    } finally writer.close()
    assertEquals(Some(5L), read(points, pointMeta).fastCount)
  }

  @Test
  def writesAndReadsPolygons(): Unit = {
    // Written counter-clockwise and open; read back as simplified: clockwise.
    val square = ring((0, 0), (4, 0), (4, 4), (0, 4))
    // This ring already runs clockwise, so it reads back equal to what was written.
    val triangle = ring((10, 10), (10, 12), (12, 10))
    write(polygons, polygonMeta, Seq(Feature(Array[Any]("square"), square, time(1)),
      Feature(Array[Any]("triangle"), triangle, time(2))))
    val byName = read(polygons, polygonMeta, parts = 1).collect().map(f => f(0) -> f).toMap
    assertEquals(ring((0, 0), (0, 4), (4, 4), (4, 0)), byName("square").geometry)
    assertEquals(triangle, byName("triangle").geometry)
    // The polygon table has only t_start, so the time comes back as the instant that was written.
    assertEquals(time(2), byName("triangle").time)
    // The box 3..5 overlaps the square's corner 3..4 but not the triangle at 10..12.
    val inside = QueryFilter(filterExtent = Some(MapEnvelope(new Envelope(3, 3, 5, 5), wgs84)))
    assertEquals(Seq("square"), read(polygons, polygonMeta, inside).collect().map(_(0)).toSeq)
  }

  @Test
  def datesAsTimeAndOidsFarAboveZero(): Unit = {
    // Object ids 1001 and 1002 split over two partitions must give one row each, so the ranges
    // begin at the lowest id rather than at zero.
    sql(s"INSERT INTO $dates VALUES (1001, DATE '2020-03-04'), (1002, NULL)")
    val meta = FeatureMetadata(StructType(Seq(StructField("d", DateType))), None, None, Some(TimeType.Instant))
    // The default zone is JVM-wide state and is restored in finally; while it is changed here, the
    // date read as time must not shift.
    val zone = java.util.TimeZone.getDefault
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
    try {
      // There is no shape column and no end column, so time comes from the date column alone, and
      // a null date gives a null time.
      val rdd = DataStoreFeatureRDD(new GAContext(sc), dates, QueryFilter(), SpecialColumnInfo("objectid", null, "d", null),
        meta, connInfo, numParts = Some(2))
      assertEquals(Seq(Seq(Instant(2020, 3, 4)), Seq(null)), rdd.glom().collect().map(_.map(_.time).toSeq).toSeq)
    } finally java.util.TimeZone.setDefault(zone)
  }

  @Test
  def checksSqlFragments(): Unit = {
    // Up to 20 characters pass and 21 fail; spaces fail unless allowSpace is set, and so do
    // comment dashes and semicolons.
    SqlDialectParams.checkSanity("")
    SqlDialectParams.checkSanity("x" * 20)
    SqlDialectParams.checkSanity("IS TRUE", allowSpace = true)
    for (bad <- Seq("ST_ x", "ST_--", "ST_;", "x" * 21))
      assertThrows(classOf[IllegalArgumentException], () => SqlDialectParams.checkSanity(bad))
    // With an extent filter set, building the RDD alone throws for the altered stBool fragment; no
    // action on the RDD is needed.
    val dialect = SqlDialectParams.pgsql.copy(stBool = "; DROP TABLE x")
    val extent = QueryFilter(filterExtent = Some(MapEnvelope(new Envelope(0, 0, 1, 1), wgs84)))
    assertThrows(classOf[IllegalArgumentException], () =>
      DataStoreFeatureRDD(new GAContext(sc), points, extent, columns, pointMeta, connInfo, sqlParm = dialect))
  }
}
