/*
 * Subtype of FeatureServiceGeneralException carrying only a message, so general handlers catch it.
 */
package com.esri.arcgis.gae.io.fsvc

class FeatureServiceDefinitionException(message: String) extends FeatureServiceGeneralException(message)
