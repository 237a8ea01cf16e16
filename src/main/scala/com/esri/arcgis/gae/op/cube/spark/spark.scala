package com.esri.arcgis.gae.op.cube.spark

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.op.cube.{CubeInfo, CubeMesh, CubeVariable, VariableData}
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.st.time.Duration

class CubeSummarizer(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type, stepSize: Duration) {
  def cubeMetrics: CubeInfo = ???
}

object CubeSummarizer {
  def apply(features: FeatureRDD, variables: Seq[CubeVariable], mesh: CubeMesh.Type, stepSize: Duration): CubeSummarizer =
    new CubeSummarizer(features, variables, mesh, stepSize)
}

class CubeProcessor(ga: GAContext, summarizer: CubeSummarizer, variables: Seq[CubeVariable]) {
  def foreachLocalVariableDataResult(variables: Seq[CubeVariable], f: VariableData => Unit): Unit = ???
}
