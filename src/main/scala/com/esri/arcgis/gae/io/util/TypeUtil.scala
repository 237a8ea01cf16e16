/*
 * Tells whether a Spark SQL type is numeric: any DecimalType instance, or one of the listed
 * numeric type objects.
 */
package com.esri.arcgis.gae.io.util

import org.apache.spark.sql.types.{ByteType, DataType, DecimalType, DoubleType, FloatType, IntegerType, LongType, ShortType}

object TypeUtil {

  def isNumeric(dataType: DataType): Boolean = dataType.isInstanceOf[DecimalType] || Array(
    ByteType, DecimalType, DoubleType, FloatType, IntegerType, LongType, ShortType
  ).contains(dataType)

}
