/*
 * Exercises a where-clause parser that turns SQL-like text into parameterized SQL, a list of
 * referenced fields and a feature filter, along with field-list filters and query filters that
 * combine both. Parsing returns a Try, which the tests read with get, toOption or failed. A parsed
 * clause is either checked against a Spark StructType by validateAgainstSchema, or turned by
 * createFilter over a FeatureSchema into a filter. That filter judges one feature with accept or a
 * whole wrapped RDD with filterRDD. One test runs a local SparkContext and another changes the JVM
 * default time zone, and each restores that state in a finally block.
 */
package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.gae.rdd.{FeatureMetadata, WrappedFeatureRDD}
import com.esri.arcgis.gae.{Feature, GAContext, MissingFieldsException}
import com.esri.arcgis.st.FeatureSchema
import com.esri.arcgis.st.geometry.MapEnvelope
import com.esri.arcgis.st.time.{Instant, Interval}
import com.esri.core.geometry.Envelope
import org.apache.spark.sql.types._
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success}

class WhereClauseTest {

  /**
   * Later tests write these names as POP, name and x and still resolve them, so field lookup
   * ignores case; the three types cover string, integer and double comparisons.
   */
  private val schema = StructType(Seq(StructField("NAME", StringType), StructField("pop", IntegerType),
    StructField("X", DoubleType)))

  @Test
  def parameterizesStringLiterals(): Unit = {
    // Each quoted string, including 'O''Hara' with its doubled quote, becomes one ? parameter,
    // while numeric literals such as -5, 1.5 and 2 stay inline in the SQL.
    val where = WhereClause("NAME = 'O''Hara' AND (pop > -5 OR NAME IN ('a', 'b')) AND X BETWEEN 1.5 AND 2").get
    assertEquals("NAME = ? AND (pop > -5 OR NAME IN (?, ?)) AND X BETWEEN 1.5 AND 2", where.parameterizedSql)
    // Parameters keep text order, and the doubled quote comes back as a single one.
    assertEquals(Seq("O'Hara", "a", "b"), where.parameters)
    // NAME is used twice but listed once, so references are unique and in order of first use.
    assertEquals(Seq("NAME", "pop", "X"), where.fieldReferences)
    assertEquals(Success(schema), where.validateAgainstSchema(schema))
    // A null text, an unterminated string literal and a NOT with no operator after it all give a
    // Failure instead of throwing; for the unterminated literal that failure is an
    // IllegalArgumentException.
    assertTrue(WhereClause(null).isFailure)
    assertTrue(WhereClause("NAME = 'x").failed.get.isInstanceOf[IllegalArgumentException])
    assertTrue(WhereClause("pop NOT 3").isFailure)
  }

  @Test
  def filtersFeatures(): Unit = {
    // The context is stopped in finally, so a failed assertion does not leave it running for other
    // tests.
    val sc = new SparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"))
    try {
      // Values are in schema order NAME, pop, X; Sx has a null pop and the fourth row has a null
      // NAME and X, to show how nulls fare under each operator.
      val rows = Seq[Array[Any]](Array("Salem", 20, 1.0), Array("Boston", 5, 3.0), Array("Sx", null, 2.5),
        Array(null, 12, null), Array("Rome", 7, 1.5))
      val metadata = FeatureMetadata(schema)
      // The features have no geometry or time, so only attribute predicates act; two partitions
      // make filterRDD run over more than one slice.
      val rdd = new WrappedFeatureRDD(new GAContext(sc), sc.parallelize(rows.map(new Feature(_, null, null)), 2), metadata)
      // Parses and filters, checks that the result keeps the very same metadata object, and
      // returns the set of NAME values that passed.
      def names(sql: String): Set[Any] = {
        val filtered = WhereClause(sql).get.createFilter(FeatureSchema(schema)).filterRDD(rdd)
        assertSame(metadata, filtered.metadata)
        filtered.collect().map(_(0)).toSet
      }
      // Trace: pop >= 7 keeps Salem (20), the null-name row (12) and Rome (7). Salem then matches
      // LIKE 'S%', and Rome passes because its X of 1.5 is not in (1, 3). The null-name row has a
      // null X, so neither side holds.
      assertEquals(Set("Salem", "Rome"), names("POP >= 7 AND (name LIKE 'S%' OR NOT X IN (1, 3))"))
      // NOT pop > 7 holds for Boston (5) and Rome (7); Sx, with a null pop, is not kept, so NOT
      // over a null comparison does not count as true.
      assertEquals(Set("Boston", "Rome"), names("NOT pop > 7 OR name = 'nobody'"))
      // BETWEEN includes both ends: Boston's X of 3.0 passes along with Sx's 2.5.
      assertEquals(Set("Boston", "Sx"), names("x BETWEEN 2 AND 3"))
      // Salem (1.0) and Rome (1.5) lie outside 2..3, and the null-X row passes only through IS
      // NULL, which puts its null name in the set.
      assertEquals(Set("Salem", "Rome", null), names("X NOT BETWEEN 2 AND 3 OR X IS NULL"))
      // '_' matches exactly one character and '%' any run, so only names with o as the second
      // letter pass: Boston and Rome.
      assertEquals(Set("Boston", "Rome"), names("NAME LIKE '_o%' AND pop IS NOT NULL"))
      // Sx also has no o, but its null pop keeps NOT pop IN (5, 12) from being true.
      assertEquals(Set("Salem"), names("NAME NOT LIKE '%o%' AND NOT pop IN (5, 12)"))
      // A clause that names a field absent from the schema still parses, but createFilter throws.
      assertThrows(classOf[IllegalArgumentException], () => WhereClause("AREA > 1").get.createFilter(FeatureSchema(schema)))
    } finally sc.stop()
  }

