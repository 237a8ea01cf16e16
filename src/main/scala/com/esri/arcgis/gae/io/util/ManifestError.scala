/*
 * Unchecked exception type with an optional message and cause.
 */
package com.esri.arcgis.gae.io.util

/**
 * Both default to null, so RuntimeException reports neither when omitted.
 */
class ManifestError(message: String = null, throwable: Throwable = null)
  extends RuntimeException(message, throwable)
