package example

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io._
import org.apache.spark.{SparkConf, SparkContext}

/** The README's example: reads every shapefile under a folder and writes them all to one shapefile. */
object CopyShapefiles {
  def main(args: Array[String]): Unit = {
    val Array(folder, output) = args
    val sc = new SparkContext(new SparkConf().setMaster("local[*]").setAppName("CopyShapefiles"))
    try {
      val ga = new GAContext(sc)
      val features = ga.shapefile(folder)
      features.saveAsShapefile(output)
      println(s"${features.fastCount.getOrElse(features.count())} features written to $output")
    } finally sc.stop()
  }
}
