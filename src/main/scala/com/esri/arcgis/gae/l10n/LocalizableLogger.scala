/*
 * Wraps an SLF4J logger so that a debug message, passed by name, is built only when debug logging
 * is enabled.
 */
package com.esri.arcgis.gae.l10n

import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class LocalizableLogger(logger: Logger) {
  def debug(message: => String): Unit = if (logger.isDebugEnabled) logger.debug(message)
}

object LocalizableLogger {
  def forClass[T](implicit tag: ClassTag[T]): LocalizableLogger =
    new LocalizableLogger(LoggerFactory.getLogger(tag.runtimeClass))
}
