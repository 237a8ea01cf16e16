/*
 * Holds the column names for the object id, geometry, start time and end time.
 */
package com.esri.arcgis.gae.io.datastore

private[gae] case class SpecialColumnInfo(oidCol: String,
                                          geometryCol: String,
                                          startTime: String,
                                          endTime: String)
