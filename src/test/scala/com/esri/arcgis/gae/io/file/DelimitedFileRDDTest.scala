/*
 * Writes CSV text into a temporary folder and reads it with DelimitedFileRDD under a 64-byte block
 * size, so each file splits into several byte ranges and records cross the range edges. The test
 * checks that every record comes back exactly once, typed by the metadata. It covers quoting,
 * blank lines, CRLF, a missing final terminator and skipped underscore and dot files. It also
 * checks the count estimate taken from the first range's file and the errors for a bad path or
 * charset.
 */
package com.esri.arcgis.gae.io.file

import java.io.IOException
import java.nio.charset.StandardCharsets.{UTF_16, UTF_8}
import java.nio.file.{Files, Path}

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.rdd.FeatureMetadata
import org.apache.hadoop.conf.Configuration
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DelimitedFileRDDTest {

  /**
   * Columns map by position: b.csv's header names only two fields, yet its records fill all five.
   */
  private val metadata = FeatureMetadata(StructType(Seq(StructField("id", IntegerType), StructField("name", StringType),
    StructField("score", DoubleType), StructField("flag", BooleanType), StructField("big", LongType))))

  // A blank line starts at byte 64 and a record straddles byte 128; the last record has no terminator.
  private val handWritten = "id,name,score,flag,big\n1,\"Smith, J\",1.5,true,10\n3,,2.25,no,300\r\n\n2,plain,abc,TRUE,x\n" +
    " 4 , spaced ,-1e2,false,40\n5,\"a,b,c\",0.5,true,50\n6,last,,,"

  private def write(path: Path, text: String): Unit = {
    Files.createDirectories(path.getParent)
    Files.write(path, text.getBytes(UTF_8))
  }

  @Test
  def readsEveryRecordOnceAcrossRanges(@TempDir dir: Path): Unit = {
    write(dir.resolve("a.csv"), handWritten)
    // Records 100 to 299 of varying length, some ending in CRLF, blank lines between some.
    val generated = (100 until 300).map(i => s"$i,${"n" * (i % 13)},$i.5,true,$i${if (i % 5 == 0) "\r\n" else "\n"}" +
      (if (i % 7 == 0) "\n" else ""))
    write(dir.resolve("sub/b.csv"), generated.mkString("id,name\n", "", ""))
    // Each of these files holds id 9, which the id assertion below would expose if any of them
    // were read.
    Seq("_SUCCESS", ".b.csv.crc", "_tmp/c.csv").foreach(name => write(dir.resolve(name), "9,hidden\n"))

    val conf = new Configuration()
    // Splits files into 64-byte ranges; the disabled cache makes the local file system take this
    // conf instead of reusing a cached instance built with another.
    conf.setLong("fs.local.block.size", 64)
    conf.setBoolean("fs.file.impl.disable.cache", true)
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
    try {
      val ga = new GAContext(sc)
      val rdd = new DelimitedFileRDD(ga, conf, dir.toString, metadata, ',', '\n', true, quoteChar = Some('"'))
      val lengths = Seq("a.csv", "sub/b.csv").map(name => Files.size(dir.resolve(name)))
      // Each file gives length / 64 + 1 ranges, so a file of 130 bytes gives 3.
      assertEquals(lengths.map(_ / 64 + 1).sum, rdd.partitions.length)
      assertEquals(Set("a.csv", "sub/b.csv"), rdd.partitions.map(_.asInstanceOf[DelimitedFilePartition].relativePath).toSet)

      val rows = rdd.collect().map(_.attributes.toSeq)
      // Comparing the full sorted list also catches a record read twice by neighbouring ranges,
      // and shows that header lines produce no row.
      assertEquals((Seq(1, 2, 3, 4, 5, 6) ++ (100 until 300)).sorted, rows.map(_.head.asInstanceOf[Int]).sorted.toSeq)
      val byId = rows.map(r => r.head -> r).toMap
      assertEquals(Seq(1, "Smith, J", 1.5, true, 10L), byId(1))
      // "abc" and "x" fail to parse and become null, while "TRUE" is read regardless of case.
      assertEquals(Seq(2, "plain", null, true, null), byId(2))
      // The empty name becomes null and "no" becomes false.
      assertEquals(Seq(3, null, 2.25, false, 300L), byId(3))
      // Spaces around values are trimmed, and -1e2 parses as -100.0.
      assertEquals(Seq(4, "spaced", -100.0, false, 40L), byId(4))
      assertEquals(Seq(5, "a,b,c", 0.5, true, 50L), byId(5))
      // The empty trailing fields of the unterminated last record become nulls.
      assertEquals(Seq(6, "last", null, null, null), byId(6))
      assertEquals(Seq(125, "n" * 8, 125.5, true, 125L), byId(125))

      // The estimate scales the total bytes by the average record length at the start of the first range's file.
      val first = rdd.partitions(0).asInstanceOf[DelimitedFilePartition].relativePath
      // Which file the first partition reads is not fixed, so the expected average is computed for
      // either one.
      val average = if (first == "a.csv") (handWritten.length + 1) / 6.0 else generated.take(51).mkString("id,name\n", "", "").length / 51.0
      assertEquals(Some(math.round(lengths.sum / average)), rdd.estimateCount)

      val unquoted = new DelimitedFileRDD(ga, conf, dir.toString, metadata, ',', '\n', true)
      // Without a quote character, the comma inside "Smith, J" splits the field, shifting 1.5 into
      // flag and true into big, which parse as false and null.
      assertEquals(Seq(1, "\"Smith", null, false, null), unquoted.collect().find(_(0) == 1).get.attributes.toSeq)

      // The folder does not exist; the next case passes a file where a folder is expected.
      val missing = new DelimitedFileRDD(ga, conf, dir.resolve("none").toString, metadata, ',', '\n', false)
      assertTrue(assertThrows(classOf[IOException], () => missing.partitions).getMessage.startsWith("Directory does not exist"))
      val file = new DelimitedFileRDD(ga, conf, dir.resolve("a.csv").toString, metadata, ',', '\n', false)
      assertTrue(assertThrows(classOf[IOException], () => file.partitions).getMessage.startsWith("Not a valid directory"))
      // The reader compares single bytes, so validation refuses UTF-16.
      DelimitedFileReader.validate(',', '\n', '"', UTF_8)
      assertThrows(classOf[IllegalArgumentException], () => DelimitedFileReader.validate(',', '\n', '"', UTF_16))
    } finally sc.stop()
  }
}
