/*
 * Defines OID as an alias for Int, shared across the datastore package.
 */
package com.esri.arcgis.gae.io

package object datastore {

  type OID = Int

}
