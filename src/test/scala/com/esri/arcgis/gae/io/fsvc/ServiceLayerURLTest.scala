/*
 * Checks how ServiceLayerURL splits a layer URL into folder, service, type and layer id, and how
 * it reads token, outFields and where from the query string, including URLs under a servers/<id>
 * prefix.
 */
package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.io.sql.{QueryFilter, SomeFields}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ServiceLayerURLTest {

  private def parts(u: ServiceLayerURL) = (u.folderPath, u.serviceName, u.serviceType, u.layerId)

  @Test
  def parsesPlainUrls(): Unit = {
    // Query values are URL-decoded: %2B gives the + in the token, and outFields is split at commas
    // and trimmed.
    val url = ServiceLayerURL("https://h.example/arcgis/rest/services/Gov/Roads/Lines/FeatureServer/3/query" +
      "?where=A%3D1+and+B+like+%27x%25%27&outFields=A,%20B&token=t%2B1")
    assertEquals(("/Gov/Roads", "Lines", "FeatureServer", "3"), parts(url))
    assertTrue(url.isSsl)
    assertEquals(Some("t+1"), url.token)
    assertEquals(SomeFields(Seq("A", "B")), url.queryFilter.fieldFilter)
    assertEquals("A=1 and B like 'x%'", url.queryFilter.whereClause.get.sql)
    // With no folder the folder path is "/", and the where value "A=" is left out, leaving the
    // default filter.
    val bare = ServiceLayerURL("http://h/arcgis/rest/services/Roads/MapServer/0/?where=A%3D")
    assertEquals(("/", "Roads", "MapServer", "0"), parts(bare))
    assertFalse(bare.isSsl)
    assertEquals((None, QueryFilter()), (bare.token, bare.queryFilter))
    for (bad <- Seq("ftp://h/rest/services/a/FeatureServer/0", "http://h/rest/services/a/GPServer/0",
      "http://h/rest/services/a/FeatureServer/x", "/rest/services/a/FeatureServer/0"))
      // unapply gives None for a non-HTTP scheme, another service type, a non-numeric layer and a
      // relative URL; apply throws instead.
      assertEquals(None, ServiceLayerURL.unapply(bad), bad)
    assertThrows(classOf[IllegalArgumentException], () => ServiceLayerURL("http://h/rest/a/FeatureServer"))
  }

  @Test
  def parsesProxiedUrls(): Unit = {
    // The servers segment before rest is skipped.
    val url = ServiceLayerURL("https://h/servers/0a1F/rest/services/Hosted/Pts/FeatureServer/12/query?token=k")
    assertEquals(("/Hosted", "Pts", "FeatureServer", "12"), parts(url))
    assertEquals(Some("k"), url.token)
    assertEquals(Some(("/", "Pts", "MapServer", "1")), ServiceLayerURL.unapply("http://h/servers/9/rest/services/Pts/MapServer/1"))
  }
}
