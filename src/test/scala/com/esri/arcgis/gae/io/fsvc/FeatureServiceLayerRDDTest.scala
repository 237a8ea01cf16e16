/*
 * Serves three JSON layer definitions from a local feature service server on a free port and reads
 * them through ga.fsLayer and FeatureServiceLayerRDD. The tests check the schema, the features,
 * chunked reads over partitions, field and where filters, select, HTTP status mapping and the
 * layers that are refused. The server and the SparkContext are made once in start and shared by
 * every test.
 */
package com.esri.arcgis.gae.io.fsvc

import java.io.IOException
import java.net.InetSocketAddress
import java.sql.Timestamp

import com.sun.net.httpserver.HttpServer

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io._
import com.esri.arcgis.gae.io.sql.{QueryFilter, SomeFields, WhereClause}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.time.{Instant, Interval, TimeType}
import com.esri.core.geometry.{Envelope, Geometry, Point, SpatialReference}
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import standin.FeatureServiceServer

@TestInstance(Lifecycle.PER_CLASS)
class FeatureServiceLayerRDDTest {

  private var server: FeatureServiceServer = _
  private var sc: SparkContext = _
  /**
   * Lazy because sc is only assigned in start; a strict val would build the context around a null
   * sc.
   */
  private lazy val ga = new GAContext(sc)

  /**
   * The server was started on port 0, so it picked a free port, which is read back here.
   */
  private def url(layer: String) = s"http://127.0.0.1:${server.port}/rest/services/$layer/FeatureServer/0"

