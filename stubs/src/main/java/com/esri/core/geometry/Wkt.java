// Stand-in helper for the geometry library: a small parser of well-known-text coordinate system strings.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** One WKT element: KEYWORD[arg, ...]; args are String (quoted or bare), Double, or Wkt. */
final class Wkt {
  final String keyword;
  final List<Object> args = new ArrayList<>();
  private String source;

  private Wkt(String keyword) {
    this.keyword = keyword;
  }

  /** Parses a WKT string; null for null, blank or malformed text. */
  static Wkt parse(String text) {
    if (text == null || text.trim().isEmpty()) return null;
    try {
      int[] pos = {0};
      Wkt node = parseNode(text, pos);
      skipSpace(text, pos);
      return pos[0] == text.length() ? node : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static Wkt parseNode(String s, int[] pos) {
    skipSpace(s, pos);
    int start = pos[0];
    while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_')) pos[0]++;
    Wkt node = new Wkt(s.substring(start, pos[0]));
    skipSpace(s, pos);
    char open = s.charAt(pos[0]);
    if (node.keyword.isEmpty() || (open != '[' && open != '(')) throw new IllegalArgumentException("bad WKT");
    char close = open == '[' ? ']' : ')';
    pos[0]++;
    while (true) {
      skipSpace(s, pos);
      char c = s.charAt(pos[0]);
      if (c == close) {
        pos[0]++;
        node.source = s.substring(start, pos[0]);
        return node;
      }
      if (c == '"') {
        int end = s.indexOf('"', pos[0] + 1);
        if (end < 0) throw new IllegalArgumentException("bad WKT");
        node.args.add(s.substring(pos[0] + 1, end));
        pos[0] = end + 1;
      } else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c)) {
        int st = pos[0];
        while (pos[0] < s.length() && "+-.0123456789eE".indexOf(s.charAt(pos[0])) >= 0) pos[0]++;
        node.args.add(Double.parseDouble(s.substring(st, pos[0])));
      } else {
        int st = pos[0];
        while (pos[0] < s.length() && (Character.isLetterOrDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == '_')) pos[0]++;
        int word = pos[0];
        skipSpace(s, pos);
        if (pos[0] < s.length() && (s.charAt(pos[0]) == '[' || s.charAt(pos[0]) == '(')) {
          pos[0] = st;
          node.args.add(parseNode(s, pos));
        } else {
          if (word == st) throw new IllegalArgumentException("bad WKT");
          node.args.add(s.substring(st, word));
        }
      }
      skipSpace(s, pos);
      if (s.charAt(pos[0]) == ',') pos[0]++;
    }
  }

  private static void skipSpace(String s, int[] pos) {
    while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
  }

  String name() {
    return args.isEmpty() || !(args.get(0) instanceof String) ? "" : (String) args.get(0);
  }

  double number(int i) {
    Object o = i < args.size() ? args.get(i) : null;
    if (o instanceof Double) return (Double) o;
    if (o instanceof String) {
      try {
        return Double.parseDouble((String) o);
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  /** The first direct child element with the keyword, or null. */
  Wkt child(String kw) {
    for (Object o : args) if (o instanceof Wkt && ((Wkt) o).keyword.equalsIgnoreCase(kw)) return (Wkt) o;
    return null;
  }

  List<Wkt> children(String kw) {
    List<Wkt> out = new ArrayList<>();
    for (Object o : args) if (o instanceof Wkt && ((Wkt) o).keyword.equalsIgnoreCase(kw)) out.add((Wkt) o);
    return out;
  }

  /** The EPSG code of this element's AUTHORITY child, 0 if none. */
  int authorityCode() {
    Wkt a = child("AUTHORITY");
    return a == null ? 0 : (int) a.number(1);
  }

  /** The element's own text as it appears in the parsed string. */
  @Override
  public String toString() {
    return source;
  }
}
