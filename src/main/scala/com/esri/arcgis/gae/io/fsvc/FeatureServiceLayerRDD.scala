package com.esri.arcgis.gae.io.fsvc

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeaturePartition, FeatureRDD}
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.util.NumberUtil.ceilDiv
import com.esri.arcgis.st.geometry.Envelope
import com.esri.arcgis.st.time.Interval
import org.apache.spark.{Partition, TaskContext}

/**
 * RDD representing a feature set accessed from an ArcGIS feature service layer.
 *
 * @param gcx [[GAContext]] that represents the Spark cluster connection
 * @param fSvcLayer [[FeatureServiceClient]] that accesses the ArcGIS feature service layer
 * @param idBounds Object IDs that mark the lower bound (inclusive) of the ID range of each chunk.
 * @param numPartitions Number of partitions
 * @param chunksPerPart Number of chunks bined into each partition
 * @param cachedCount Cached record count
 */
class FeatureServiceLayerRDD private (@transient private val gcx: GAContext,
                                      fSvcLayer: FeatureServiceClient,
                                      idBounds: Seq[Long],
                                      val numPartitions: Int,
                                      chunksPerPart: Int,
                                      cachedCount: Long)
  extends FeatureRDD(gcx, Nil) {

  @transient val metadata: FeatureMetadata = {
    FeatureMetadata(fSvcLayer.schemaForSpark, sref = fSvcLayer.sref, geometryType = fSvcLayer.geometryType,
      timeType = fSvcLayer.timeType)
  }

  override def fastCount: Option[Long] = Some(cachedCount)

  override def estimateCount: Option[Long] = Some(cachedCount)

  override def getPartitions: Array[Partition] = (0 until numPartitions).toArray.map { i =>
    new FeatureServicePartition(i, fSvcLayer.extent, fSvcLayer.interval)
  }

  override def compute(theSplit: Partition, context: TaskContext): Iterator[Feature] = {
    chunker(theSplit.index).flatMap { chunkRange =>
      fSvcLayer.queryIdRange(chunkRange._1, chunkRange._2)
    }
  }

  /**
   * Helps the compute method to calculate the ranges of the object IDs to be fetched per task.
   * @param partDex Partition index
   * @return Iterator of ID ranges represented by [low, high) low is inclusive, high is exclusive
   *         high may be none for the last range in last partition
   */
  private def chunker(partDex: Int): Iterator[(Long, Option[Long])] = {
    val startChunk = partDex * chunksPerPart
    (startChunk until startChunk + chunksPerPart).iterator.withFilter { chunkDex =>
      // Chunk indices past the last bound are dropped, so trailing partitions yield no ranges.
      chunkDex < idBounds.size
    }.map { chunkDex =>
      (chunkDex, idBounds(chunkDex), if (chunkDex < idBounds.size - 1) Some(idBounds(chunkDex + 1)) else None)
    }.map { case (chunkDex, low, beyond) => (low, beyond) }
  }

  /**
   * Specifies a query filter to fetch selected fields of the feature layer in subsequent queries.
   * @param fields Names of fields to fetch.
   * @return A new instance of `FeatureServiceLayerRDD` always.
   */
  override def select(fields: String*): FeatureServiceLayerRDD = {
    val fSvcLayer0 = fSvcLayer.withFields(fields)
    // Only the field list changes, so the ID bounds, partitioning and cached count are reused.
    new FeatureServiceLayerRDD(this.gcx, fSvcLayer0, this.idBounds, this.numPartitions, this.chunksPerPart,
      this.cachedCount)
  }
}

