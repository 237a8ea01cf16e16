/*
 * Describes one feature partition by its index, a required lower OID bound, and an optional upper
 * OID bound, spatial extent and time interval.
 */
package com.esri.arcgis.gae.io.datastore

import com.esri.arcgis.gae.rdd.FeaturePartition
import com.esri.arcgis.st.time.Interval
import com.esri.arcgis.st.geometry.Envelope

/**
 * Visible only inside the datastore package; a None field means that bound is absent.
 */
private[datastore] case class DataStoreFeaturePartition(index: Int,
                                                        oidLow: OID,
                                                        oidHigh: Option[OID],
                                                        extent: Option[Envelope],
                                                        interval: Option[Interval])
  extends FeaturePartition {
}
