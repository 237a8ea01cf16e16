package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.st.geometry.{Geometry, ImplicitMapGeometryOps, MapEnvelope}
import com.esri.arcgis.st.time.{Interval, Time}
import org.apache.spark.sql.types.StructType

import scala.util.{Failure, Success, Try}

/**
  * Represents a set of filters to be applied to a query.
  *
  * @param fieldFilter    field filter
  * @param whereClause    standardized SQL where clause
  * @param filterExtent   spatial filter
  * @param filterInterval temporal filter
  */
case class QueryFilter(fieldFilter: FieldFilter = AllFields,
                       whereClause: Option[WhereClause] = None,
                       filterExtent: Option[MapEnvelope] = None,
                       filterInterval: Option[Interval] = None) {

  /**
    * Validates this filter against the given schema.
    *
    * @param schema schema
    * @return `Success` if all field references in this filter are present in given schema, otherwise `Failure`
    */
  def validateAgainstSchema(schema: StructType): Try[StructType] = {
    // The field filter is checked first, so its failure is returned even when the where clause
    // would also fail.
    fieldFilter.validateAgainstSchema(schema) match {
      // A missing where clause counts as valid. On success the whole input schema is returned, not
      // the schema produced by the field filter.
      case Success(validatedSchema) => whereClause.map(_.validateAgainstSchema(schema)) match {
        case Some(Failure(e)) => Failure(e)
        case _ => Success(schema)
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
    * Gets a human readable string representation of this query filter.
    *
    * @return string representation
    */
  def debugString: String = {
    // Every label and its trailing ";" is always written, even when a part is absent or empty. The
    // default filter prints "fields=*;where=;extent=;interval=".
    val buffer = new StringBuffer()
    buffer.append("fields=")
    fieldFilter match {
      case SomeFields(fields) => buffer.append(fields.mkString("[", ",", "]"))
      case _ => buffer.append("*")
    }
    buffer.append(";")
    buffer.append("where=")
    whereClause match {
      case Some(where) => buffer.append(s"'${where.sql}'")
      case None =>
    }
    buffer.append(";")
    buffer.append("extent=")
    filterExtent match {
      // A null or empty extent geometry leaves nothing after "extent=".
      case Some(extent) => if (!Geometry.isNullOrEmpty(extent.getGeometry)) buffer.append(extent.toEsriJson)
      case _ =>
    }
    buffer.append(";")
    buffer.append("interval=")
    filterInterval match {
      case Some(interval) => if (!Time.isNullOrEmpty(interval)) {
        buffer.append(s"""{"start":"${interval.start.toISO8601String}","end":"${interval.end.toISO8601String}"}""")
      }
      case _ =>
    }
    buffer.toString
  }

}
