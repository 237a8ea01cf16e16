/*
 * Hadoop path filters that look only at a path's final name component, plus a combinator under
 * which a path passes only when every filter accepts it.
 */
package com.esri.arcgis.gae.io.util

import org.apache.hadoop.fs.{Path, PathFilter}

class CompositePathFilter(filters: Seq[PathFilter]) extends PathFilter {
  /**
   * An empty filter list accepts every path, since forall over nothing is true.
   */
  override def accept(path: Path): Boolean = filters.forall(_.accept(path))
}

object CompositePathFilter {
  def apply(filters: PathFilter*) = new CompositePathFilter(filters)
}

class RegexNameFilter(pattern: String) extends PathFilter {
  override def accept(path: Path): Boolean = path.getName.matches(pattern)
}

object RegexNameFilter {
  def apply(pattern: String) = new RegexNameFilter(pattern)
}

object HiddenPathFilter extends PathFilter {
  // Exclude paths starting with underscore or dot
  def accept(p: Path) = p.getName.matches("^[^._].*")
}

object NopPathFilter extends PathFilter {
  def accept(p: Path) = true
}
