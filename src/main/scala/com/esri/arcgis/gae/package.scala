package com.esri.arcgis

package object gae {

  type Feature = st.Feature
  val Feature = st.Feature

  type FeatureSchema = st.FeatureSchema

  type MissingFieldsException = st.MissingFieldsException
  val MissingFieldsException = st.MissingFieldsException

  implicit class featureOps(feature: Feature) {
    /** A copy of the attribute values, as the Object[] that Java writers take. */
    def cloneAttributes: Array[AnyRef] = feature.attributes.map(_.asInstanceOf[AnyRef])
  }

}
