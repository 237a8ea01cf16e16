// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds

case class Machine(hostName: String, httpPort: Int)

case class ConnectionInfo(clusterName: String, machines: Seq[Machine], userName: String, password: String)

trait BDSClient {
  def count(table: String): Long
}
