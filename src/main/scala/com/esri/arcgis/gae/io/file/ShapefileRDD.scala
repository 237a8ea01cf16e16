/*
 * Reads every shapefile under a directory, filtered by a glob pattern, as a Spark RDD of features,
 * with each file split into partitions of contiguous record ranges. Partitions are built when the
 * RDD is constructed. The first partition's file supplies the metadata, and counts are summed from
 * the partition ranges without reading any records. On executors, compute opens the partition's
 * file through the broadcast Hadoop configuration. When validation is on, it checks each file's
 * first partition against the RDD metadata, then streams features until the range is exhausted.
 */
package com.esri.arcgis.gae.io.file

import java.io.IOException

import com.esri.arcgis.gae.io.shp.{DBaseDataType, DBaseField, Shapefile}
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.{GAContext, Feature}
import com.esri.arcgis.st.geometry._
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{GlobFilter, Path}
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.{SerializableWritable, TaskContext}
import org.apache.spark.sql.types.{BooleanType, ByteType, TimestampType, DoubleType, FloatType, IntegerType, LongType, ShortType, StringType, StructField, StructType}

/**
  * Represents an RDD of features as a shapefile dataset.
  * @param ga GAContext.
  * @param conf A Hadoop Configuration.
  * @param path Path to a directory containing shapefiles.
  * @param globFilter Glob pattern used to filter files, defaults to "*.[sS][hH][pP]".
  * @param maxRecordsPerPartition Optional maximum number of records to read per partition.
  * @param validatePartitionSchema Optionally validate the metadata of the first partition of each file.
  */
