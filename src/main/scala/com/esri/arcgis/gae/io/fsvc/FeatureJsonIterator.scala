package com.esri.arcgis.gae.io.fsvc

import java.io.InputStream
import java.sql.{Date, Timestamp}

import com.esri.arcgis.gae.{Feature => JFeature}
import com.esri.arcgis.gae.util.{GPUtil, NextIterator}
import com.esri.arcgis.st.time._
import com.esri.core.geometry.{Geometry, OperatorImportFromJson}
import org.apache.spark.sql.types._
import org.codehaus.jackson.{JsonFactory, JsonParser, JsonToken}

/**
  * Iterates over inputStream Esri JSON features. Returns geometry, fields, and features when available.
  * @param inputStream Input stream.
  * @param autoClose Determines if inputStream will be closed on end of stream.
  */
class FeatureJsonIterator private(
  inputStream: InputStream,
  autoClose: Boolean,
  schema: StructType,
  startTimeField: Option[String],
  endTimeField: Option[String]) extends NextIterator[JFeature] {

  /**
   * This accepts NaN and Infinity tokens as numbers.
   */
  val parser: JsonParser = new JsonFactory().configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true)
    .createJsonParser(inputStream)

  val nattr = schema.length

  var attrs: Array[Any] = _

  var inFeats = false

  val fromJson = OperatorImportFromJson.local()

  val fTab = GPUtil.fieldMap(schema)

  // Check that startTimeField is valid and get its index and dataType.
  // --1 indicates startTimeField was not specified.
  // --2 indicates startTimeField was specified but is invalid. This setting prevents time from being set.
  val (startIdx, startType) = startTimeField.map { f =>
    val idx = GPUtil.fieldIndex(schema, f)
    if (idx < 0) {
      (-2, null)
    } else {
      (idx, schema(idx).dataType)
    }
  }.getOrElse((-1, null))
  // Check that endTimeField is valid and get its index and dataType.
  // --1 indicates endTimeField was not specified.
  // --2 indicates endTimeField was specified but is invalid. This setting prevents time from being set.
  val (endIdx, endType) = endTimeField.map { f =>
    val idx = GPUtil.fieldIndex(schema, f)
    if (idx < 0) {
      (-2, null)
    } else {
      (idx, schema(idx).dataType)
    }
  }.getOrElse((-1, null))

  /**
    * Returns next Feature.
    * @return Feature.
    */
  override def getNext(): JFeature = {
    /**
      * Returns a Time given t1 and t2.
      * @param t1 Time 1 Non-null.
      * @param t2 Optional time 2. If specified, may be null. If not specified, defaults to None.
      * @return Time. Returns null if t1 is null or t2 is null.
      */
    def mkTime(t1: Instant, t2: Option[Instant] = None): Time = {
      // Some(null) as t2 yields null, but None yields an Instant, so a null end value cancels the
      // whole time.
      if ((t2.isDefined && t2.get == null) || t1 == null) {
        null
      } else {
        t2.map { t =>
          Interval(t1, t)
        }.getOrElse(Instant(t1))
      }
    }

    var geometry: Geometry = null
    var time: Time = null
    // <-- Comments represent parser state.
    while (parser.nextToken != null) {
      val currentToken = parser.getCurrentToken
      if (currentToken == JsonToken.START_OBJECT && parser.getCurrentName == "attributes") { // {
        attrs = new Array[Any](nattr)
        time = null
        // The flags let the end field come before the start field in the JSON. If end is read
        // first, it sets endInstant and endFlag, and the later start field builds the interval.
        var startFlag, endFlag = false
        var startInstant, endInstant: Instant = null
        var curFld: String = null
        while (parser.nextToken != JsonToken.END_OBJECT) {
          val currentTok = parser.getCurrentToken
          currentTok match {
            case JsonToken.FIELD_NAME =>
              curFld = parser.getText
            case _ =>
              try {
                // A field missing from fTab is skipped by the NoSuchElementException handler
                // below.
                val atx = fTab(curFld)
                // getAttr requires a non-null token, so JSON null is handled here first.
                attrs(atx) = if (JsonToken.VALUE_NULL == currentTok) null else getAttr(atx)
                atx match {
                  // startIdx and endIdx of -1 or -2 never equal a real field index, so an unset or
                  // invalid time field leaves time null.
                  case `startIdx` =>
                    startInstant = getInstant(startType)
                    if (endIdx == -1) {
                      time = mkTime(startInstant)
                    } else if (endFlag) {
                      time = mkTime(startInstant, Some(endInstant))
                    } else {
                      startFlag = true
                    }
                  case `endIdx` =>
                    endInstant = getInstant(endType)
                    if (startFlag)
                      time = mkTime(startInstant, Some(endInstant))
                    else
                      endFlag = true
                  case _ =>
                }
              } catch {
                case _: NoSuchElementException => // Ignore fields that are not part of the schema.
              }
          }
        } // }
      } else if (currentToken == JsonToken.START_OBJECT && parser.getCurrentName == "geometry") { // {
        // The importer reads the whole geometry object and leaves the parser on its closing brace,
        // which the outer loop then moves past.
        val jsg = fromJson.execute(Geometry.Type.Unknown, parser) // }
        geometry = if (jsg == null) null else jsg.getGeometry
      } else if (currentToken == JsonToken.START_ARRAY && parser.getCurrentName == "features") { // [
        inFeats = true
      } else if (currentToken == JsonToken.END_ARRAY && parser.getCurrentName == "features") { // ]
        inFeats = false
      } else if (currentToken == JsonToken.END_OBJECT && inFeats) { // }
        return JFeature(attrs.toArray, geometry, time)
      } else if (currentToken == JsonToken.START_OBJECT && !inFeats && parser.getCurrentName == "error") { // {
        throw new FeatureServiceRequestException("error")
      }
    }
    // Setting EOF marks the end of iteration.
    EOF = true
    null
  }

  /**
    * Closes inputStream if autoClose is set to true.
    */
  override def cleanup(): Unit = {
    // When autoClose is false, the caller keeps ownership of the stream.
    if (autoClose)
      inputStream.close()
  }

  /**
    * Returns attribute from schema(atx).dataType.
    * @param atx Field index.
    * @return Attribute.
    */
  private def getAttr(atx: Int): Any = {
    require(parser != null)
    require(JsonToken.VALUE_NULL != parser.getCurrentToken)
    schema(atx).dataType match {
      // The value is read as epoch milliseconds.
      case DateType => new Date(parser.getLongValue)
      case TimestampType => new Timestamp(parser.getLongValue)
      case DoubleType => parser.getDoubleValue
      case FloatType => parser.getFloatValue
      case IntegerType => parser.getIntValue
      case LongType => parser.getLongValue
      case ShortType => parser.getShortValue
      case StringType => parser.getText
    }
  }

  private def getInstant(ty: DataType): Instant = {
    if (JsonToken.VALUE_NULL == parser.getCurrentToken) {
      null
    } else {
      ty match {
        case DateType | TimestampType => Instant(parser.getLongValue)
        case IntegerType => FeatureServiceDateParser(parser.getIntValue)
        case LongType => FeatureServiceDateParser(parser.getLongValue)
        case StringType =>
          try {
            FeatureServiceDateParser(parser.getText)
          } catch {
            // An unparsable date string gives null, so that feature gets no time.
            case _: IllegalArgumentException => null
          }
      }
    }
  }

}

object FeatureJsonIterator {

  def apply(
    inputStream: InputStream,
    autoClose: Boolean,
    schema: StructType,
    startTimeField: Option[String],
    endTimeField: Option[String]) =
    new FeatureJsonIterator(inputStream, autoClose, schema, startTimeField, endTimeField)

}