  @BeforeAll
  def start(): Unit = {
    server = new FeatureServiceServer(0, Seq("points", "noquery", "gaps").map(n => getClass.getResource(s"/fsvc/$n.json").getPath))
    sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stop(): Unit = {
    if (sc != null) sc.stop()
    if (server != null) server.stop()
  }

  /** Features of points.json by object id: id, name (null for 4), i * 1.5, i % 3, point (i, -i), hours i to 2i. */
  private def byId(rdd: FeatureRDD): Map[Long, (Seq[Any], Geometry, Any)] = {
    val all = rdd.collect().map(f => (f(0).asInstanceOf[Long], (f.attributes.toSeq, f.geometry, f.time)))
    // toMap would silently drop a repeated id, so duplicates from overlapping chunks fail here
    // first.
    assertEquals(all.length, all.map(_._1).distinct.length)
    all.toMap
  }

  @Test
  def readsLayer(): Unit = {
    val rdd = ga.fsLayer(url("points"))
    val md = rdd.metadata
    assertEquals(Seq("OBJECTID" -> LongType, "NAME" -> StringType, "VAL" -> DoubleType, "CNT" -> IntegerType,
      "T0" -> TimestampType, "T1" -> TimestampType), md.schema.map(f => f.name -> f.dataType))
    assertEquals(Some(Geometry.Type.Point), md.geometryType)
    assertEquals(Some(TimeType.Interval), md.timeType)
    assertEquals(4326, md.sref.get.getID)
    assertEquals(Some(10L), rdd.fastCount)
    val t0 = 1600000000000L
    val features = byId(rdd)
    assertEquals((1L to 10L).toSet, features.keySet)
    for ((i, (attrs, geometry, time)) <- features) {
      // Example: id 2 runs from t0 + 7200000 to t0 + 14400000, that is, from hour 2 to hour 4
      // after t0.
      val (start, end) = (t0 + i * 3600000, t0 + i * 7200000)
      // CNT is an IntegerType field, so i % 3 is compared as an Int.
      assertEquals(Seq(i, if (i == 4) null else s"p$i", i * 1.5, (i % 3).toInt, new Timestamp(start), new Timestamp(end)), attrs)
      val p = geometry.asInstanceOf[Point]
      assertEquals((i.toDouble, -i.toDouble), (p.getX, p.getY))
      assertEquals(Interval(Instant(start), Instant(end)), time)
    }
    // chunks of maxRecordCount (3): by count statistics and by object ids, over several partitions
    for ((stats, parts) <- Seq(true -> 3, false -> 4)) {
      // Both ways of chunking must give exactly the partitions asked for and the same features as
      // the plain read.
      val chunked = FeatureServiceLayerRDD(ga, url("points"), numParts = Some(parts), stats4chunking = Some(stats))
      assertEquals(parts, chunked.partitions.length)
      assertEquals(features, byId(chunked))
    }
  }

  @Test
  def readsIdGapsWiderThanAChunk(): Unit = {
    // gaps.json: ids 1-3, 11-13 and 101-103, maxRecordCount 2; chunked by statistics
    val rdd = ga.fsLayer(url("gaps"))
    val features = rdd.collect()
    assertEquals(Seq(1L, 2L, 3L, 11L, 12L, 13L, 101L, 102L, 103L), features.map(_(0)).toSeq.sortBy(_.asInstanceOf[Long]))
    // GUID and XML fields are text, blob and raster fields binary
    assertEquals(Seq(StringType, StringType, BinaryType, BinaryType), Seq("GID", "DOC", "PIC", "IMG").map(rdd.metadata.schema(_).dataType))
    // The GUID text keeps its braces.
    assertEquals("{8A3F0C2E-5B1D-4E6F-9A7B-0C1D2E3F4A5B}", features.find(_(0) == 1L).get(2))
  }

  @Test
  def filtersAndSelects(): Unit = {
    // The box holds points (i, -i) for i up to 8. CNT = 1 keeps 1, 4, 7 and 10, and the box drops
    // 10, leaving values 1.5, 6.0 and 10.5, with a null name for 4.
    val box = MapEnvelope(new Envelope(0, -8, 8, 0), SpatialReference.create(4326))
    val filter = QueryFilter(SomeFields(Seq("val", "name")), Some(WhereClause("CNT = 1").get), Some(box))
    for (stats <- Seq(true, false)) {
      val rdd = FeatureServiceLayerRDD(ga, url("points"), Some(filter), numParts = Some(2), stats4chunking = Some(stats))
      // Lower-case field names match, but the schema keeps the layer's own names and order.
      assertEquals(Seq("NAME", "VAL"), rdd.metadata.schema.fieldNames.toSeq)
      assertEquals(Seq(Seq("p1", 1.5), Seq(null, 6.0), Seq("p7", 10.5)),
        rdd.collect().map(_.attributes.toSeq).sortBy(_(1).asInstanceOf[Double]).toSeq)
    }
    // select matches objectid regardless of case and keeps the layer's order, putting OBJECTID
    // first.
    val selected = ga.fsLayer(url("points")).select("VAL", "objectid")
    assertEquals(Seq("OBJECTID", "VAL"), selected.metadata.schema.fieldNames.toSeq)
    assertEquals((1 to 10).map(i => Seq(i.toLong, i * 1.5)), selected.collect().map(_.attributes.toSeq).sortBy(_(1).asInstanceOf[Double]).toSeq)
    // select keeps the filter's where clause and the URL's
    def ids(rdd: FeatureRDD) = rdd.collect().map(_(0)).toSet
    assertEquals(Set(1L, 4L, 7L, 10L), ids(FeatureServiceLayerRDD(ga, url("points"),
      Some(QueryFilter(whereClause = WhereClause("CNT = 1").toOption))).select("OBJECTID", "NAME")))
    // The URL's where clause CNT=2 keeps ids 2, 5 and 8 after select.
    assertEquals(Set(2L, 5L, 8L), ids(ga.fsLayer(url("points") + "/query?where=CNT%3D2").select("OBJECTID")))
  }

  @Test
  def mapsHttpErrorStatus(): Unit = {
    val http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // The handler replies with the status that the path names, and with no body.
    http.createContext("/", ex => { ex.sendResponseHeaders(ex.getRequestURI.getPath.drop(1).toInt, -1); ex.close() })
    http.start()
    try {
      def call(status: Int) = HttpImpl.callHttp(s"http://127.0.0.1:${http.getAddress.getPort}/$status", "GET")(_ => ())
      assertEquals("HTTP-404", assertThrows(classOf[FeatureServiceRequestException], () => call(404)).getMessage)
      // The 404 must map to FeatureServiceRequestException; the 503 is checked only as some
      // IOException whose message carries the status.
      assertEquals("HTTP-503", assertThrows(classOf[IOException], () => call(503)).getMessage)
    } finally http.stop(0)
  }

  @Test
  def refusesLayersItCannotQuery(): Unit = {
    // The layer in noquery.json lacks the Query capability.
    val noQuery = assertThrows(classOf[FeatureServiceDefinitionException], () => ga.fsLayer(url("noquery")))
    assertEquals("Service does not support Query", noQuery.getMessage)
    // A path without rest/services is not taken as a feature service.
    val notService = assertThrows(classOf[FeatureServiceDefinitionException],
      () => ga.fsLayer(s"http://127.0.0.1:${server.port}/rest/points/0"))
    assertEquals("Invalid URL for feature service", notService.getMessage)
  }
}
