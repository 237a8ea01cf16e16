// Stand-in for the analysis engine's standardized-SQL parser, which cannot be had here: where-clause trees, parser and printer.
package com.esri.arcgis.st.expr.sql

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME
import java.util.Locale

import scala.collection.mutable.ListBuffer

/** A node of a parsed where clause. */
trait SqlTree extends Serializable {
  def children: Seq[SqlTree]

  /** Applies pf to every node where it is defined: this node first, then its children in order. */
  def collect[T](pf: PartialFunction[SqlTree, T]): Seq[T] = pf.lift(this).toSeq ++ children.flatMap(_.collect(pf))
}

/** A String, an integer as Long, a decimal as Double, a java.sql.Date or a java.sql.Timestamp (both in UTC). */
case class LiteralValue[T](value: T) extends SqlTree {
  def children: Seq[SqlTree] = Nil
}

case class UnresolvedFieldReference(fieldName: String) extends SqlTree {
  def children: Seq[SqlTree] = Nil
}

/** A comparison (=, <>, <, <=, >, >=), AND, OR or arithmetic (+, -, *, /). */
case class BinaryOperator(op: String, left: SqlTree, right: SqlTree) extends SqlTree {
  def children: Seq[SqlTree] = Seq(left, right)
}

/** NOT, or "-" for arithmetic negation. */
case class UnaryOperator(op: String, child: SqlTree) extends SqlTree {
  def children: Seq[SqlTree] = Seq(child)
}

case class InList(value: SqlTree, list: Seq[SqlTree], negated: Boolean) extends SqlTree {
  def children: Seq[SqlTree] = value +: list
}

case class Between(value: SqlTree, low: SqlTree, high: SqlTree, negated: Boolean) extends SqlTree {
  def children: Seq[SqlTree] = Seq(value, low, high)
}

case class Like(value: SqlTree, pattern: SqlTree, negated: Boolean) extends SqlTree {
  def children: Seq[SqlTree] = Seq(value, pattern)
}

case class IsNull(value: SqlTree, negated: Boolean) extends SqlTree {
  def children: Seq[SqlTree] = Seq(value)
}

/** Parses where clauses; keywords ignore case, and names are words or double-quoted. */
object StandardizedSqlPredicateParser {

  private[sql] val Keywords = Set("AND", "OR", "NOT", "IN", "BETWEEN", "LIKE", "IS", "NULL")

  /** Throws IllegalArgumentException, naming the position, on a clause that does not parse. */
  def parseExpression(sql: String): SqlTree = new Parser(sql).parse()

  private class Parser(sql: String) {
    private var pos = 0
    private var start = 0
    // 'n' number, 's' string, 'i' word, 'q' quoted name, 'o' operator, 'e' end
    private var kind = 'e'
    private var text = ""
    next()

    def parse(): SqlTree = {
      val e = or()
      if (kind != 'e') fail(s"unexpected '$text'")
      e
    }

    private def fail(msg: String): Nothing =
      throw new IllegalArgumentException(s"Bad where clause at character ${start + 1}: $msg in: $sql")

    private def next(): Unit = {
      while (pos < sql.length && sql(pos).isWhitespace) pos += 1
      start = pos
      if (pos >= sql.length) {
        kind = 'e'
        text = "end of clause"
      } else {
        val c = sql(pos)
        if (c.isLetter || c == '_') {
          while (pos < sql.length && (sql(pos).isLetterOrDigit || sql(pos) == '_')) pos += 1
          kind = 'i'
        } else if (c.isDigit || c == '.' && pos + 1 < sql.length && sql(pos + 1).isDigit) {
          def digits(): Unit = while (pos < sql.length && sql(pos).isDigit) pos += 1
          digits()
          if (pos < sql.length && sql(pos) == '.') { pos += 1; digits() }
          if (pos < sql.length && (sql(pos) == 'e' || sql(pos) == 'E')) {
            pos += 1
            if (pos < sql.length && (sql(pos) == '+' || sql(pos) == '-')) pos += 1
            digits()
          }
          kind = 'n'
        } else if (c == '\'' || c == '"') {
          val sb = new StringBuilder
          pos += 1
          while (pos < sql.length && (sql(pos) != c || pos + 1 < sql.length && sql(pos + 1) == c)) {
            if (sql(pos) == c) pos += 1
            sb += sql(pos)
            pos += 1
          }
          if (pos >= sql.length) fail("unterminated quote")
          pos += 1
          kind = if (c == '"') 'q' else 's'
          text = sb.toString
          return
        } else {
          val two = sql.substring(pos, math.min(pos + 2, sql.length))
          if (two == "<=" || two == ">=" || two == "<>") pos += 2
          else if ("=<>+-*/(),".indexOf(c) >= 0) pos += 1
          else fail(s"unexpected '$c'")
          kind = 'o'
        }
        text = sql.substring(start, pos)
      }
    }

    private def is(w: String): Boolean = kind == 'o' && text == w || kind == 'i' && text.equalsIgnoreCase(w)

    private def accept(w: String): Boolean = if (is(w)) { next(); true } else false

    private def expect(w: String): Unit = if (!accept(w)) fail(s"expected $w, found '$text'")

    private def or(): SqlTree = {
      var e = and()
      while (accept("OR")) e = BinaryOperator("OR", e, and())
      e
    }

    private def and(): SqlTree = {
      var e = not()
      while (accept("AND")) e = BinaryOperator("AND", e, not())
      e
    }

    private def not(): SqlTree = if (accept("NOT")) UnaryOperator("NOT", not()) else predicate()

