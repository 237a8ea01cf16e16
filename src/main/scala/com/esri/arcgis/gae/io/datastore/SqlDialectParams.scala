package com.esri.arcgis.gae.io.datastore

/**
  * Defines some SQL dialect differences.
  */
private[gae] case class SqlDialectParams(
  /**
    * Prefix for creating new geometry from Well-Known format.
    */
  stTypePfx: String = "ST_",
  /**
    * Prefix for writing geometry in Well-Known format.
    */
  stWritePfx: String = "ST_",
  /**
    * Prefix for reading geometry in Well-Known format.
    */
  stReadPfx: String = "ST_",
  /**
    * Is a function or a method? ie, ST_AsText(shape) or shape.STAsText
    */
  stStyle: String = "func",
  /**
    * What is appended: 1) string left blank 2) "IS TRUE" 3) "=1"
    */
  stBool: String = "",
  /**
    * has ST_GeomFromText type? ie, PostGIS does not
    */
  hasGeomFromText: Boolean = false,
  /**
    * date-time param type
    */
  dttmType: String = "timestamp",
  /**
    * short integer param type
    */
  shortType: String = "smallint",
  /**
    * integer param type
    */
  intType: String = "integer",
  /**
    * long integer param type
    */
  longType: String = "bigint",
  /**
    * SQL parameter type to use for doubles.
    */
  dblType: String = "numeric(38,3)",
  /**
    * SQL parameter type to use for strings.
    */
  strType: String = "character varying"
)

private[gae] object SqlDialectParams {

  /**
   * Method style with an empty type prefix; boolean tests get "=1" appended.
   */
  val mssql: SqlDialectParams = SqlDialectParams(
    stTypePfx = "",
    stWritePfx = "geometry::ST",
    stReadPfx = "ST",
    stStyle = "method",
    stBool = "=1",
    hasGeomFromText = true,
    dttmType = "datetime",
    shortType = "smallint",
    intType = "int",
    longType = "bigint",
    dblType = "numeric(38,3)",
    strType = "varchar(255)"
  )

  /**
   * Differs from the defaults mainly in the "sde.st_" prefixes and number(20) for longs.
   */
  val oracle: SqlDialectParams = SqlDialectParams(
    stTypePfx = "sde.st_",
    stWritePfx = "sde.st_",
    stReadPfx = "sde.st_",
    stStyle = "func",
    stBool = "=1",
    hasGeomFromText = true,
    dttmType = "timestamp",
    shortType = "smallint",
    intType = "integer",
    longType = "number(20)",
    dblType = "numeric(38,3)",
    strType = "character varying(255)"
  )

  /**
   * Takes every default: "ST_" prefixes, function style, nothing appended to boolean tests, and no
   * ST_GeomFromText.
   */
  val pgsql: SqlDialectParams = SqlDialectParams()

  /**
   * Throws IllegalArgumentException for a fragment holding a space (unless allowSpace), "--" or
   * ";", or longer than limit; exactly limit characters passes, as does an empty fragment.
   */
  def checkSanity(fragment: String, limit: Int = 20, allowSpace: Boolean = false): Unit = {
    // basic sanity checking on the input
    // (not a full sql injection check)
    if ((!allowSpace && fragment.contains(" ")) ||
      fragment.contains("--") ||
      fragment.contains(";") ||
      fragment.length > limit
    ) throw new IllegalArgumentException("Invalid parameter for ST-Geometry")
  }

}
