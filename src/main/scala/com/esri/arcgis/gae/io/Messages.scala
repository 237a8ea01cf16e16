/*
 * Provides this package's localizable messages from its own bundle.
 */
package com.esri.arcgis.gae.io

import com.esri.arcgis.gae.l10n.LocalizableMessages

object Messages extends LocalizableMessages("com.esri.arcgis.gae.io.messages")
