package com.esri.arcgis.gae.io.util

import java.nio.charset.Charset

object EsriCodePage {
  def parse(codePage: String): Charset = ???
}