    private def predicate(): SqlTree = {
      val e = additive()
      if (kind == 'o' && Set("=", "<>", "<", "<=", ">", ">=")(text)) {
        val op = text
        next()
        BinaryOperator(op, e, additive())
      } else if (accept("IS")) {
        val negated = accept("NOT")
        expect("NULL")
        IsNull(e, negated)
      } else {
        val negated = accept("NOT")
        if (accept("IN")) {
          expect("(")
          val items = ListBuffer(additive())
          while (accept(",")) items += additive()
          expect(")")
          InList(e, items.toList, negated)
        } else if (accept("BETWEEN")) {
          val low = additive()
          expect("AND")
          Between(e, low, additive(), negated)
        } else if (accept("LIKE")) Like(e, additive(), negated)
        else if (negated) fail(s"expected IN, BETWEEN or LIKE, found '$text'")
        else e
      }
    }

    private def additive(): SqlTree = {
      var e = term()
      while (is("+") || is("-")) {
        val op = text
        next()
        e = BinaryOperator(op, e, term())
      }
      e
    }

    private def term(): SqlTree = {
      var e = unary()
      while (is("*") || is("/")) {
        val op = text
        next()
        e = BinaryOperator(op, e, unary())
      }
      e
    }

    private def unary(): SqlTree =
      if (accept("-")) unary() match {
        case LiteralValue(v: Long) => LiteralValue(-v)
        case LiteralValue(v: Double) => LiteralValue(-v)
        case e => UnaryOperator("-", e)
      } else primary()

    private def primary(): SqlTree = {
      val t = text
      kind match {
        case 'n' =>
          val v = try {
            if (t.exists(".eE".contains(_))) LiteralValue(t.toDouble) else LiteralValue(t.toLong)
          } catch { case _: NumberFormatException => fail(s"bad number '$t'") }
          next()
          v
        case 's' => next(); LiteralValue(t)
        case 'q' => next(); UnresolvedFieldReference(t)
        case 'i' if !Keywords(t.toUpperCase(Locale.ROOT)) =>
          next()
          val typed = t.toUpperCase(Locale.ROOT)
          if (kind == 's' && (typed == "DATE" || typed == "TIMESTAMP")) {
            val v = try {
              if (typed == "DATE") LiteralValue(new java.sql.Date(
                java.sql.Date.valueOf(text).toLocalDate.atStartOfDay(ZoneOffset.UTC).toInstant.toEpochMilli))
              else LiteralValue(java.sql.Timestamp.from(java.sql.Timestamp.valueOf(text).toLocalDateTime.toInstant(ZoneOffset.UTC)))
            } catch { case _: IllegalArgumentException => fail(s"bad $typed '$text'") }
            next()
            v
          } else UnresolvedFieldReference(t)
        case 'o' if t == "(" =>
          next()
          val e = or()
          expect(")")
          e
        case _ => fail(s"unexpected '$t'")
      }
    }
  }
}

/**
 * Prints standard SQL. Every child is printed through print, so a subclass that overrides print
 * sees every node.
 */
class GenericJdbcSqlDialect extends Serializable {

  def print(node: SqlTree): String = node match {
    case LiteralValue(s: String) => "'" + s.replace("'", "''") + "'"
    case LiteralValue(d: java.sql.Date) => s"DATE '${java.time.Instant.ofEpochMilli(d.getTime).atOffset(ZoneOffset.UTC).toLocalDate}'"
    case LiteralValue(t: java.sql.Timestamp) => s"TIMESTAMP '${ISO_LOCAL_DATE_TIME.format(t.toInstant.atOffset(ZoneOffset.UTC)).replace('T', ' ')}'"
    case LiteralValue(v) => String.valueOf(v)
    case UnresolvedFieldReference(name) =>
      if (name.matches("[A-Za-z_][A-Za-z0-9_]*") && !StandardizedSqlPredicateParser.Keywords(name.toUpperCase(Locale.ROOT))) name
      else "\"" + name.replace("\"", "\"\"") + "\""
    case BinaryOperator(op, l, r) =>
      val p = precedence(node)
      s"${wrap(l, if (p == 4) 5 else p)} $op ${wrap(r, p + 1)}"
    case UnaryOperator("NOT", c) => "NOT " + wrap(c, 3)
    case UnaryOperator(op, c) => op + wrap(c, 8)
    case InList(v, items, negated) => s"${wrap(v, 5)}${not(negated)} IN (${items.map(print).mkString(", ")})"
    case Between(v, low, high, negated) => s"${wrap(v, 5)}${not(negated)} BETWEEN ${wrap(low, 5)} AND ${wrap(high, 5)}"
    case Like(v, pattern, negated) => s"${wrap(v, 5)}${not(negated)} LIKE ${wrap(pattern, 5)}"
    case IsNull(v, negated) => s"${wrap(v, 5)} IS${not(negated)} NULL"
  }

  private def not(negated: Boolean): String = if (negated) " NOT" else ""

  /** Prints node, in parentheses if it binds less tightly than min. */
  private def wrap(node: SqlTree, min: Int): String =
    if (precedence(node) < min) s"(${print(node)})" else print(node)

  private def precedence(node: SqlTree): Int = node match {
    case BinaryOperator("OR", _, _) => 1
    case BinaryOperator("AND", _, _) => 2
    case UnaryOperator("NOT", _) => 3
    case BinaryOperator("+" | "-", _, _) => 5
    case BinaryOperator("*" | "/", _, _) => 6
    case _: BinaryOperator | _: InList | _: Between | _: Like | _: IsNull => 4
    case _: UnaryOperator => 7
    case _ => 8
  }
}
