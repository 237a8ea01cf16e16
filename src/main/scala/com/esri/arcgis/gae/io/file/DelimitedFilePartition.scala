/*
 * Describes one byte range of one delimited text file as a partition, so a task can read just that
 * slice and be scheduled near the hosts holding it.
 */
package com.esri.arcgis.gae.io.file

import com.esri.arcgis.gae.rdd.FeaturePartition
import com.esri.arcgis.st.time.Interval
import com.esri.core.geometry._

/**
 * The range runs from byteStart up to byteEnd; relativePath is the file's path under the scanned
 * root, and hosts lists storage locations used for task placement.
 */
private[file] case class DelimitedFilePartition(index: Int,
                                                path: String,
                                                relativePath: String,
                                                byteStart: Long,
                                                byteEnd: Long,
                                                hosts: Seq[String],
                                                extent: Option[Envelope],
                                                interval: Option[Interval]) extends FeaturePartition with FileFeaturePartition
