/*
 * Describes one slice of a shapefile by index, path and record range, with an optional spatial
 * extent and time interval.
 */
package com.esri.arcgis.gae.io.file

import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.time.Interval

private[file] case class ShapefilePartition(index: Int, path: String, relativePath: String,
                                      recordStart: Int, recordEnd: Int,
                                      extent: Option[Envelope] = None, interval: Option[Interval]) extends FileFeaturePartition
