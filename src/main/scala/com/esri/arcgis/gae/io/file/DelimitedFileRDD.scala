/*
 * Reads every file under a root directory as delimited text and turns each record into a Feature
 * whose values follow the schema in metadata. getPartitions cuts each file into block-sized byte
 * ranges, one partition per range, with consecutive indices across all files. compute opens the
 * file of one partition, seeks to its start and lets a DelimitedFileReader bounded to that range
 * yield records, which are parsed field by field. estimateCount scales the total byte count by the
 * average record length read from the first partition's file. The Hadoop configuration reaches
 * executors through a broadcast.
 */
package com.esri.arcgis.gae.io.file

import java.io.IOException
import java.nio.charset.Charset

import com.esri.arcgis.gae._
import com.esri.arcgis.gae.io.util._
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.util.NextIterator
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.{Partition, SerializableWritable, TaskContext}

class DelimitedFileRDD(@transient ga: GAContext,
                                            @transient conf: Configuration,
                                            path: String,
                                            @transient val metadata: FeatureMetadata,
                                            fieldDelim: Char,
                                            recordTerm: Char,
                                            hasHeaderRow: Boolean,
                                            val encoding: String = "UTF-8",
                                     quoteChar: Option[Char] = None)
  extends FeatureRDD(ga, Nil) {

  /**
   * Wrapping the configuration in SerializableWritable lets it be broadcast and read back on
   * executors.
   */
  val broadcastConf = ga.sparkContext.broadcast(new SerializableWritable(conf))
  val recordFields = metadata.schema.fields

  /**
   * Rebuilt from the encoding name wherever it is first used, so it is not carried along when the
   * RDD is serialized.
   */
  @transient lazy val charset = Charset.forName(encoding)

  override def estimateCount: Option[Long] = {
    // estimate based on a sample partition
    if (partitions.length == 0) return Some(0)
    // total bytes over all partitions
    val totalBytes = partitions.map(_.asInstanceOf[DelimitedFilePartition]).map(p ⇒ p.byteEnd - p.byteStart).sum
    // Before any record is read, the total length is known; for example, 1,000,000 bytes.
    if (totalBytes < 0) return None
    // average line length in the file of the sample partition
    val samplePart = partitions.take(1)(0).asInstanceOf[DelimitedFilePartition]
    val path = new Path(samplePart.path)
    val conf = broadcastConf.value.value
    val fs = path.getFileSystem(conf)
    using(fs.open(path)) { is ⇒
      val reader = new DelimitedFileReader(
        is, fieldDelim, recordTerm, hasHeaderRow, 0L, None, charset)
      var count = 0
      // The range has 51 steps, so at most 51 records are sampled from the start of the file.
      for (_ ← 0 to 50 if reader.readNext()) {
        count += 1
      }
      // position() is the byte offset reached by the reader; for example, 5,100 bytes over 51
      // records gives 100 bytes per record, and 1,000,000 / 100 gives an estimate of 10,000.
      val averageLineLength = reader.position() / count.toDouble
      if (averageLineLength <= 0) return None
      Some(math.round(totalBytes / averageLineLength))
    }
  }

  override def getPreferredLocations(split: Partition): Seq[String] = {
    split match {
      case fp: DelimitedFilePartition ⇒ FileUtil.resolveExecutorHosts(fp.hosts)
      case _ ⇒ Nil
    }
  }

  override protected def getPartitions: Array[Partition] = {
    val rootDirectory = new Path(path)
    val fs = rootDirectory.getFileSystem(broadcastConf.value.value)
    if (!fs.exists(rootDirectory)) {
      throw new IOException(s"Directory does not exist or is not accessible: $rootDirectory")
    }
    if (!fs.isDirectory(rootDirectory)) {
      throw new IOException(s"Not a valid directory: $rootDirectory")
    }

    // create partitions using Hadoop FileSystem API
    var index = -1
    // Index is shared across every file, so partition indices run from 0 without gaps over the
    // whole directory.
    FileUtil.getFilesWithRelativePath(fs, rootDirectory).flatMap { case (fileStatus, relativePath) ⇒
      // return a sequence of partition definitions (one partition per block-sized range, 32 MB by default)
      val blockSize = {
        // Uses the file system's block size when it reports one, otherwise 32 MB.
        if (fileStatus.getBlockSize > 0) fileStatus.getBlockSize
        else 32 * 1024 * 1024
      }
      FileUtil.calcRanges(fileStatus.getLen, blockSize).map { case (start, end) ⇒
        index += 1
        // At most three host names are kept from the block locations covering the range.
        new DelimitedFilePartition(index, fileStatus.getPath.toString, relativePath.toString,
          start, end, fs.getFileBlockLocations(fileStatus, start, end - start).flatMap(_.getHosts).take(3), None, None)
      }
    }.toArray
  }

  override def compute(split: Partition, context: TaskContext) = new NextIterator[Feature] {
    private val part = split.asInstanceOf[DelimitedFilePartition]

    private val path = new Path(part.path)
    private val conf = broadcastConf.value.value
    private val fs = path.getFileSystem(conf)
    private val is = fs.open(path)
    // Seeking to byteStart is required because the reader is given byteStart as its offset and is
    // limited to the range's length.
    is.seek(part.byteStart)

    private val reader = new DelimitedFileReader(is, fieldDelim, recordTerm,
      hasHeaderRow, part.byteStart, Some(part.byteEnd - part.byteStart), charset, quoteChar)

    // One parser per schema field, matched by position to the record's values.
    private val parsers = recordFields.map(field ⇒ FileUtil.stringToPrimitiveTypeParser(field.dataType))

    // Closes the stream when the task finishes, even if the iterator is not read to the end.
    context.addTaskCompletionListener[Unit] { context ⇒ if (is != null) is.close() }

    override def getNext: Feature = {
      if (reader.readNext()) {
        val values = new Array[Any](recordFields.length)
        // When a record has fewer values than the schema, the remaining slots stay null; extra
        // values beyond the schema are ignored.
        val max = math.min(values.length, reader.valueCount)
        for (i <- 0 until max) {
          val value = reader.getValue(i)
          if (value == null || value.isEmpty) values(i) = null
          else {
            try values(i) = parsers(i).apply(value)
            catch {
              // values that fail to parse become null
              case e if scala.util.control.NonFatal(e) => values(i) = null
            }
          }
        }
        Feature(values, null, null)
      }
      else {
        // Setting EOF tells NextIterator that there are no more features, so the null returned
        // here is not emitted.
        EOF = true
        null
      }
    }

    override def cleanup(): Unit = if (is != null) is.close()
  }
}
