// Stand-in for the analysis engine's missing-fields error, which cannot be had here.
package com.esri.arcgis.st

/** Names fields that were asked for and are not in a schema; the context says who asked. */
case class MissingFieldsException(missing: Seq[String], context: Option[String])
  extends Exception(s"Missing fields: ${missing.mkString(", ")}${context.map(c => s" ($c)").getOrElse("")}")
