// Stand-in for the geometry library's spatial reference (WGS 84, Web Mercator, or any WKT), written from this library's callers.
package com.esri.core.geometry;

import com.esri.sde.sdk.pe.engine.PeCoordsys;
import com.esri.sde.sdk.pe.engine.PeDatum;
import com.esri.sde.sdk.pe.engine.PeGeogcs;
import com.esri.sde.sdk.pe.engine.PeParameter;
import com.esri.sde.sdk.pe.engine.PePrimem;
import com.esri.sde.sdk.pe.engine.PeProjcs;
import com.esri.sde.sdk.pe.engine.PeProjection;
import com.esri.sde.sdk.pe.engine.PeSpheroid;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public final class SpatialReference implements java.io.Serializable {
  private static final long serialVersionUID = 1L;

  static final String WGS84_WKT =
      "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
          + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";
  static final String WEB_MERCATOR_WKT =
      "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\"," + WGS84_WKT + ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],"
          + "PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],"
          + "PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],UNIT[\"Meter\",1.0]]";

  private final int wkid;
  private final int latestWkid;
  private final int textId;
  private final String text;
  private transient Wkt wkt;

  private SpatialReference(int wkid, int latestWkid, String text) {
    this.wkid = wkid;
    this.latestWkid = latestWkid;
    this.text = text;
    this.textId = idFromText(parsed());
  }

  /** 4326 (WGS 84), 3857 or 102100 (Web Mercator, auxiliary sphere); any other wkid throws. */
  public static SpatialReference create(int wkid) {
    switch (wkid) {
      case 4326:
        return new SpatialReference(4326, 4326, WGS84_WKT);
      case 3857:
      case 102100:
        return new SpatialReference(102100, 3857, WEB_MERCATOR_WKT);
      default:
        throw new IllegalArgumentException("unsupported wkid " + wkid);
    }
  }

  /** Keeps the text; the id comes from its AUTHORITY or from the name of a supported reference. */
  public static SpatialReference create(String wktext) {
    if (wktext == null) throw new IllegalArgumentException("null WKT");
    return new SpatialReference(0, 0, wktext);
  }

  /**
   * Reads {"wkid":n,"latestWkid":m} or {"wkt":"..."} from a parser on START_OBJECT and leaves it on
   * the END_OBJECT. A supported wkid gives the same reference as create(wkid); other numbers are kept.
   */
  public static SpatialReference fromJson(JsonParser p) throws IOException {
    if (p.getCurrentToken() != JsonToken.START_OBJECT) throw new IOException("spatial reference JSON must be an object");
    int wkid = 0;
    int latest = 0;
    String wktext = null;
    while (p.nextToken() != JsonToken.END_OBJECT) {
      if (p.getCurrentToken() == null) throw new IOException("unexpected end of spatial reference JSON");
      String field = p.getCurrentName();
      JsonToken value = p.nextToken();
      if ("wkid".equals(field) && value == JsonToken.VALUE_NUMBER_INT) wkid = p.getIntValue();
      else if ("latestWkid".equals(field) && value == JsonToken.VALUE_NUMBER_INT) latest = p.getIntValue();
      else if ("wkt".equals(field) && value == JsonToken.VALUE_STRING) wktext = p.getText();
      else p.skipChildren();
    }
    if (isSupported(wkid)) return create(wkid);
    if (isSupported(latest)) return create(latest);
    if (wkid == 0 && latest == 0 && wktext != null) return create(wktext);
    return new SpatialReference(wkid, latest, wktext);
  }

  private static boolean isSupported(int id) {
    return id == 4326 || id == 3857 || id == 102100;
  }

  /** The latest wkid if any, else the wkid, else the id found in the WKT, else 0. */
  public int getID() {
    return latestWkid > 0 ? latestWkid : wkid > 0 ? wkid : textId;
  }

  /** The wkid (102100 when created from 3857), 0 if none. */
  public int getOldID() {
    return wkid;
  }

  public int getLatestID() {
    return latestWkid;
  }

  public String getText() {
    return text;
  }

  public boolean isGeographic() {
    Wkt w = parsed();
    return w != null && w.keyword.equalsIgnoreCase("GEOGCS");
  }

  /** The unit of the reference's WKT (degree when geographic); null when there is no readable WKT. */
  public Unit getUnit() {
    Wkt w = parsed();
    if (w == null) return null;
    Wkt u = w.child("UNIT");
    if (u == null) return isGeographic() ? Unit.create(9102) : Unit.create(9001);
    return Unit.fromWkt(u, isGeographic());
  }

  /** Itself when geographic; the geographic reference of a projected one; null when there is no readable WKT. */
  public SpatialReference getGCS() {
    Wkt w = parsed();
    if (w == null) return null;
    if (isGeographic()) return this;
    if (isWebMercator()) return create(4326);
    Wkt g = w.child("GEOGCS");
    return g == null ? null : create(g.toString());
  }

  /** Web Mercator by id or by a PROJECTION named Mercator_Auxiliary_Sphere. */
  boolean isWebMercator() {
    if (getID() == 3857 || getID() == 102100) return true;
    Wkt w = parsed();
    if (w == null || !w.keyword.equalsIgnoreCase("PROJCS")) return false;
    Wkt proj = w.child("PROJECTION");
    return proj != null && proj.name().equalsIgnoreCase("Mercator_Auxiliary_Sphere");
  }

  /** Geographic on WGS 84. */
  boolean isWgs84() {
    return isGeographic() && getID() == 4326;
  }

  @SuppressWarnings("unused") // called by reflection
  private PeCoordsys getPECoordSys() {
    Wkt w = parsed();
    if (w == null) return null;
    if (w.keyword.equalsIgnoreCase("GEOGCS")) return peGeogcs(w);
    if (!w.keyword.equalsIgnoreCase("PROJCS")) return null;
    Wkt g = w.child("GEOGCS");
    Wkt proj = w.child("PROJECTION");
    List<Wkt> params = w.children("PARAMETER");
    PeParameter[] pe = new PeParameter[params.size()];
    for (int i = 0; i < pe.length; i++) pe[i] = new PeParameter(params.get(i).name(), params.get(i).number(1));
    return new PeProjcs(w.name(), g == null ? null : peGeogcs(g), new PeProjection(proj == null ? "" : proj.name()), pe);
  }

  private static PeGeogcs peGeogcs(Wkt g) {
    Wkt datum = g.child("DATUM");
    Wkt sph = datum == null ? null : datum.child("SPHEROID");
    Wkt primem = g.child("PRIMEM");
    PeSpheroid spheroid = sph == null ? null : new PeSpheroid(sph.name(), sph.number(1), sph.number(2));
    return new PeGeogcs(g.name(), datum == null ? null : new PeDatum(datum.name(), spheroid),
        primem == null ? null : new PePrimem(primem.name(), primem.number(1)));
  }

  private Wkt parsed() {
    if (wkt == null && text != null) wkt = Wkt.parse(text);
    return wkt;
  }

  private static int idFromText(Wkt w) {
    if (w == null) return 0;
    int code = w.authorityCode();
    if (code != 0) return code;
    switch (w.name()) {
      case "GCS_WGS_1984": return 4326;
      case "WGS_1984_Web_Mercator_Auxiliary_Sphere": return 3857;
      default: return 0;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SpatialReference)) return false;
    SpatialReference s = (SpatialReference) o;
    return getID() == s.getID() && Objects.equals(text, s.text);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getID(), text);
  }

  @Override
  public String toString() {
    Wkt w = parsed();
    return "SpatialReference(" + (getID() != 0 ? String.valueOf(getID()) : w != null ? w.name() : String.valueOf(text)) + ")";
  }
}
