/*
 * Checks that SSLUtil.getContext builds a TLS context from the key store and password file under
 * the AGSSERVER folder, and caches it by the key store's modification time. The test makes a
 * short-lived EC key pair with the JDK keytool, writes its password and clears the cache fields.
 * It then walks through cases that give None: no AGSSERVER, no key store, and no password or a
 * wrong one. After a success it checks when the cached context is kept and when it is rebuilt.
 */
package com.esri.arcgis.gae.io.util

import java.nio.file.attribute.FileTime
import java.nio.file.{Files, Path, Paths, StandardCopyOption}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SSLUtilTest {

  // The build sets AGSSERVER for the test JVM; this removes it from the JVM's view for the block.
  private def withoutAgsServer[T](f: => T): T = {
    // System.getenv returns an unmodifiable view whose field m holds the backing map, so removing
    // a key there changes what getenv reports.
    val env = System.getenv()
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    val vars = field.get(env).asInstanceOf[java.util.Map[String, String]]
    val saved = vars.remove("AGSSERVER")
    // The saved value is put back even when the block throws.
    try f finally vars.put("AGSSERVER", saved)
  }

  private def setTime(path: Path, millis: Long): Unit = Files.setLastModifiedTime(path, FileTime.fromMillis(millis))

  @Test
  def loadsAndCachesContext(): Unit = {
    val dir = Paths.get(System.getenv("AGSSERVER"), "framework", "etc", "certificates")
    Files.createDirectories(dir)
    val keyStore = dir.resolve("arcgis.keystore")
    val aside = dir.resolve("aside.keystore")
    val passFile = dir.resolve("keystorepass.dat")
    // Clears files left by an earlier run, so keytool writes a new key store.
    Seq(keyStore, aside, passFile).foreach(Files.deleteIfExists)
    val keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString, "-genkeypair",
      "-keystore", keyStore.toString, "-storetype", "JKS", "-storepass", "secret1", "-keypass", "secret1", "-alias", "ags",
      "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2").redirectErrorStream(true).start()
    // Draining the merged output keeps keytool from blocking on a full pipe before waitFor.
    keytool.getInputStream.readAllBytes()
    assertEquals(0, keytool.waitFor())
    // Fixed modification times one second apart let the test decide when the cache sees the key
    // store as changed.
    setTime(keyStore, 1000000000000L)
    Files.write(passFile, "secret1".getBytes)
    // Resets the shared cache so state from other tests does not leak in.
    SSLUtil.cachedLastModified = -1L
    SSLUtil.cachedContext = None

    assertEquals(None, withoutAgsServer(SSLUtil.getContext))
    Files.move(keyStore, aside)
    assertEquals(None, SSLUtil.getContext)
    Files.move(aside, keyStore)
    Files.delete(passFile)
    assertEquals(None, SSLUtil.getContext)
    // A wrong password is not retried, even once the password is right, until the key store changes.
    Files.write(passFile, "wrong12".getBytes)
    assertEquals(None, SSLUtil.getContext)
    Files.write(passFile, "secret1".getBytes)
    assertEquals(None, SSLUtil.getContext)
    // Moving the time forward makes the key store count as new, so the now-correct password is
    // finally used.
    setTime(keyStore, 1000000001000L)
    val context = SSLUtil.getContext.get
    assertEquals("TLS", context.getProtocol)
    // While the key store is unchanged, the same object comes back rather than a rebuilt one.
    assertSame(context, SSLUtil.getContext.get)
    // Without a key store the cached context stays; a newer key store replaces it.
    Files.move(keyStore, aside)
    assertSame(context, SSLUtil.getContext.get)
    Files.move(aside, keyStore)
    assertSame(context, SSLUtil.getContext.get)
    setTime(keyStore, 1000000002000L)
    assertNotSame(context, SSLUtil.getContext.get)
    Seq(keyStore, passFile).foreach(Files.delete)
    // Clears the cached context so it does not leak into later tests.
    SSLUtil.cachedContext = None
  }
}
