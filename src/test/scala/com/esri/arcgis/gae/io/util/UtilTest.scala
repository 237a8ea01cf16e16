/*
 * Checks package-level helpers: resource closing with using, case-insensitive lookups and unique
 * naming added to StructType, splitting and relativizing Hadoop paths, lazy enumeration of a Java
 * iterator, and the numeric-type test. Each assertion pins one result, including the edge cases of
 * a missing name, a root path and an exhausted iterator.
 */
package com.esri.arcgis.gae.io.util

import java.net.URI

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.language.reflectiveCalls

class UtilTest {

  @Test
  def packageHelpers(): Unit = {
    class Resource { var closed = 0; def close(): Unit = closed += 1 }
    val resource = new Resource
    // The block sees closed still at 0 and returns 2; close then runs, and after the throwing call
    // closed is 2, so close also ran when the block threw, and the exception still propagated.
    assertEquals(2, using(resource)(_.closed + 2))
    assertThrows(classOf[IllegalStateException], () => using(resource)(_ => throw new IllegalStateException()))
    assertEquals(2, resource.closed)

    val schema = StructType(Seq(StructField("ID", IntegerType), StructField("Name", StringType), StructField("name_1", StringType)))
    // A missing name gives -1.
    assertEquals(Seq(1, -1, 0), schema.indexesOfIgnoreCase("NAME", "zz", "id"))
    assertEquals(2, schema.indexOfIgnoreCase("NAME_1"))
    // name clashes with Name ignoring case and name_1 is taken, so the suffix goes to 2; a free
    // name comes back as is.
    assertEquals("name_2", schema.uniqueName("name"))
    assertEquals("x", schema.uniqueName("x"))

    assertEquals(Seq("a", "b", "c"), new Path("/a/b/c").parts)
    // The scheme is dropped, and the root gives no parts.
    assertEquals(Seq("tmp", "x.csv"), new Path("file:///tmp/x.csv").parts)
    assertEquals(Seq(), new Path("/").parts)
    // The argument is the base: the result is the path relative to /a.
    assertEquals(new URI("b/c.csv"), new Path("/a/b/c.csv").relativize(new Path("/a")))

    // Reads the source only as far as the result is traversed.
    val source = java.util.Arrays.asList(1, 2, 3).iterator()
    assertEquals(Seq(1, 2), enumerate(source).take(2).toList)
    assertEquals(3, source.next())
    assertFalse(enumerate(source).hasNext)

    // Decimal and short types count as numeric; string does not.
    assertEquals(Seq(true, true, false), Seq(DecimalType(10, 2), ShortType, StringType).map(TypeUtil.isNumeric))
  }
}
