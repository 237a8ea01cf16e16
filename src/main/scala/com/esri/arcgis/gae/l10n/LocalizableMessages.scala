package com.esri.arcgis.gae.l10n

/** Messages of a resource bundle, named by its base name. */
class LocalizableMessages(val bundleName: String)
