package com.esri.arcgis.gae.io.sql

/**
  * Prepared statement and parameters.
  * @param sql Prepared statement sql.
  * @param parameters Prepared statement parameters.
  */
case class ParameterizedQuery(sql: String, parameters: Seq[String])