object FeatureServiceLayerRDD extends Serializable {
  /**
   * Produces a `FeatureRDD` by performing REST calls to an ArcGIS feature service layer representing a portion
   * of the collection of features in the set.
   * The calling application must have TCP access to the ArcGIS feature service.
   *
   * @param gcx [[GAContext]] that represents the Spark cluster connection
   * @param url Web address to the ArcGIS feature service layer
   * @param queryFilter Limits the feature set, e.g. spatially, attribute-wise, selected fields, etc.
   * @param agsToken Authentication token
   * @param isPrivateTrusted Whether the layer is treated as being on a trusted private network
   * @param numParts Recommended number of partitions, capped at 40.
   *                 If left unspecified or below 1, it is derived from Spark's default parallelism.
   * @param stats4chunking Whether to use SQL-based statistics to partition the collection
   *                       of features into chunks. If defined, this overrides the recommendation
   *                       of the feature service layer.
   * @return [[FeatureServiceLayerRDD]]
   */
  def apply(gcx: GAContext,
            url: String,
            queryFilter: Option[QueryFilter] = None,
            agsToken: Option[String] = None,
            isPrivateTrusted: Boolean = false,
            numParts: Option[Int] = None,
            stats4chunking: Option[Boolean] = None): FeatureServiceLayerRDD = {
    val nParts = if (numParts.nonEmpty && numParts.get >= 1) {
      val limit = 40
      val reqParts = numParts.get
      if (reqParts > limit) limit else reqParts
    }
    else {
      val fallback = 8
      val numExec = gcx.sparkContext.defaultParallelism
      // Spark's default parallelism is clamped to between 2 and 8 partitions.
      if (numExec < fallback) { if (numExec > 2) numExec else 2 } else fallback
    }
    val fSvcLayer = FeatureServiceClient(url, queryFilter, agsToken, isPrivateTrusted)
    // If the layer reports no maximum record count, each chunk is capped at 500.
    val maxChunk = fSvcLayer.maxRecordCount().getOrElse(500)
    // An explicit stats4chunking setting takes precedence over whether the layer reports it can
    // compute statistics.
    val (idBounds, numFeats) = if (stats4chunking.getOrElse(fSvcLayer.canStats)) {
      val (nFeats, minOid, maxOid) = fSvcLayer.getOidCountMinMax()
      // Lower bounds of chunks. (inclusive)
      val chunkSz = if (maxChunk > nFeats && nFeats > 0L) ceilDiv(maxOid + 1L - minOid, nParts) else maxChunk
      // When the layer holds fewer features than one request allows, the ID span is split across
      // partitions instead. For example, IDs 1 to 100 over 4 partitions give a chunk size of 25.
      // Each chunk is a range of chunkSz IDs, so the chunks cover the ID span, gaps included.
      val nChunks = ceilDiv(maxOid + 1L - minOid, chunkSz).toInt
      val ids = (0 until nChunks).map { ix =>
        ix * chunkSz + minOid
      }.toArray
      (ids, nFeats)
    }
    else {
      // The IDs are sorted so that taking every chunkSz-th ID gives ascending lower bounds, each
      // range holding chunkSz IDs.
      val allIds = fSvcLayer.getIds().toArray.sorted
      val nFeats = allIds.length
      // For example, 30 features over 4 partitions with a maximum of 500 give chunks of 8, which
      // means 4 chunks.
      val chunkSz = if (maxChunk > nFeats && nFeats > 0) ceilDiv(nFeats, nParts) else maxChunk
      val nChunks = ceilDiv(nFeats, chunkSz)
      val ids = (0 until nChunks).toArray.map { ix =>
        allIds(ix * chunkSz)
      }
      (ids, nFeats.toLong)
    }
    // Chunks are spread evenly across partitions. For example, 2 chunks over 8 partitions give
    // ceilDiv(2, 8) = 1 chunk per partition, so only partitions 0 and 1 get work and the rest come
    // back empty.
    val chunksPerPart = ceilDiv(idBounds.length, nParts)
    new FeatureServiceLayerRDD(gcx, fSvcLayer, idBounds, nParts, chunksPerPart, numFeats)
  }
}

private[fsvc] class FeatureServicePartition(val index: Int,
                                            val extent: Option[Envelope],
                                            val interval: Option[Interval])
  extends FeaturePartition {
  override def toString(): String = s"${getClass.getSimpleName}(index=$index))"
}