class ShapefileRDD(@transient ga: GAContext, @transient conf: Configuration, @transient path: String, @transient globFilter: String = "*.[sS][hH][pP]",
                   @transient maxRecordsPerPartition: Int = 50000, validatePartitionSchema: Boolean = true
                  ) extends FeatureRDD(ga, Nil) {

  /**
   * Hadoop Configuration is not serializable and the conf field is transient, so compute on
   * executors reads this broadcast wrapped copy instead.
   */
  val broadcastConf: Broadcast[SerializableWritable[Configuration]] = ga.sparkContext.broadcast(new SerializableWritable(conf))

  // Accessing partitions runs getPartitions during construction, so a missing path or a
  // non-directory fails here, and so does a directory whose matching files yield no partitions.
  if (partitions.length == 0) {
    throw new IOException("Dataset contains no shapefiles")
  }

  override val metadata = {
    // Only the first partition's file defines the metadata; other files are compared against it
    // later in compute.
    val firstShapefile = Shapefile.get(conf, new Path(partitions(0).asInstanceOf[ShapefilePartition].path))
    createFeatureMetadata(firstShapefile)
  }

  def createFeatureMetadata(shapefile: Shapefile) = {
    // Each dBase field maps to a nullable Spark SQL field by its Java type; a Java type outside
    // these cases raises a MatchError.
    val schema = StructType(shapefile.readSchema.toArray.map(_.asInstanceOf[DBaseField]).map{ f =>
      val name = f.getName
      val dataType = f.getJavaType match {
        case DBaseDataType.JavaType.BOOLEAN => BooleanType
        case DBaseDataType.JavaType.BYTE => ByteType
        case DBaseDataType.JavaType.TIMESTAMP => TimestampType
        case DBaseDataType.JavaType.DOUBLE => DoubleType
        case DBaseDataType.JavaType.FLOAT => FloatType
        case DBaseDataType.JavaType.INT => IntegerType
        case DBaseDataType.JavaType.LONG => LongType
        case DBaseDataType.JavaType.SHORT => ShortType
        case DBaseDataType.JavaType.STRING => StringType
      }
      StructField(name, dataType, nullable = true)
    }.toSeq)
    FeatureMetadata(schema, Option(shapefile.readSpatialReference), geometryType = Option(shapefile.readGeometryType))
  }

  /**
   * Sums recordEnd minus recordStart over all partitions; each file's ranges are contiguous from 0
   * to its record count, so this equals the total record count.
   */
  override def fastCount: Some[Long] = Some(partitions.map(_.asInstanceOf[ShapefilePartition])
    .map(p => p.recordEnd - p.recordStart).sum)

  override def estimateCount: Some[Long] = fastCount

  override protected def getPartitions: Array[org.apache.spark.Partition] = {
    var index = -1
    val rootDirectory = new Path(path)
    val fs = rootDirectory.getFileSystem(conf)
    if (fs.exists(rootDirectory)) {
      if (fs.isDirectory(rootDirectory)) {
        FileUtil.getFilesWithRelativePath(fs, rootDirectory, new GlobFilter(globFilter)).flatMap { case (fileStatus, relativePath) =>
          val shapefile = Shapefile.get(fs, fileStatus.getPath)
          val recordCount = shapefile.getRecordCount
          val extent = shapefile.readExtent.toEnvelope
          // For example, 120000 records with a maximum of 50000 gives ceil(2.4) = 3 partitions,
          // covering 0–40000, 40000–80000 and 80000–120000. A file with zero records yields no
          // partitions.
          val numPartitions = Math.ceil(recordCount.toDouble / maxRecordsPerPartition).toInt
          for (i <- 0 until numPartitions) yield {
            // The index counter is shared across files, so partition indexes run consecutively
            // from 0 over the whole dataset.
            index += 1
            val start = (i * recordCount / numPartitions).toInt
            val end = ((i + 1) * recordCount / numPartitions).toInt
            ShapefilePartition(index, fileStatus.getPath.toString, relativePath.toString, start, end, Option(extent), None)
          }
        }.toArray[org.apache.spark.Partition]
      } else {
        throw new IOException(s"Not a valid directory: $rootDirectory")
      }
    } else {
      throw new IOException(s"Directory does not exist or is not accessible: $rootDirectory")
    }
  }

  override def compute(split: org.apache.spark.Partition, context: TaskContext): Iterator[Feature] = new Iterator[Feature] {

    private val part = split.asInstanceOf[ShapefilePartition]

    private val shapefile = Shapefile.get(broadcastConf.value.value, new Path(part.path))

    // Make sure the first partition from each file has the same metadata as the RDD
    if (validatePartitionSchema && part.recordStart == 0) {
      // Equal metadata is accepted at once; only a mismatch falls through to the looser spatial
      // reference comparison below.
      val fileMetadata = createFeatureMetadata(shapefile)
      if (fileMetadata != metadata) {
        // Only check SRID if it is authoritative (i.e. greater than 0)
        val srid = fileMetadata.sref.map(_.getID).getOrElse(-4)
        // True if both define an SR or neither defines an SR, and SR IDs match if authoritative.
        val sameSref = { (fileMetadata.sref.isDefined == metadata.sref.isDefined) &&
          (if (srid > 0) srid == metadata.sref.map(_.getID).getOrElse(-8) else true)
        }
        val sameOthers = { (fileMetadata.schema == metadata.schema) &&
          (fileMetadata.actorIdField == metadata.actorIdField) &&
          (fileMetadata.geometryType == metadata.geometryType) &&
          (fileMetadata.timeType == metadata.timeType) &&
          (fileMetadata.timeReference == metadata.timeReference)
        }
        // With no positive SRID to compare, the spatial references must have identical WKT text.
        val accepted = sameOthers && sameSref &&
          (if (srid > 0) true else fileMetadata.sref.map(_.getText) == metadata.sref.map(_.getText)) // Compare WKTs as a last resort
        if (!accepted) {
          throw new IOException(s"Shapefile metadata does match the expected metadata : ${part.path}")
        }
      }
    }

    // Reads the half-open record range [recordStart, recordEnd) assigned to this partition.
    private val reader = shapefile.createFeatureReader(part.recordStart, part.recordEnd - part.recordStart)
    reader.open()

    // gotNext means the reader has advanced to a record not yet returned; completed means the
    // range is exhausted, which stops hasNext from calling reader.next again.
    private var gotNext = false
    private var completed = false

    // Closes the reader when the task finishes, which covers tasks that stop before the iterator
    // is exhausted.
    context.addTaskCompletionListener[Unit] { _ => if (reader != null) reader.close() }

    override def hasNext: Boolean = {
      if (!completed && !gotNext) {
        if (reader.next()) {
          gotNext = true
        } else {
          completed = true
          reader.close()
        }
      }
      !completed
    }

    override def next(): Feature = {
      // Calling hasNext first lets next work without a preceding hasNext, and clearing gotNext
      // makes the following hasNext advance the reader.
      hasNext
      gotNext = false
      Feature.apply(reader.getAttributes, reader.getGeometry, null)
    }
  }
}
