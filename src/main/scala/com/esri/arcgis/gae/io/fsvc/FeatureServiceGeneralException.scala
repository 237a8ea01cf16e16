/*
 * Message-only base exception that the two other feature-service exceptions extend.
 */
package com.esri.arcgis.gae.io.fsvc

class FeatureServiceGeneralException(message: String) extends Exception(message)
