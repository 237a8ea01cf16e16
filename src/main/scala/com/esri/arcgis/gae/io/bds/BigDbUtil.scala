package com.esri.arcgis.gae.io.bds

import java.lang.reflect.Field
import java.util.{Map => JMap}

import com.esri.arcgis.bds._
import org.elasticsearch.hadoop.rest.EsHadoopNoNodesLeftException

import scala.collection.mutable
import scala.collection.JavaConversions.mapAsScalaMap

object BigDbUtil {

  def mkConfig(connInfo: ConnectionInfo): Map[String,String] = {
    // es.nodes joins each machine as host:httpPort, e.g. machines a/9200 and b/9201 give
    // "a:9200,b:9201".
    val cfg = mutable.Map(
      "es.cluster.name" -> connInfo.clusterName,
      "es.nodes" -> (for (mm <- connInfo.machines) yield mm.hostName+":"+mm.httpPort).mkString(","),
      "es.batch.size.bytes" -> "10mb",// Size (in bytes) for batch writes using Elastic Search bulk API
      "es.batch.size.entries" -> "0", // Size (in entries) for batch writes using Elastic Search bulk API - set to disable
      "es.batch.write.refresh" -> "false",// whether to invoke an index refresh or not after a bulk update has been completed
      "es.batch.write.retry.count" -> "10" // maximum number of retries
    )
    // Credentials are sent only when both user name and password are set; either one alone is
    // ignored.
    if (connInfo.userName != null && connInfo.password != null) {
      cfg("es.net.http.auth.user") = connInfo.userName
      cfg("es.net.http.auth.pass") = connInfo.password
    }
    cfg.toMap
  }

  // the exception keeps the per-node failures in the private field nodesUsed
  def getNodeFailureMap(exception: EsHadoopNoNodesLeftException): Map[String,Throwable] = {
    // use reflection to introspect on the exception
    val field: Field = exception.getClass.getDeclaredField("nodesUsed")
    // The field is private, so access must be opened before reading it.
    field.setAccessible(true)
    val javaMap = field.get(exception).asInstanceOf[JMap[String,Throwable]]
    mapAsScalaMap(javaMap).toMap
  }

}
