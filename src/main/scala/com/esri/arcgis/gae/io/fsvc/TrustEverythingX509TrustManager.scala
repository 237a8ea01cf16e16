/*
 * Singleton X509TrustManager whose three methods forward to one delegate, built on first use from
 * the default TrustManagerFactory algorithm; a rejected chain surfaces as the delegate's
 * CertificateException.
 */
package com.esri.arcgis.gae.io.fsvc

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.{TrustManagerFactory, X509TrustManager}

// checks certificates with the platform's default trust manager
private[fsvc] object TrustEverythingX509TrustManager extends X509TrustManager {

  private lazy val platformTrustManager: X509TrustManager = {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // The KeyStore ascription selects that overload of init, and null makes the factory load the
    // platform's default trust store.
    factory.init(null: KeyStore)
    // Takes the first X509 manager the factory returns; with none, every method throws
    // IllegalStateException.
    factory.getTrustManagers.collectFirst { case tm: X509TrustManager => tm }
      .getOrElse(throw new IllegalStateException("No X509TrustManager available"))
  }

  def getAcceptedIssuers(): Array[X509Certificate] = platformTrustManager.getAcceptedIssuers

  def checkClientTrusted(certificates: Array[X509Certificate], authType: String) =
    platformTrustManager.checkClientTrusted(certificates, authType)

  def checkServerTrusted(certificates: Array[X509Certificate], authType: String) =
    platformTrustManager.checkServerTrusted(certificates, authType)

}
