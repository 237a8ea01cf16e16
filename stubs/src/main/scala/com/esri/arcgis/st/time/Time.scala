// Stand-in for the time types of the analysis engine, which cannot be had here: written from this
// library's callers, with only the members they use.
package com.esri.arcgis.st.time

import java.sql.Timestamp

import org.joda.time.{DateTime, DateTimeZone}
import org.joda.time.format.{DateTimeFormat, ISODateTimeFormat}

/** A feature's time: an instant, or an interval from a start to an end instant. */
trait Time extends Serializable {
  def start: Instant

  def end: Instant
}

object Time {
  def isNullOrEmpty(time: Time): Boolean = time == null || time.start == null || time.end == null
}

/** Milliseconds since 1970-01-01T00:00:00Z. */
class Instant(val milliseconds: Long) extends Time with Ordered[Instant] {
  def start: Instant = this

  def end: Instant = this

  /** UTC, 23 characters: yyyy-MM-dd HH:mm:ss.SSS */
  def format: String = Instant.formatter.print(milliseconds)

  def toISO8601String: String = ISODateTimeFormat.dateTime().withZoneUTC().print(milliseconds)

  def toSqlTimestamp: Timestamp = new Timestamp(milliseconds)

  override def compare(that: Instant): Int = java.lang.Long.compare(milliseconds, that.milliseconds)

  override def equals(other: Any): Boolean = other match {
    case that: Instant => milliseconds == that.milliseconds
    case _ => false
  }

  override def hashCode: Int = milliseconds.hashCode

  override def toString: String = toISO8601String
}

object Instant {
  private val formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC()

  def apply(milliseconds: Long): Instant = new Instant(milliseconds)

  /** Also takes java.sql.Date and Timestamp, both kinds of Date. */
  def apply(date: java.util.Date): Instant = if (date == null) null else new Instant(date.getTime)

  def apply(instant: Instant): Instant = new Instant(instant.milliseconds)

  /** A UTC date and time; a field out of range throws IllegalArgumentException. */
  def apply(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0,
            millisecond: Int = 0): Instant =
    new Instant(new DateTime(year, month, day, hour, minute, second, millisecond, DateTimeZone.UTC).getMillis)
}

case class Interval(start: Instant, end: Instant) extends Time {
  def durationMilliseconds: Long = end.milliseconds - start.milliseconds
}

sealed trait TimeType extends Serializable

object TimeType {
  case object Instant extends TimeType

  case object Interval extends TimeType
}

case class TimeReference(timeZoneId: String) {
  def toJavaTimeZone: java.util.TimeZone = java.util.TimeZone.getTimeZone(timeZoneId)
}

object TimeReference {
  val UTC = TimeReference("UTC")
}

/** Prints instants in UTC with a Joda pattern. */
case class TimeFormat(pattern: String) {
  @transient private lazy val formatter = DateTimeFormat.forPattern(pattern).withZoneUTC()

  def print(instant: Instant): String = formatter.print(instant.milliseconds)

  def print(milliseconds: Long): String = formatter.print(milliseconds)
}

sealed abstract class TimeUnit(val name: String) extends Serializable

object TimeUnit {
  case object SECONDS extends TimeUnit("SECOND")

  case object MINUTES extends TimeUnit("MINUTE")

  case object HOURS extends TimeUnit("HOUR")

  case object DAYS extends TimeUnit("DAY")

  case object WEEKS extends TimeUnit("WEEK")

  case object MONTHS extends TimeUnit("MONTH")

  case object YEARS extends TimeUnit("YEAR")

  /** The unit's name, plural unless the scalar is one: DAYS with 1 gives "DAY", with 2 "DAYS". */
  def formatNameForScalar(unit: TimeUnit, scalar: Long): String = if (scalar == 1) unit.name else unit.name + "S"
}

/** A number of time units, such as 3 DAYS. */
case class Duration(scalar: Long, unit: TimeUnit)