  @Test
  def readsDateLiteralsInUtc(): Unit = {
    // The saved zone comes back in finally; New York is far enough from UTC that a literal read in
    // local time would miss the stored value.
    val zone = java.util.TimeZone.getDefault
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"))
    try {
      val seenSchema = FeatureSchema(StructType(Seq(StructField("SEEN", TimestampType))))
      // Instant(y, m, d) is UTC midnight, as the debugString test shows for 2020-01-02.
      val seen = new Feature(Array[Any](new java.sql.Timestamp(Instant(2022, 12, 31).milliseconds)), null, null)
      // Both the DATE literal and the TIMESTAMP literal equal the stored value only if they are
      // read as UTC, since the default zone is now New York.
      assertTrue(WhereClause("SEEN = DATE '2022-12-31'").get.createFilter(seenSchema).accept(seen))
      assertTrue(WhereClause("SEEN = TIMESTAMP '2022-12-31 00:00:00'").get.createFilter(seenSchema).accept(seen))
      // Date literals are not turned into ? parameters; the text stays as written.
      assertEquals("SEEN < DATE '2022-12-31'", WhereClause("SEEN < DATE '2022-12-31'").get.parameterizedSql)
    } finally java.util.TimeZone.setDefault(zone)
  }

  @Test
  def reportsMissingFields(): Unit = {
    // area appears twice and Zone once; the expected list has each once, in order of first use and
    // with the case as written.
    val where = WhereClause("area > 1 AND Name = 'a' OR Zone IN (1, 2) OR area < 0").get
    val whereMissing = Failure(MissingFieldsException(Seq("area", "Zone"), Some("WhereClause")))
    assertEquals(whereMissing, where.validateAgainstSchema(schema))
    // The field filter ignores case when it matches name and POP, and it reports its failures with
    // the context FieldFilter.
    assertEquals(Failure(MissingFieldsException(Seq("Y"), Some("FieldFilter"))),
      FieldFilter("name, Y, POP").validateAgainstSchema(schema))
    assertEquals(Success(schema), FieldFilter("x,NAME").validateAgainstSchema(schema))
    // When both parts fail, QueryFilter reports the field filter's failure; when the field filter
    // passes, it passes on the where clause's failure.
    assertEquals(Failure(MissingFieldsException(Seq("Y"), Some("FieldFilter"))),
      QueryFilter(FieldFilter("Y"), Some(where)).validateAgainstSchema(schema))
    assertEquals(whereMissing, QueryFilter(FieldFilter("x"), Some(where)).validateAgainstSchema(schema))
    // When every part passes, the input schema comes back unchanged.
    assertEquals(Success(schema), QueryFilter(FieldFilter("x"), WhereClause("X > 1").toOption).validateAgainstSchema(schema))
  }

  @Test
  def debugString(): Unit = {
    // An empty filter prints * for fields and leaves the other three parts blank.
    assertEquals("fields=*;where=;extent=;interval=", QueryFilter().debugString)
    // Field names are joined by commas without spaces, and the where text is wrapped in single
    // quotes without its own quotes being escaped.
    assertEquals("fields=[a,b];where='a = 'x'';extent=;interval=",
      QueryFilter(FieldFilter("a, b"), WhereClause("a = 'x'").toOption).debugString)
    val interval = Interval(Instant(2020, 1, 2), Instant(2020, 1, 3, 4))
    // An empty envelope with no spatial reference prints as nothing, while the interval prints as
    // JSON with UTC ISO times.
    assertEquals("""fields=*;where=;extent=;interval={"start":"2020-01-02T00:00:00.000Z","end":"2020-01-03T04:00:00.000Z"}""",
      QueryFilter(filterExtent = Some(MapEnvelope(new Envelope(), null)), filterInterval = Some(interval)).debugString)
  }

  @Test
  def parsesFieldFilters(): Unit = {
    // Both null and * (spaces trimmed) give the shared AllFields object, not merely an equal one.
    assertSame(AllFields, FieldFilter(null: String))
    assertSame(AllFields, FieldFilter(" * "))
    // Blank text gives an empty list, which filters any schema down to no fields.
    assertEquals(SomeFields(Nil), FieldFilter("  "))
    assertEquals(0, FieldFilter("  ").filter(schema).length)
    // Names are trimmed but keep their case.
    assertEquals(SomeFields(Seq("a", "B")), FieldFilter(" a ,B"))
    // The result follows schema order rather than list order, and uses the schema's own spelling
    // of each name.
    assertEquals(Seq("NAME", "X"), FieldFilter("x, name").filter(schema).fieldNames.toSeq)
  }
}
