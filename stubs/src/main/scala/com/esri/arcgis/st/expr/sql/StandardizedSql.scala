// Stand-in for the analysis engine's standardized-SQL evaluation, which cannot be had here: where clauses as feature predicates.
package com.esri.arcgis.st.expr.sql

import com.esri.arcgis.st.{Feature, FeatureSchema}

object StandardizedSql {

  /**
   * Parses sql and resolves its field names against the schema, ignoring case. The predicate is
   * true only where the clause is true: a null (unknown) result counts as false.
   */
  def featurePredicate(schema: FeatureSchema, sql: String): Feature => Boolean = {
    val tree = StandardizedSqlPredicateParser.parseExpression(sql)
    val names = schema.fields.fieldNames
    val indexes = tree.collect { case UnresolvedFieldReference(name) => name }.distinct.map { name =>
      val i = names.indexWhere(_.equalsIgnoreCase(name))
      if (i < 0) throw new IllegalArgumentException(s"Field $name of where clause is not in the schema: $sql")
      name -> i
    }.toMap
    new FeaturePredicate(tree, indexes)
  }
}

/** Evaluates a where clause with SQL's three-valued logic, null standing for unknown. */
private class FeaturePredicate(tree: SqlTree, indexes: Map[String, Int]) extends (Feature => Boolean) with Serializable {

  def apply(feature: Feature): Boolean = bool(eval(tree, feature)) == true

  private def eval(node: SqlTree, f: Feature): Any = node match {
    case LiteralValue(v) => v
    case UnresolvedFieldReference(name) => f(indexes(name))
    case BinaryOperator("AND", l, r) => and(bool(eval(l, f)), bool(eval(r, f)))
    case BinaryOperator("OR", l, r) =>
      val a = bool(eval(l, f))
      if (a == true) true else not(and(not(a), not(bool(eval(r, f)))))
    case BinaryOperator(op @ ("=" | "<>" | "<" | "<=" | ">" | ">="), l, r) => compare(op, eval(l, f), eval(r, f))
    case BinaryOperator(op, l, r) => arithmetic(op, eval(l, f), eval(r, f))
    case UnaryOperator("NOT", c) => not(bool(eval(c, f)))
    case UnaryOperator(_, c) => arithmetic("-", 0L, eval(c, f))
    case InList(v, items, negated) =>
      val a = eval(v, f)
      val found = if (a == null) null else {
        val values = items.map(eval(_, f))
        if (values.exists(compare("=", a, _) == true)) true else if (values.contains(null)) null else false
      }
      if (negated) not(found) else found
    case Between(v, low, high, negated) =>
      val a = eval(v, f)
      val inside = and(compare(">=", a, eval(low, f)), compare("<=", a, eval(high, f)))
      if (negated) not(inside) else inside
    case Like(v, pattern, negated) => (eval(v, f), eval(pattern, f)) match {
      case (null, _) | (_, null) => null
      case (s: String, p: String) => like(s, p) != negated
      case (a, b) => throw new IllegalArgumentException(s"LIKE needs strings, not $a and $b")
    }
    case IsNull(v, negated) => (eval(v, f) == null) != negated
  }

  private def bool(v: Any): Any = v match {
    case null | _: java.lang.Boolean => v
    case _ => throw new IllegalArgumentException(s"Where clause value $v is not true or false")
  }

  private def not(a: Any): Any = if (a == null) null else a != true

  private def and(a: Any, b: Any): Any = if (a == false || b == false) false else if (a == null || b == null) null else true

  private def integral(n: Number): Boolean = n match {
    case _: java.lang.Long | _: java.lang.Integer | _: java.lang.Short | _: java.lang.Byte => true
    case _ => false
  }

  private def compare(op: String, a: Any, b: Any): Any = if (a == null || b == null) null else {
    val c = (a, b) match {
      case (x: Number, y: Number) if integral(x) && integral(y) => java.lang.Long.compare(x.longValue, y.longValue)
      case (x: Number, y: Number) =>
        val (i, j) = (x.doubleValue, y.doubleValue)
        if (i < j) -1 else if (i > j) 1 else if (i == j) 0 else java.lang.Double.compare(i, j)
      case (x: String, y: String) => x.compareTo(y)
      case (x: java.util.Date, y: java.util.Date) => java.lang.Long.compare(x.getTime, y.getTime)
      case (x: java.lang.Boolean, y: java.lang.Boolean) => x.compareTo(y)
      case _ => throw new IllegalArgumentException(s"Cannot compare $a with $b")
    }
    op match {
      case "=" => c == 0
      case "<>" => c != 0
      case "<" => c < 0
      case "<=" => c <= 0
      case ">" => c > 0
      case ">=" => c >= 0
    }
  }

  /** Integers stay Long, anything else is Double; a division by zero is unknown. */
  private def arithmetic(op: String, a: Any, b: Any): Any = (a, b) match {
    case (null, _) | (_, null) => null
    case (x: Number, y: Number) if integral(x) && integral(y) =>
      val (i, j) = (x.longValue, y.longValue)
      op match {
        case "+" => i + j
        case "-" => i - j
        case "*" => i * j
        case "/" => if (j == 0) null else i / j
      }
    case (x: Number, y: Number) =>
      val (i, j) = (x.doubleValue, y.doubleValue)
      op match {
        case "+" => i + j
        case "-" => i - j
        case "*" => i * j
        case "/" => if (j == 0) null else i / j
      }
    case _ => throw new IllegalArgumentException(s"Cannot compute $a $op $b")
  }

  /** SQL LIKE: % matches any run of characters, _ any one character. */
  private def like(s: String, p: String): Boolean = {
    var (i, j, star, mark) = (0, 0, -1, 0)
    while (i < s.length) {
      if (j < p.length && p(j) == '%') {
        star = j
        mark = i
        j += 1
      } else if (j < p.length && (p(j) == '_' || p(j) == s(i))) {
        i += 1
        j += 1
      } else if (star >= 0) {
        j = star + 1
        mark += 1
        i = mark
      } else return false
    }
    while (j < p.length && p(j) == '%') j += 1
    j == p.length
  }
}
