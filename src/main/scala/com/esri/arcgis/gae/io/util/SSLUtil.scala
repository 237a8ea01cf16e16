/*
 * Builds a TLS SSLContext from a JKS keystore found under the AGSSERVER certificates directory,
 * reading its password from a file beside it, and caches the result. getContext checks that the
 * keystore exists, then rebuilds the cached context only when the file's modification time is
 * newer than the last one recorded. The cached context and timestamp are shared mutable state.
 * Errors are logged or printed and give None or the old cached context instead of propagating.
 */
package com.esri.arcgis.gae.io.util

import java.io.FileInputStream
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory, X509TrustManager}

import com.esri.arcgis.gae.l10n.LocalizableLogger

import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object SSLUtil {
  private val log = LocalizableLogger.forClass[SSLUtil.type]

  val KeyStoreFile = "arcgis.keystore"

  val KeyStorePassFile = "keystorepass.dat"

  /**
   * None when AGSSERVER is unset, so every path helper below also gives None.
   */
  def getCertPath: Option[Path] = {
    val agsHome = System.getenv("AGSSERVER")
    if (agsHome != null) Some(Paths.get(agsHome, "framework", "etc", "certificates")) else None
  }

  def getKeyStorePath: Option[Path] = getCertPath.map(_.resolve(KeyStoreFile))

  def getKeyStorePassPath: Option[Path] = getCertPath.map(_.resolve(KeyStorePassFile))

  def tryGetKeyStorePassword: Option[Array[Char]] = {
    getKeyStorePassPath match {
      case Some(keyStorePass) if Files.exists(keyStorePass) =>
        // Each byte becomes one char with no charset decoding; a read error gives None.
        Try(Files.readAllBytes(keyStorePass).map(_.toChar)).toOption
      case _ =>
        log.debug("Keystore password file not found")
        None
    }
  }

  private def tryGetSSLContext(keyStorePath: Path, password: Array[Char]): Try[SSLContext] = Try {
    val ks = KeyStore.getInstance("JKS")
    val is = new FileInputStream(keyStorePath.toFile)
    try {
      ks.load(is, password)
    } finally {
      if (is != null) {
        is.close()
      }
    }
    // Add every trusted CA from the default Java trust store to the AGS key store.
    val defaultTMF: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // A null keystore makes the factory use the JVM's default trust store.
    defaultTMF.init(null.asInstanceOf[KeyStore])
    defaultTMF.getTrustManagers.foreach {
      case x: X509TrustManager =>
        x.getAcceptedIssuers.foreach { cert =>
          // A fresh random alias keeps merged CAs from overwriting existing entries.
          ks.setCertificateEntry(UUID.randomUUID.toString, cert)
        }
      case _ =>
    }
    val kmf: KeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password)
    val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(ks)
    val context: SSLContext = SSLContext.getInstance("TLS")
    context.init(kmf.getKeyManagers, tmf.getTrustManagers, null)
    context
  }

  /**
   * Starts at -1 so the first real file timestamp always counts as newer.
   */
  var cachedLastModified = -1L

  var cachedContext = Option.empty[SSLContext]

  private def maybeUpdateCachedSSLContext(keyStorePath: Path): Unit = {
    val lastModified = Files.getLastModifiedTime(keyStorePath).toMillis
    if (lastModified > cachedLastModified) {
      log.debug("Updating cached SSLContext from AGS keystore")
      val passwordOpt = tryGetKeyStorePassword
      if (passwordOpt.isDefined) {
        tryGetSSLContext(keyStorePath, passwordOpt.get) match {
          case Success(context) =>
            cachedContext = Some(context)
            cachedLastModified = lastModified
          case Failure(e) =>
            e.printStackTrace()
        }
        // Recorded even after a failure, so a broken keystore is not retried until the file
        // changes again.
        cachedLastModified = lastModified
      } else {
        log.debug("Keystore password file not found")
      }
    }
  }

  def getContext: Option[SSLContext] = {
    try {
      getKeyStorePath match {
        case Some(keyStorePath) if Files.exists(keyStorePath) =>
          maybeUpdateCachedSSLContext(keyStorePath)
        case _ =>
      }
      // May still return a context built earlier, even if the keystore is now missing.
      cachedContext
    } catch {
      case NonFatal(e) =>
        log.debug(s"Unexpected error while retrieving SSLContext: ${e.getMessage}")
        None
    }
  }

}
