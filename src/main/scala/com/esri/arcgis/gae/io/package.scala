/*
 * Adds implicit extension methods for reading and writing features. A GAContext gains loaders that
 * build a FeatureRDD from a shapefile or a feature service layer. A FeatureRDD gains writers for a
 * shapefile, a space-time cube or a CRF. Each method only forwards its arguments to the matching
 * RDD class or writer object.
 */
package com.esri.arcgis.gae

import com.esri.arcgis.gae.io.file.ShapefileRDD
import com.esri.arcgis.gae.io.fsvc.FeatureServiceLayerRDD
import com.esri.arcgis.gae.io.netcdf.NetcdfCubeSummary
import com.esri.arcgis.gae.op.cube.TimeStepAlignment
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.arcgis.st.time.Duration
import org.apache.hadoop.fs.Path

package object io {

  implicit class GPContextCreateOps(ga: GAContext) {
    def shapefile(location: String): FeatureRDD = {
      // A location ending in ".shp" is split into directory and file name, so "data/roads.shp"
      // becomes "data" and "roads.shp". Any other location is passed on whole.
      if (location.endsWith(".shp")) {
        val path = new Path(location)
        new ShapefileRDD(ga, ga.sparkContext.hadoopConfiguration, path.getParent.toString, path.getName)
      } else
        new ShapefileRDD(ga, ga.sparkContext.hadoopConfiguration, location)
    }

    def fsLayer(layerUrl: String,
                token: Option[String] = None): FeatureRDD = {
      FeatureServiceLayerRDD(ga, layerUrl, None, token)
    }
  }

  implicit class FeatureRDDSaveOps(features: FeatureRDD) {
    def saveAsShapefile(path: String,
                        fastWrite: Boolean = false): Unit = {
      FeatureRDDShapefileWriter.create(path, features, fastWrite)
    }

    def createSpaceTimeCube(location: String,
                            cellSize: Distance,
                            stepSize: Duration,
                            stepAlignment: TimeStepAlignment = TimeStepAlignment.EndTime,
                            cubeSummaries: Seq[NetcdfCubeSummary] = Nil): Unit = {
      FeatureRDDNetcdfCubeWriter.create(features, location, cellSize, stepSize, stepAlignment, cubeSummaries)
    }

    def createCrf(crfPath: String,
                  cellSize: Distance,
                  summarySpec: Option[Seq[SummaryStatistic]],
                  maxLevel: Int = 1,
                  packetSize: Int = 4,
                  blockWidth: Int = 256,
                  blockHeight: Int = 256): Unit = {
      FeatureRDDCrfWriter.create(features, crfPath, cellSize, summarySpec, maxLevel, packetSize, blockWidth, blockHeight)
    }

    /**
     * Fills the summary spec with default statistics for the named fields, taken from the feature
     * schema. Level, packet and block sizes keep the defaults above: 1, 4 and 256 by 256.
     */
    def createCrf(crfPath: String,
                  cellSize: Distance,
                  summaryFields: String*): Unit = {
      createCrf(crfPath, cellSize, Some(SummaryStatistic.getDefaults(features.featureSchema, summaryFields: _*)))
    }
  }

}
