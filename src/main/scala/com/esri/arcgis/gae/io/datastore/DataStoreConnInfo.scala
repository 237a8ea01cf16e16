/*
 * Carries the driver, URL, user and password strings together as one immutable value.
 */
package com.esri.arcgis.gae.io.datastore

case class DataStoreConnInfo(driver: String,
                             url: String,
                             user: String,
                             password: String) {
}
