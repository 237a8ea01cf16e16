// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds.elastic

import com.esri.arcgis.bds.{BDSClient, ConnectionInfo}

object BDSClientFactory {
  def getClient(info: ConnectionInfo): BDSClient = ???
}
