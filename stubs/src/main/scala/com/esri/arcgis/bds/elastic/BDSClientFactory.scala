// Stand-in for the big data store client, which cannot be had here.
package com.esri.arcgis.bds.elastic

import com.esri.arcgis.bds.{BDSClient, ConnectionInfo, StandInTable}

object BDSClientFactory {
  /** A client of the stand-in store, which holds its tables in a folder: the connection is not used. */
  def getClient(info: ConnectionInfo): BDSClient = new BDSClient {
    def count(table: String): Long = StandInTable.read(table).features.size
  }
}
