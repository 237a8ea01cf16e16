/*
 * Declares a serializable HTTP call that passes the response stream to a handler and returns the
 * handler's result.
 */
package com.esri.arcgis.gae.io.fsvc

import java.io.InputStream

private[fsvc] trait HttpUtil extends Serializable {
  def callHttp[TY](url: String, method: String, isPrivateTrusted: Boolean = false, autoClean: Boolean = true)
                  (handler: (InputStream) => TY): TY
}
