/*
 * Helpers for loading files into Spark. They resolve host names to non-loopback IP addresses and
 * recursively list visible files under a Hadoop root, pairing each with its path relative to that
 * root. They also parse strings into Spark primitive types, split a count into fixed-size ranges,
 * and map a shapefile's dBase fields to a Spark schema. The methods share no state and need no
 * call order.
 */
package com.esri.arcgis.gae.io.file

import java.net.InetAddress

import com.esri.arcgis.gae.io.shp.{DBaseDataType, DBaseField, Shapefile}
import com.esri.arcgis.gae.io.util.{HiddenPathFilter, NopPathFilter}
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path, PathFilter}
import org.apache.spark.sql.types._

import scala.util.Try
import scala.util.control.NonFatal

private[gae] object FileUtil {

  def resolveExecutorHosts(hostNames: Seq[String]): Seq[String] = {
    // Names that fail to resolve or resolve to a loopback address are dropped, so "localhost"
    // yields nothing and the result may be shorter than the input.
    hostNames.flatMap { hostName =>
      try {
        val addr = InetAddress.getByName(hostName)
        if (addr.isLoopbackAddress) {
          None
        } else {
          Some(addr.getHostAddress)
        }
      } catch {
        case NonFatal(_) => None
      }
    }
  }

  /**
   * Recursively finds all files under given path which are not hidden.
   */
  def getFilesWithRelativePath(fs: FileSystem, root: Path, fileFilter: PathFilter = NopPathFilter,
                               relativePath: Path = new Path(".")): Seq[(FileStatus, Path)] = {
    // The relative path starts at "." and grows by one directory name per recursion level;
    // fileFilter is applied only to files, never to directories.
    fs.listStatus(new Path(root, relativePath), HiddenPathFilter).flatMap {
      case fileStatus if fileStatus.isDirectory =>
        getFilesWithRelativePath(fs, root, fileFilter, new Path(relativePath, fileStatus.getPath.getName))
      case fileStatus if fileStatus.isFile && fileFilter.accept(fileStatus.getPath) =>
        Seq((fileStatus, new Path(relativePath, fileStatus.getPath.getName)))
      case _ =>
        Seq.empty
    }
  }

  def stringToPrimitiveDataType(value: String, dataType: DataType): Any = {
    // Null or empty input gives null, and so do parse failures and unlisted types, because Try
    // turns the failure into null.
    if (value == null || value.length == 0) {
      return null
    }
    Try[Any] {
      dataType match {
        case StringType => value
        case ByteType => value.toByte
        case ShortType => value.toShort
        case IntegerType => value.toInt
        case LongType => value.toLong
        case FloatType => value.toFloat
        case DoubleType => value.toDouble
        case BooleanType => value.toBoolean
        case _ => null
      }
    }.getOrElse(null)
  }

  /**
   * The returned parser throws on bad input, and unlisted types throw MatchError here; the Boolean
   * parser gives false for anything but "true" in any case.
   */
  def stringToPrimitiveTypeParser(dataType: DataType): String => Any = dataType match {
    case StringType => value => value
    case ByteType => _.toByte
    case ShortType => _.toShort
    case IntegerType => _.toInt
    case LongType => _.toLong
    case FloatType => _.toFloat
    case DoubleType => _.toDouble
    case BooleanType => java.lang.Boolean.parseBoolean(_)
  }

  def dataTypeFromPrimitiveStringType(stringType: String): Option[DataType] = {
    stringType match {
      case "string" => Some(StringType)
      case "double" => Some(DoubleType)
      // "integer" maps to LongType, not IntegerType.
      case "integer" => Some(LongType)
      case _ => None
    }
  }

  /**
   * calcRanges(10, 4) gives (0,4),(4,8),(8,10); calcRanges(8, 4) also ends with the empty range
   * (8,8); rangeSize 0 makes the range throw.
   */
  def calcRanges(value: Long, rangeSize: Long): Seq[(Long, Long)] = {
    for {
      i <- 0L to value by rangeSize
    } yield (i, math.min(i + rangeSize, value))
  }

  def getShapefileSchema(shapefile: Shapefile): StructType = {
    val fields = shapefile.readSchema().toArray.map(_.asInstanceOf[DBaseField]).map { f =>
      val name = f.getName
      // A Java type outside these cases throws MatchError; every field comes out nullable.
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
    }
    StructType(fields)
  }
}
