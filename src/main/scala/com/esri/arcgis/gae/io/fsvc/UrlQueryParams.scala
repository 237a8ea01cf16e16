/*
 * Holds URL query parameters in a mutable map and converts them to and from a query string whose
 * values are not encoded. Every mutator changes the wrapped map in place. The companion copies an
 * instance by encoding it and parsing the result, so the copy gets its own map.
 */
package com.esri.arcgis.gae.io.fsvc

import scala.collection.mutable

private[fsvc] class UrlQueryParams(val parmMap: mutable.Map[String,String]) extends Serializable {

  def add(key: String, vlu: String) = parmMap += (key -> vlu)

  def append(addl: mutable.Map[String,String]) = parmMap ++= addl

  def append(addl: Map[String,String]) = parmMap ++= addl

  def append(addl: UrlQueryParams) = parmMap ++= addl.parmMap

  // check if key maps to value
  def check(key: String, vlu: String): Boolean = {
    if (!parmMap.get(key).isEmpty && vlu == parmMap.get(key).get) true else false
  }

  // return a query string representation of the param map (values are not encoded)
  def encode() = {
    // Output follows the map's iteration order, which need not be insertion order.
    parmMap.map{case (key,vlu) => s"${key}=${vlu}"}.mkString("&")
  }

  /**
   * The result wraps a new filtered map, and the original map is left unchanged.
   */
  def filter(fn: ((String,String)) => Boolean): UrlQueryParams = new UrlQueryParams(parmMap.filter(fn))

  def get(key: String) = parmMap.get(key)

  def set(key: String, vlu: String) = parmMap.update(key, vlu)

}

private[fsvc] object UrlQueryParams extends Serializable {
  def apply(qs: String): UrlQueryParams = {
    val parmArr = qs.split("&")
    val parmMap = mutable.Map[String,String]((parmArr map { arg => {
      // Only the first two pieces are kept: "a=b=c" gives ("a","b") and "a" gives ("a",""). A
      // repeated key keeps its last value, and an empty input yields one empty key.
      val pr = arg.split("=")
      (pr(0), if (pr.length > 1) pr(1) else "")
    }}):_*)
    new UrlQueryParams(parmMap)
  }

  def apply(parms: UrlQueryParams): UrlQueryParams = {
    this(parms.encode())
  }
}
