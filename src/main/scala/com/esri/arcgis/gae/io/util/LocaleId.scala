package com.esri.arcgis.gae.io.util

import java.nio.charset.Charset

class LocaleId {
  def toCharset(): Charset = ???
}

object LocaleId {
  def lookup(languageDriver: Int): LocaleId = ???
}
