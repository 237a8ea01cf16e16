/*
 * Rasterizes a feature RDD onto a square grid of cells and saves it as a single-level cache
 * raster, with each numeric summary of a bin becoming one pixel band and pixels grouped into tiles
 * and bundles of tiles. CrfWriter works out at construction the summarized bins, their integer
 * extent in cells and the band layout. writeTiles then partitions the bins so each Spark partition
 * holds one bundle, and each task fills its tile buffers through BundleOrganizer and saves them
 * with TileTable. writeConf writes conf.json from driver-side fields. BundlePartitioner maps cells
 * to bundles and back, counting columns from the leftmost cell and rows downward from the topmost.
 */
package com.esri.arcgis.gae.io

import java.io.{BufferedOutputStream, DataOutputStream, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.io.vfile.FileSystemUtil
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.arcgis.gae.io.crf.{CacheUtil, TileTable}
import com.esri.arcgis.gae.io.util.TypeUtil
import com.esri.arcgis.gae.rdd.{BinnedFeatureRDD, FeatureRDD}
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.bins.{Binner, MeshBinner}
import com.esri.arcgis.st.bins.mesh.GridMesh
import com.esri.arcgis.st.geometry.Distance
import com.esri.arcgis.st.stats.SummaryStatistic
import com.esri.core.geometry.Envelope
import org.apache.spark.Partitioner
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.json4s.JsonAST.JObject
import org.json4s.JsonDSL.WithDouble._
import org.json4s.jackson.JsonMethods

object FeatureRDDCrfWriter {

  /** Do the work of saving to disk. */
  def create(features: FeatureRDD,
             location: String, cellSize: Distance,
             summarySpec: Option[Seq[SummaryStatistic]],
             maxLevel: Int, packetSize: Int, tileWidth: Int, tileHeight: Int): Unit = {
    val writerImpl = new CrfWriter(features, location, cellSize, summarySpec, maxLevel, packetSize,
      tileWidth, tileHeight)
    // writeTiles runs first; it unpersists the cached bins when done, and writeConf needs only
    // values already held on the driver.
    writerImpl.writeTiles()
    writerImpl.writeConf()
  }

  /** Bins and summarizes the features, then writes the tiles and the configuration of the raster. */
  private class CrfWriter(features: FeatureRDD,
                          location: String, cellSize: Distance,
                          summarySpec: Option[Seq[SummaryStatistic]],
                          maxLevel: Int, packetSize: Int, tileWidth: Int, tileHeight: Int) extends Serializable {

    /**
     * Zero or negative sizes fall back to bundles of 4x4 tiles and tiles of 256x256 pixels.
     */
    val pktSize: Int = if (packetSize > 0) packetSize else 4
    val blockWidth: Int = if (tileWidth > 0) tileWidth else 256
    val blockHeight: Int = if (tileHeight > 0) tileHeight else 256

    /** Resolution at maximum level. */
    val resolution: Double = cellSize.convertTo(features.metadata.sref)
    /**
     * One grid cell becomes one pixel, so the mesh cell size equals the pixel size in
     * spatial-reference units.
     */
    val binner: MeshBinner = Binner.XY(GridMesh(resolution), None)
    /**
     * Without a summary spec each pixel carries the record count of its cell.
     */
    val summaries:Seq[SummaryStatistic] = summarySpec getOrElse SummaryStatistic.recordCountOnly
    val summaryBins: FeatureRDD = {
      // Cached because it is read twice: once to collect the cell ids below and again when
      // writeTiles partitions it.
      new BinnedFeatureRDD(features, binner).summarize(summaries).cache()
    }
    /**
     * Every non-empty cell id is pulled to the driver, so driver memory grows with the number of
     * occupied cells.
     */
    val cellData: Array[GridMesh.GridBin] = summaryBins.map(_.id.asInstanceOf[GridMesh.GridBin]).collect() // cell metadata
    /**
     * Folds the cell ids into their column and row bounds, starting from inverted extremes so the
     * first bin sets all four values.
     */
    val (lxmn, lxmx, lymn, lymx): (Long, Long, Long, Long) = ((Long.MaxValue, Long.MinValue, Long.MaxValue, Long.MinValue) /: cellData) {
      (ext, bin) =>
        ext match {
          case (minX, maxX, minY, maxY) =>
            (math.min(minX, bin.x), math.max(maxX, bin.x), math.min(minY, bin.y), math.max(maxY, bin.y))
        }
    }
    // With no bins the fold leaves its starting extremes, which describe no extent.
    if (cellData.isEmpty) {
      throw new IllegalArgumentException("No cells - no features with a geometry")
    }
    // Cell indices must fit in Int, and so must the spans, because pixel counts and offsets below
    // are Int arithmetic.
    if (lxmn < Int.MinValue || lxmx > Int.MaxValue || lymn < Int.MinValue || lymx > Int.MaxValue
      || lxmx - lxmn > Int.MaxValue || lymx - lymn > Int.MaxValue) {
      throw new IllegalArgumentException("Too many cells - size too small")
    }
    val extent: Envelope = new Envelope
    val maxCornerExtent: Envelope = new Envelope
    // The merged envelopes of the lower-left and upper-right bins give the raster extent,
    // including the full area of both edge cells.
    binner.queryBinExtent(new GridMesh.GridBin(lxmn, lymn), extent)
    binner.queryBinExtent(new GridMesh.GridBin(lxmx, lymx), maxCornerExtent)
    extent.merge(maxCornerExtent)

    val xmin: Int = lxmn.toInt
    val xmax: Int = lxmx.toInt
    val ymin: Int = lymn.toInt
    val ymax: Int = lymx.toInt

    /**
     * Bounds are inclusive, so columns -3 through 4 give pxCols = 8.
     */
    val pxRows: Int = ymax - ymin + 1
    val pxCols: Int = xmax - xmin + 1

    val allLevels: IndexedSeq[Int] = {
      // Keeps a level only if a tile at that level, whose pixel size doubles per level below
      // maxLevel, is smaller than the cell counts. With maxLevel 2, level 0 scales the resolution
      // by 4.
      for (curLevel <- 0 to maxLevel
           if resolution * (1 << (maxLevel - curLevel)) * blockWidth < pxCols
             && resolution * (1 << (maxLevel - curLevel)) * blockHeight < pxRows)
        yield curLevel
    }

    val allReso: IndexedSeq[Double] = allLevels.map(curLevel => resolution * (1 << (maxLevel - curLevel)))

    val summFlds: Array[StructField] = summaryBins.metadata.schema.fields
    /**
     * Only numeric summary columns become bands; nBands is their count.
     */
    val attrIdcs: Array[Int] = (0 until summFlds.length).toArray.filter { ix: Int =>
      TypeUtil.isNumeric(summFlds(ix).dataType)
    }
    val nBands: Int = attrIdcs.length
    /**
     * Each band value is stored as an 8-byte double, whatever its column type.
     */
    val pxSize: Int = 8 // size of one sample (band) in bytes
    val pxType: Int = 10

    def writeTiles(): Unit = {
      // Anchored at column xmin and row ymax, so bundle 0 covers the upper-left corner and rows
      // run downward.
      val parter: BundlePartitioner = BundlePartitioner(pxCols, pxRows, pktSize,
        blockWidth, blockHeight, xmin, ymax) // computes exact size from bins
      // Keying by the GridBin id lets the partitioner route each cell to the partition of its
      // bundle.
      val binsByBundle: RDD[(Any, Feature)] = summaryBins.keyBy(_.id).partitionBy(parter)
      // Map over partitions (avoids landing all tiles in memory at once) of single tile rdd;
      // each task writes its bundle file on the executor
      val levelDir: String = CacheUtil.getLevelPathName(location, 0)
      // Only level 0 is written, and its directory is created before the tasks write their bundle
      // files into it.
      FileSystemUtil.makeDirPath(levelDir)
      binsByBundle.mapPartitionsWithIndex({ case (index, iter) =>
        // The partition index fixes the bundle, so each task names and creates exactly one bundle
        // file.
        val bundleY: Int = parter.firstTileRow(index)
        val bundleX: Int = parter.firstTileColumn(index)
        val bundleWriter = new TileTable(bundleY, bundleX, pktSize)
        bundleWriter.create(CacheUtil.getBlockPathName(levelDir, bundleY, bundleX))
        val bundleMgr = new BundleOrganizer(pktSize, nBands,
          blockWidth, blockHeight, pxSize, parter.firstPixelColumn(index),
          parter.firstPixelRow(index))
        // Holds one zero-filled buffer per tile of the bundle; order() changes each buffer in
        // place, so the result of map can be dropped.
        val buffers: Array[ByteBuffer] = Array.fill(pktSize * pktSize)(ByteBuffer.
          allocate(bundleMgr.tileSize()))
        buffers.map(_.order(ByteOrder.LITTLE_ENDIAN))
        // each tile must get its own buffer
        assert(pktSize == 1 || System.identityHashCode(buffers(0)) != System.identityHashCode(buffers(1)))
        // setCell must run before the position calls, since they read the offsets it stores.
        iter.foreach { case (bin: GridMesh.GridBin, feature: Feature) =>
          bundleMgr.setCell(bin.x.toInt, bin.y.toInt)
          var bandNum: Int = 0
          val tileBuf: ByteBuffer = buffers(bundleMgr.whichTile())
          for (colNum: Int <- attrIdcs) {
            // Every supported numeric type is widened to Double to match the 8-byte sample size.
            val num: Double = summFlds(colNum).dataType match {
              case ByteType => feature(colNum).asInstanceOf[Byte]
              case DoubleType => feature(colNum).asInstanceOf[Double]
              case LongType => feature(colNum).asInstanceOf[Long]
              case FloatType => feature(colNum).asInstanceOf[Float]
              case IntegerType => feature(colNum).asInstanceOf[Int]
              case ShortType => feature(colNum).asInstanceOf[Short]
            }
            val offset: Int = bundleMgr.cellPosInTile(bandNum)
            tileBuf.putDouble(offset, num)
            bandNum += 1
          }
          // Mark cell "present"
          val maskPos: Int = bundleMgr.maskPosInTile()
          val maskBit: Int = bundleMgr.maskBit()
          val oldMask: Int = tileBuf.get(maskPos) & 0xFF
          if (0 == (maskBit & oldMask)) tileBuf.put(maskPos, (oldMask | maskBit).toByte)
        }
        // save bundle
        for (vTile <- 0 until pktSize) {
          for (hTile <- 0 until pktSize) {
            val tileBuf: ByteBuffer = buffers(bundleMgr.whichTile(hTile, vTile))
            bundleWriter.updateTile(vTile + bundleY, hTile + bundleX, tileBuf.array(),
              bundleMgr.tileSize())
          }
        }
        bundleWriter.close()
        (0 until 0).iterator
      }).collect()
      summaryBins.unpersist()
    }

    def writeConf(): Unit = {
      // Falls back to wkid 0 when the features have no spatial reference.
      val srid: Int = features.metadata.sref.map{_.getID}.getOrElse(0)

      // The origin is the upper-left corner of the extent, matching rows counted downward from
      // ymax.
      val jsConf: JObject = ("origin" -> (("x" -> extent.getXMin) ~ ("y" -> extent.getYMax)))~
        ("extent" -> (("xmin" -> extent.getXMin) ~
          ("ymin" -> extent.getYMin) ~
          ("xmax" -> extent.getXMax) ~
          ("ymax" -> extent.getYMax))) ~
        ("geodataXform" -> (("spatialReference" ->
          (("wkid" -> srid) ~
            ("latestWkid" -> srid))) ~
          ("type" -> "IdentityXform"))) ~
        ("LODInfos" -> (("resolutions" -> List(resolution)) ~
          ("levels" -> List(0)) ~
          ("dpi" -> 0) ~
          ("type" -> "RasterLODInfos"))) ~
        ("blockWidth" -> blockWidth) ~
        ("blockHeight" -> blockHeight) ~
        ("bandCount" -> nBands) ~
        ("pixelType" -> pxType) ~
        ("pixelSizeX" -> resolution) ~
        ("pixelSizeY" -> resolution) ~
        ("format" -> "Cache/RAW") ~
        ("compressionType" -> "") ~
        ("firstPyramidLevel" -> 0) ~
        ("maximumPyramidLevel" -> 0) ~
        ("packetSize" -> pktSize) ~
        ("compressionQuality" -> 0) ~
        ("pyramidResamplingType" -> 0) ~
        ("type" -> "RasterInfo")

      val confLoc: String = s"$location/conf.json"
      // The file is opened with java.io, so the location must be a path on the driver's local file
      // system.
      val confOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(confLoc)))
      confOut.write(JsonMethods.pretty(JsonMethods.render(jsConf)).getBytes("US-ASCII"))
      confOut.close()
    }

  }

  /**
   * Finds byte positions within the tiles of one bundle whose upper-left pixel is column left and
   * row top. A tile holds nBands planes of pxPerTile samples and then a bit mask. For 256x256
   * tiles, 1 band and 8-byte samples, that is 524288 + 8192 = 532480 bytes.
   */
  class BundleOrganizer(packetSize: Int, nBands: Int,
                        blockWidth: Int, blockHeight: Int,
                        pxSize: Int, left: Int, top: Int) {
    val pxPerTile: Int = blockWidth * blockHeight // assumes block size constant across pyramids
    val tilesInBundle: Int = packetSize * packetSize
    val bandSize: Int = pxPerTile * pxSize
    val maskSize: Int = NumberUtil.ceilDiv(pxPerTile, 8)
    val bytesPerTile: Int = (bandSize * nBands) + maskSize

    /**
     * State set by setCell and read by every position method, so one instance serves one cell at a
     * time.
     */
    var colOff: Int = _
    var rowOff: Int = _
    var ty: Int = _
    var tx: Int = _
    var tileNum: Int = _

    /**
     * Rows count down from top. Cell (left+300, top-5) with 256-pixel tiles and packet 4 gives tx
     * 1, ty 0, tile 1 and pixel index 44 + 256*5 = 1324.
     */
    def setCell(cellCol: Int, cellRow: Int): Unit = {
      require(cellCol >= left && cellRow <= top, s"cell wrt bundle origin col=" +
        s"$cellCol,x0=$left;row=$cellRow,y0=$top")
      colOff = cellCol - left
      rowOff = top - cellRow
      ty = rowOff / blockHeight
      tx = colOff / blockWidth
      tileNum = whichTile(tx, ty)
    }

    /**
     * The bundle-level positions assume the bundle's tiles laid end to end in tile-number order.
     */
    def cellPosInBundle(bandNum: Int): Int = cellPosInTile(bandNum) + (tileNum * bytesPerTile)

    /**
     * Bands are stored as separate planes: band b of pixel p is at 8*p + b*bandSize; band 1 of
     * pixel 1324 is at 10592 + 524288.
     */
    def cellPosInTile(bandNum: Int): Int = (pxSize * pxIndex) + (bandNum * bandSize)

    /**
     * Bits are filled from the high end, so pixel 0 is 0x80 of mask byte 0 and pixel 9 is 0x40 of
     * byte 1.
     */
    def maskBit(): Int = 1 << (7 - (pxIndex % 8))

    def maskPosInBundle(): Int = (tileNum * bytesPerTile) + maskPosInTile()

    def maskPosInTile(): Int = (nBands * bandSize) + (pxIndex / 8)

    def tilePos(hTile: Int, vTile: Int): Int = whichTile(hTile, vTile) * bytesPerTile

    def tileSize(): Int = bytesPerTile

    def totalSize(): Int = tilesInBundle * bytesPerTile

    def whichTile(): Int = tileNum

    /**
     * Tiles are numbered row by row within the bundle.
     */
    def whichTile(hTile: Int, vTile: Int): Int = hTile + (vTile * packetSize)

    // convert cell row-col to pixel offset
    private def pxIndex: Int = (colOff % blockWidth) + (blockWidth * (rowOff % blockHeight))
  }

  /** Exactly one partition per bundle; partitions are numbered row by row across the bundles. */
  final class BundlePartitioner(val horzPixels: Int, val vertPixels: Int,
                                val packetSize: Int,
                                val blockWidth: Int, val blockHeight: Int,
                                val horzBase: Int, val vertBase: Int) extends Partitioner {

    /**
     * Spark compares partitioners to decide whether data is already partitioned, so all seven
     * parameters take part in equality and the hash.
     */
    override def equals(other: Any): Boolean = other match {
      case that: BundlePartitioner =>
        (horzPixels == that.horzPixels ) &&
          (vertPixels == that.vertPixels ) &&
          packetSize == that.packetSize &&
          blockWidth == that.blockWidth &&
          blockHeight == that.blockHeight &&
          horzBase == that.horzBase &&
          vertBase == that.vertBase
      case _ => false
    }

    override def hashCode(): Int = {
      7 * (11 * (13 * (17 * (19 * (23 * (29 + horzPixels) + vertPixels) + packetSize) + blockWidth)
        + blockHeight) + horzBase) + vertBase
    }

    /**
     * Rounds up so partial bundles at the right and bottom edges still get a partition; 3000
     * columns over 4x256-pixel bundles gives 3.
     */
    val nHorzBundles: Int = NumberUtil.ceilDiv(horzPixels, packetSize * blockWidth)
    val nVertBundles: Int = NumberUtil.ceilDiv(vertPixels, packetSize * blockHeight)

    /**
     * Reverses the row-by-row numbering; partition 4 with 3 bundles per row starts at tile column
     * 4 and tile row 4.
     */
    def firstTileColumn(partn: Int): Int = (partn % nHorzBundles) * packetSize

    def firstPixelColumn(partn: Int): Int = (firstTileColumn(partn) * blockWidth) + horzBase

    def firstTileRow(partn: Int): Int = (partn / nHorzBundles) * packetSize

    def firstPixelRow(partn: Int): Int = vertBase - (firstTileRow(partn) * blockHeight)

    override def getPartition(key: Any): Int = key match {
      // Cells are never left of horzBase or above vertBase, so the integer divisions act on
      // non-negative distances and round down to the bundle.
      case g: GridMesh.GridBin =>
        val hPx: Long = g.x
        val vPx: Long = g.y
        (nHorzBundles * ((vertBase - vPx) / blockHeight / packetSize)
          + ((hPx - horzBase) / blockWidth / packetSize)).toInt
      // Only GridBin keys are expected; any other key stops the job.
      case other: AnyRef => throw new Exception("internal error partitioning bundles - " + other.getClass)
    }

    override def numPartitions(): Int = nHorzBundles * nVertBundles
  }

  object BundlePartitioner extends Serializable {
    /**
     * Lets callers build the partitioner without new, as writeTiles does.
     */
    def apply(horzPixels: Int, vertPixels: Int,
              packetSize: Int,
              blockWidth: Int, blockHeight: Int,
              horzBase: Int, vertBase: Int): BundlePartitioner = new BundlePartitioner(horzPixels,
      vertPixels, packetSize,
      blockWidth, blockHeight, horzBase, vertBase)
  }

}
