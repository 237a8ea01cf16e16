/*
 * Adds a relative file path to the feature partition contract.
 */
package com.esri.arcgis.gae.io.file

import com.esri.arcgis.gae.rdd.FeaturePartition

trait FileFeaturePartition extends FeaturePartition {
  def relativePath: String
}
