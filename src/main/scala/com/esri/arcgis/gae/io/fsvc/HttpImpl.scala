/*
 * Performs one HTTP request, setting a TLS socket factory on https connections, and passes the
 * response body to a caller-supplied handler only for a 2xx status. Each of the 3xx, 4xx and 5xx
 * classes raises its own exception type. Unless autoClean is false, the stream is closed once the
 * handler returns or throws. A result that still reads the stream after the handler returns
 * therefore needs autoClean set to false.
 */
package com.esri.arcgis.gae.io.fsvc

import java.io.{IOException, InputStream}
import java.net.{HttpURLConnection, URL, URLEncoder}
import javax.net.ssl.{HttpsURLConnection, SSLContext, TrustManager}

import com.esri.arcgis.gae.io.util.SSLUtil

private[fsvc] object HttpImpl extends HttpUtil {
  override def callHttp[TY](url: String, method: String, isPrivateTrusted: Boolean = false,
                            autoClean: Boolean = true)(handler: (InputStream) => TY): TY = {
    // percent-encode characters above 128, keep the rest as is
    val unicodeEscapedUrlString: String = url.map(c => { if (c > 128) URLEncoder.encode(c.toString, "UTF-8") else c }).mkString
    val uobj: URL = new URL(unicodeEscapedUrlString)
    val hconn: HttpURLConnection = uobj.openConnection().asInstanceOf[HttpURLConnection]  // opens but does not connect
    hconn.setRequestMethod(method)
    // Only https connections get a custom socket factory, so plain http ignores the trust flag.
    if ("https".equals(uobj.getProtocol)) {
      val sconn: HttpsURLConnection = hconn.asInstanceOf[HttpsURLConnection]
      if (isPrivateTrusted) {
        val sslcx = SSLContext.getInstance("TLS")
        val trustAllCerts = Array[TrustManager]( TrustEverythingX509TrustManager )
        sslcx.init(null, trustAllCerts, null)
        sconn.setSSLSocketFactory(sslcx.getSocketFactory)
      } else {
        // The factory is replaced only when SSLUtil yields a context; otherwise the connection
        // keeps its default.
        SSLUtil.getContext foreach { sslcx => {
          sconn.setSSLSocketFactory(sslcx.getSocketFactory)
        }}
      }
    }
    val hcode: Int = hconn.getResponseCode()  // connects
    // getInputStream throws for 4xx and 5xx, whose body is the error stream (or null)
    val respStream: InputStream = if (hcode >= 400) hconn.getErrorStream() else hconn.getInputStream()
    try {
      // Integer division picks the status class: for example, 404 / 100 = 4 gives
      // FeatureServiceRequestException, and 503 gives IOException.
      hcode / 100 match {
        case 2 =>
          handler(respStream)
        case 3 =>
          throw new UnsupportedOperationException(s"HTTP-${hcode}")
        case 4 =>
          throw new FeatureServiceRequestException(s"HTTP-${hcode}")
        case 5 =>
          throw new IOException(s"HTTP-${hcode}")
      }
    } finally {
      if (autoClean && respStream != null) {
        respStream.close()
      }
    }
  }
}
