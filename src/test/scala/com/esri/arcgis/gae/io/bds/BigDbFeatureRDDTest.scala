/*
 * Reads tables through BigDbFeatureRDD from JSON feature sets written to a temporary folder, whose
 * path goes into a system property before the Spark context starts. The places table holds points
 * with an interval built from two date fields, plus one row of nulls; parcels holds polygons. The
 * tests check the metadata, values and counts that are read, then field, where, extent and time
 * filters. The last test checks the connection settings and the failure map built from
 * ConnectionInfo.
 */
package com.esri.arcgis.gae.io.bds

import java.nio.file.Files

import com.esri.arcgis.bds.{ConnectionInfo, Machine}
import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.{FieldFilter, QueryFilter, WhereClause}
import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import com.esri.core.geometry.{Envelope, Geometry, Point, Polygon, SpatialReference}
import org.apache.spark.{SparkConf, SparkContext}
import org.elasticsearch.hadoop.rest.EsHadoopNoNodesLeftException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.JavaConverters._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BigDbFeatureRDDTest {

  private var sc: SparkContext = _
  /**
   * Two nodes plus credentials, which mkConfig turns into the node list and the auth keys.
   */
  private val info = ConnectionInfo("cluster", Seq(Machine("a", 9200), Machine("b", 9201)), "user", "secret")
  private def day(m: Int, d: Int) = Instant(2020, m, d).milliseconds

  @BeforeAll
  def start(): Unit = {
    val dir = Files.createTempDirectory("bds")
    // Builds one feature with x and y both set to x; num, t0 and t1 go in unquoted, so passing
    // "null" gives JSON nulls.
    def feature(id: Int, name: String, num: Any, x: Int, t0: Any, t1: Any) =
      s"""{"attributes":{"objectid":$id,"name":"$name","num":$num,"t0":$t0,"t1":$t1},"geometry":{"x":$x,"y":$x}}"""
    val features = Seq(feature(1, "a", 1, 10, day(1, 1), day(1, 2)), feature(2, "b", 2, 20, day(2, 1), day(2, 2)),
      feature(3, "c", 3, 30, day(3, 1), day(3, 2)), feature(4, "d", "null", -10, "null", "null"))
    Files.write(dir.resolve("places.json"), s"""{"geometryType":"esriGeometryPoint","spatialReference":{"wkid":4326},
      "fields":[{"name":"objectid","type":"esriFieldTypeOID"},{"name":"name","type":"esriFieldTypeString"},
      {"name":"num","type":"esriFieldTypeInteger"},{"name":"t0","type":"esriFieldTypeDate"},
      {"name":"t1","type":"esriFieldTypeDate"}],"timeInfo":{"startTimeField":"t0","endTimeField":"t1"},
      "features":[${features.mkString(",")}]}""".getBytes("UTF-8"))
    // Each parcel ring starts and ends at (i, 0).
    val rings = (1 to 3).map(i => s"""{"attributes":{"objectid":$i},"geometry":{"rings":[[[$i,0],[$i,1],[0,1],[$i,0]]]}}""")
    Files.write(dir.resolve("parcels.json"), s"""{"geometryType":"esriGeometryPolygon","spatialReference":{"wkid":4326},
      "fields":[{"name":"objectid","type":"esriFieldTypeOID"}],"features":[${rings.mkString(",")}]}""".getBytes("UTF-8"))
    // Points the reader at the folder holding places.json and parcels.json; it is set before the
    // Spark context is created.
    System.setProperty("bds.standin.dir", dir.toString)
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stop(): Unit = if (sc != null) sc.stop()

  private def read(filter: QueryFilter) = BigDbFeatureRDD(new GAContext(sc), "places", Some(filter), info)

  /**
   * Looks the name column up by index, because a field filter changes the schema.
   */
  private def names(filter: QueryFilter) = {
    val rdd = read(filter)
    rdd.collect().map(_(rdd.metadata.schema.fieldIndex("name"))).toSeq
  }

  @Test
  def readsTable(): Unit = {
    val rdd = BigDbFeatureRDD(new GAContext(sc), "places", None, info)
    assertEquals(Seq("objectid", "name", "num", "t0", "t1"), rdd.metadata.schema.fieldNames.toSeq)
    assertEquals(Some(Geometry.Type.Point), rdd.metadata.geometryType)
    assertEquals(Some(TimeType.Interval), rdd.metadata.timeType)
    assertEquals(4326, rdd.metadata.sref.get.getID)
    // Four features, from both fastCount and estimateCount.
    assertEquals((Some(4L), Some(4L)), (rdd.fastCount, rdd.estimateCount))
    val features = rdd.collect()
    // objectid comes back as a Long.
    assertEquals(Seq(1L, 2L, 3L, 4L), features.map(_(0)).toSeq)
    assertEquals(new Point(20, 20), features(1).geometry)
    assertEquals(Interval(Instant(day(2, 1)), Instant(day(2, 2))), features(1).time)
    assertEquals(new java.sql.Timestamp(day(2, 1)), features(1)(3))
    // The all-null row has a null num and no time.
    assertTrue(features(3).isNullAt(2) && features(3).time == null)
  }

  @Test
  def readsPolygonTable(): Unit = {
    val features = BigDbFeatureRDD(new GAContext(sc), "parcels", None, info).collect()
    assertEquals(Seq(1L, 2L, 3L), features.map(_(0)).toSeq)
    assertTrue(features.forall(_.geometry.isInstanceOf[Polygon]))
  }

  @Test
  def filtersTable(): Unit = {
    // A field filter keeps only the named fields, in the order given.
    val some = read(QueryFilter(FieldFilter(Seq("name", "num"))))
    assertEquals(Seq("name", "num"), some.metadata.schema.fieldNames.toSeq)
    assertEquals(Seq("b", 2), some.collect()(1).attributes.toSeq)
    assertEquals(Seq("b", "d"), names(QueryFilter(whereClause = WhereClause("num = 2 OR name = 'd'").toOption)))
    // An extent in Web Mercator goes to the store in WGS 84: 15..35 degrees.
    val mercator = new Envelope(1669792.36, 1689200.14, 3896182.18, 4163881.14)
    assertEquals(Seq("b", "c"), names(QueryFilter(filterExtent = Some(MapEnvelope(mercator, SpatialReference.create(3857))))))
    // The query interval starts where a's interval ends and ends where b's starts; both match, so
    // touching ends count.
    assertEquals(Seq("a", "b"), names(QueryFilter(filterInterval = Some(Interval(Instant(day(1, 2)), Instant(day(2, 1)))))))
    // All filters together: num above 1 leaves b and c, both inside the extent, and only c's
    // interval reaches past the start of the query interval.
    assertEquals(Seq("c"), names(QueryFilter(FieldFilter(Seq("name")), WhereClause("num > 1").toOption,
      Some(MapEnvelope(new Envelope(0, 0, 40, 40), SpatialReference.create(4326))),
      Some(Interval(Instant(day(2, 3)), Instant(day(12, 1)))))))
  }

  @Test
  def makesConfigAndFailureMap(): Unit = {
    // The nodes are joined as host:port, separated by commas.
    val cfg = BigDbUtil.mkConfig(info)
    assertEquals(Some("a:9200,b:9201"), cfg.get("es.nodes"))
    assertEquals(Some("cluster"), cfg.get("es.cluster.name"))
    assertEquals((Some("user"), Some("secret")), (cfg.get("es.net.http.auth.user"), cfg.get("es.net.http.auth.pass")))
    // Without a password, neither auth key is set, not even the user.
    val noPassword = BigDbUtil.mkConfig(info.copy(password = null))
    assertFalse(noPassword.contains("es.net.http.auth.user") || noPassword.contains("es.net.http.auth.pass"))
    val failures = Map[String, Throwable]("a:9200" -> new RuntimeException("down"), "b:9201" -> new IllegalStateException())
    // The map is keyed by host:port and rebuilt from the failed nodes held by the exception.
    assertEquals(failures, BigDbUtil.getNodeFailureMap(new EsHadoopNoNodesLeftException(failures.asJava)))
  }
}
