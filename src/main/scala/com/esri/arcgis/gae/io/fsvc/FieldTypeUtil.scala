/*
 * Maps a field type name, in either the esri-prefixed or the plain FieldType spelling, to the
 * Spark SQL type that holds its values.
 */
package com.esri.arcgis.gae.io.fsvc

import org.apache.spark.sql.types.{BinaryType,DoubleType,FloatType,IntegerType,LongType,ShortType,TimestampType}
import org.apache.spark.sql.types.StringType

object FieldTypeUtil {

  def sqlType(sty: String) = {
    // A name not listed, such as "FieldTypeGeometry", raises a MatchError because the match has no
    // default case.
    sty match {
      case "esriFieldTypeDate" | "FieldTypeDate" =>
        TimestampType
      case "esriFieldTypeDouble" | "FieldTypeDouble" =>
        DoubleType
      case "esriFieldTypeSingle" | "FieldTypeFloat" =>
        FloatType
      case "esriFieldTypeInteger" | "FieldTypeInteger" =>
        IntegerType
      case "esriFieldTypeLong" | "FieldTypeLong" =>
        LongType
      // Object IDs are read as LongType, the same as long fields.
      case "esriFieldTypeOID" | "FieldTypeOID" =>
        LongType
      case "esriFieldTypeSmallInteger" | "FieldTypeSmallInteger" =>
        ShortType
      case "esriFieldTypeString" | "FieldTypeString" =>
        StringType
      // Geometry is accepted only in the esri spelling and kept as raw bytes.
      case "esriFieldTypeGeometry" =>
        BinaryType
      case "esriFieldTypeGlobalID" | "esriFieldTypeGUID" | "esriFieldTypeXML" =>
        StringType
      case "esriFieldTypeBlob" | "esriFieldTypeRaster" =>
        BinaryType
    }
  }


}
