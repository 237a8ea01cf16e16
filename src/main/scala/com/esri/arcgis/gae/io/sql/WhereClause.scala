package com.esri.arcgis.gae.io.sql

import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.st.expr.sql.{GenericJdbcSqlDialect, LiteralValue, SqlTree, StandardizedSqlPredicateParser, UnresolvedFieldReference}
import com.esri.arcgis.st.{FeatureSchema, MissingFieldsException}
import org.apache.spark.sql.types.StructType

import scala.util.{Failure, Success, Try}

/**
  * A where clause is a standardized SQL boolean expression.
  *
  * @param rawClause string that was parsed
  * @param expr      abstract syntax tree
  */
class WhereClause private[sql](rawClause: String,
                               val expr: SqlTree) extends Serializable {

  /**
    * The where clause string.
    */
  val sql: String = rawClause

  def getParameterized: ParameterizedQuery = {
    val dialect = new GenericJdbcSqlDialect {
      override def print(node: SqlTree): String = {
        node match {
          // Only String-valued literals become "?". All other literals are printed inline by the
          // dialect.
          case lv: LiteralValue[_] => lv.value match {
            case s: String =>
              // make a placeholder for strings
              "?"
            case _ => super.print(node)
          }
          case _ => super.print(node)
        }
      }
    }
    val parameterizedSql = dialect.print(expr)
    // This collects exactly the String literals that were replaced by "?", so there is one
    // parameter per placeholder.
    val parameters = expr.collect[String] {
      case lv: LiteralValue[_] if lv.value.isInstanceOf[String] => lv.value.asInstanceOf[String]
    }
    ParameterizedQuery(parameterizedSql, parameters)
  }

  /**
   * This runs eagerly at construction. It must stay above the vals that read it, or they would see
   * null during initialization.
   */
  private val parameterizedQuery = getParameterized

  /**
    * Parameter values extracted from the where clause.
    */
  val parameters: Seq[String] = parameterizedQuery.parameters

  /**
    * A parameterized version of the where clause with `?` placeholders for string literals.
    */
  val parameterizedSql: String = parameterizedQuery.sql

  /**
    * The names of the fields referenced in this where clause.
    */
  lazy val fieldReferences: Seq[String] = expr.collect[String] {
    // A field referenced several times is listed once.
    case ufr: UnresolvedFieldReference => ufr.fieldName
  }.distinct

  /**
    * Validates this where clause against the given schema.
    *
    * @param schema schema
    * @return `Success` if all field references in this where clause are present in given schema, otherwise `Failure`
    */
  def validateAgainstSchema(schema: StructType) : Try[StructType] = {
    // This checks only that the referenced names exist, not their types.
    val missingFields = GPUtil.getMissingFields(schema, fieldReferences)
    if (missingFields.isEmpty) Success(schema) else Failure(new MissingFieldsException(missingFields, Some("WhereClause")))
  }

  /**
    * Creates a where clause filter for the given schema.
    *
    * @param schema geodatabase schema
    * @return new where clause filter
    */
  def createFilter(schema: FeatureSchema) : WhereClauseFilter = {
    // The filter is built from the raw string, not from the already parsed expr.
    new WhereClauseFilter(rawClause, schema)
  }

}

/**
  * Companion object for where clause class.
  */
object WhereClause extends Serializable {

  /**
    * Creates a new where clause by parsing where clause string.
    *
    * @param whereClause standardized SQL string
    * @return new where clause
    */
  def apply(whereClause: String) : Try[WhereClause] = {
    // Null returns a Failure instead of throwing. A parse error also ends up as a Failure through
    // Try.
    if (whereClause == null) Failure(new NullPointerException())
    else Try {
      new WhereClause(whereClause, StandardizedSqlPredicateParser.parseExpression(whereClause))
    }
  }

}
