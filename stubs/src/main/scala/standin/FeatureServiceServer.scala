// Stand-in for a feature service: layer definitions and queries from Esri JSON features files, over HTTP on loopback.
package standin

import java.io.{BufferedReader, File, InputStreamReader}
import java.net.{InetAddress, ServerSocket, Socket, URLDecoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.sql.Timestamp

import com.esri.arcgis.gae.io.fsvc.FieldTypeUtil
import com.esri.arcgis.st.{Feature, FeatureSchema}
import com.esri.arcgis.st.expr.sql.StandardizedSql
import org.apache.spark.sql.types._
import org.json4s._
import org.json4s.jackson.JsonMethods._

/**
 * Serves each features file as the layer `/rest/services/<file name without .json>/FeatureServer/0`: its definition
 * (`?f=json`) and `query` (where, objectIds, outFields, returnIdsOnly, outStatistics, envelope geometry). Errors are
 * answered as an `error` object with HTTP 200, as the service does. A plain socket server: the JDK's HttpServer rejects
 * the raw JSON (`[{"...`) that the client puts into its outStatistics URL.
 */
class FeatureServiceServer(requestedPort: Int, files: Seq[String]) {

  private val layers = files.map { f =>
    val layer = new FeatureServiceServer.Layer(new File(f))
    s"/rest/services/${layer.name}/FeatureServer/0" -> layer
  }.toMap

  private val socket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"))

  /** The port bound, the one given or any free one for 0. */
  val port: Int = socket.getLocalPort

  daemon(() => while (!socket.isClosed) {
    try {
      val client = socket.accept()
      daemon(() => serve(client))
    } catch {
      case _: java.net.SocketException => // closed by stop()
    }
  })

  def stop(): Unit = socket.close()

  private def daemon(body: () => Unit): Unit = {
    val t = new Thread(() => body())
    t.setDaemon(true)
    t.start()
  }

  /**
   * Only the request line and headers are read and the body is never read, so query parameters
   * sent by POST are lost, whereas the ArcGIS service also accepts them in a POST body.
   */
  private def serve(client: Socket): Unit = try {
    val in = new BufferedReader(new InputStreamReader(client.getInputStream, ISO_8859_1))
    val target = in.readLine().split(" ")(1)
    while (Option(in.readLine()).exists(_.nonEmpty)) {}
    val body = answer(target).getBytes(UTF_8)
    val out = client.getOutputStream
    out.write(s"HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n"
      .getBytes(ISO_8859_1))
    out.write(body)
    out.flush()
  } finally client.close()

  private def answer(target: String): String = {
    val (path, query) = target.indexOf('?') match {
      case -1 => (target, "")
      case i => (target.take(i), target.drop(i + 1))
    }
    val trimmed = path.replaceAll("/+$", "")
    val isQuery = trimmed.endsWith("/query")
    try {
      val params = query.split("&").filter(_.nonEmpty).map { p =>
        p.indexOf('=') match {
          case -1 => p -> ""
          case i => p.take(i) -> URLDecoder.decode(p.drop(i + 1), "UTF-8")
        }
      }.toMap
      val layer = layers.getOrElse(if (isQuery) trimmed.dropRight(6) else trimmed,
        throw new IllegalArgumentException(s"Invalid URL: $path"))
      compact(render(if (isQuery) layer.query(params) else layer.definition))
    } catch {
      case e: Exception =>
        compact(render(JObject("error" -> JObject("code" -> JInt(400), "message" -> JString("Unable to complete operation."),
          "details" -> JArray(List(JString(String.valueOf(e.getMessage))))))))
    }
  }
}

object FeatureServiceServer {

  /** `<port> <features.json>...`: serves the files until the process ends. */
  def main(args: Array[String]): Unit = {
    val server = new FeatureServiceServer(args(0).toInt, args.tail)
    server.layers.keys.toSeq.sorted.foreach(p => println(s"http://127.0.0.1:${server.port}$p"))
    Thread.currentThread.join()
  }

  private implicit val formats: Formats = DefaultFormats

  private def num(v: JValue): Option[Double] = v match {
    case JInt(i) => Some(i.toDouble)
    case JDouble(d) => Some(d)
    case _ => None
  }

  private def coords(v: JValue): Seq[(Double, Double)] = v match {
    case JArray(x :: y :: _) if num(x).isDefined && num(y).isDefined => Seq((num(x).get, num(y).get))
    case JArray(items) => items.flatMap(coords)
    case _ => Nil
  }

  /** xmin, ymin, xmax, ymax of an Esri JSON geometry (point, multipoint, polyline, polygon, envelope); None if empty. */
  private def bounds(g: JValue): Option[Seq[Double]] = {
    val xy = Seq("x" -> "y", "xmin" -> "ymin", "xmax" -> "ymax").flatMap { case (a, b) =>
      for (x <- num(g \ a); y <- num(g \ b)) yield (x, y)
    } ++ Seq("points", "paths", "rings").flatMap(k => coords(g \ k))
    if (xy.isEmpty) None else Some(Seq(xy.map(_._1).min, xy.map(_._2).min, xy.map(_._1).max, xy.map(_._2).max))
  }

  private def or(v: JValue, default: JValue): JValue = if (v == JNothing) default else v

  private def meets(a: Seq[Double], b: Seq[Double]): Boolean = a(0) <= b(2) && b(0) <= a(2) && a(1) <= b(3) && b(1) <= a(3)

  private class Row(val attributes: JObject, val geometry: JValue, val feature: Feature) {
    lazy val bbox: Option[Seq[Double]] = bounds(geometry)
  }

  private class Layer(file: File) {
    private val json = parse(file)
    val name: String = file.getName.stripSuffix(".json")
    private val fieldDefs = (json \ "fields").children
    private val fields = fieldDefs.map(f => ((f \ "name").extract[String], (f \ "type").extract[String]))
      .filter(_._2 != "esriFieldTypeGeometry")
    private val schema = StructType(fields.map { case (n, t) => StructField(n, FieldTypeUtil.sqlType(t)) })
    private val oidField = (json \ "objectIdField").extractOpt[String].orElse(fields.find(_._2 == "esriFieldTypeOID").map(_._1))
      .getOrElse(throw new IllegalArgumentException(s"$file has no object id field"))
    private val maxRecordCount = (json \ "maxRecordCount").extractOpt[Int]

    private def value(v: JValue, t: DataType): Any = (v, t) match {
      case (JInt(i), TimestampType) => new Timestamp(i.toLong)
      case (JInt(i), DoubleType | FloatType) => i.toDouble
      case (JInt(i), _) => i.toLong
      case (JDouble(d), _) => d
      case (JString(s), _) => s
      case (JBool(b), _) => b
      case _ => null
    }

    private val rows = (json \ "features").children.map { f =>
      val attrs = (f \ "attributes").asInstanceOf[JObject]
      new Row(attrs, f \ "geometry", Feature(schema.map(sf => value(attrs \ sf.name, sf.dataType)).toArray, null, null))
    }

    private def field(n: String): String = fields.map(_._1).find(_.equalsIgnoreCase(n.trim))
      .getOrElse(throw new IllegalArgumentException(s"Invalid field: $n"))

    def definition: JValue = {
      val extent = rows.flatMap(_.bbox) match {
        case Nil => JNothing
        case bs => JObject(Seq("xmin", "ymin", "xmax", "ymax").zipWithIndex.map { case (k, i) =>
          k -> JDouble(if (i < 2) bs.map(_(i)).min else bs.map(_(i)).max)
        }.toList :+ ("spatialReference" -> json \ "spatialReference"))
      }
      val timeInfo = json \ "timeInfo" match {
        case JNothing => JNothing
        case ti =>
          val names = Seq("startTimeField", "endTimeField").flatMap(k => (ti \ k).extractOpt[String]).filter(_.nonEmpty)
          val times = rows.flatMap(r => names.flatMap(n => (r.attributes \ n).extractOpt[Long]))
          JObject("startTimeField" -> or(ti \ "startTimeField", JNull), "endTimeField" -> or(ti \ "endTimeField", JNull),
            "trackIdField" -> JNull, "timeExtent" -> JArray(if (times.isEmpty) Nil else List(JInt(times.min), JInt(times.max))))
      }
      JObject("id" -> JInt(0), "name" -> JString(name), "type" -> JString("Feature Layer"),
        "geometryType" -> json \ "geometryType", "objectIdField" -> JString(oidField), "fields" -> JArray(fieldDefs),
        "extent" -> extent, "capabilities" -> or(json \ "capabilities", JString("Query")),
        "maxRecordCount" -> (json \ "maxRecordCount"), "timeInfo" -> timeInfo,
        "advancedQueryCapabilities" -> JObject("supportsPagination" -> JBool(false),
          "supportsStatistics" -> or(json \ "supportsStatistics", JBool(true))))
    }

    /**
     * Parameters other than those read here, such as returnGeometry, time, inSR and resultOffset,
     * are ignored in this stub, so geometry is always returned and no time filter applies, unlike
     * the ArcGIS service, which honors them.
     */
    def query(params: Map[String, String]): JValue = {
      val where = params.get("where").filter(_.trim.nonEmpty).map(StandardizedSql.featurePredicate(FeatureSchema(schema), _))
      val ids = params.get("objectIds").filter(_.nonEmpty).map(_.split(",").map(_.trim.toLong).toSet)
      val box = params.get("geometry").filter(_.nonEmpty).map { g =>
        // Only an envelope is taken, and a row matches when its bounding box overlaps it, whereas
        // the ArcGIS service takes other geometry types and tests the actual shapes by spatialRel.
        if (!params.get("geometryType").contains("esriGeometryEnvelope")) throw new IllegalArgumentException("Unsupported geometryType")
        bounds(parse(g)).getOrElse(throw new IllegalArgumentException(s"Invalid geometry: $g"))
      }
      val found = rows.filter { r =>
        where.forall(_(r.feature)) && ids.forall(s => (r.attributes \ oidField).extractOpt[Long].exists(s)) &&
          box.forall(b => r.bbox.exists(meets(_, b)))
      }
      if (params.get("returnIdsOnly").exists(_.equalsIgnoreCase("true"))) {
        JObject("objectIdFieldName" -> JString(oidField), "objectIds" -> JArray(found.map(_.attributes \ oidField)))
      } else if (params.get("outStatistics").exists(_.nonEmpty)) {
        val stats = parse(params("outStatistics")).children.map { st =>
          val n = field((st \ "onStatisticField").extract[String])
          val vs = found.flatMap(r => num(r.attributes \ n).map(_ -> (r.attributes \ n)))
          (st \ "outStatisticFieldName").extract[String] -> ((st \ "statisticType").extract[String].toLowerCase match {
            // Here count counts only numeric values, where the ArcGIS service counts non-null
            // ones; sum, avg, stddev and var, which that service supports, throw here.
            case "count" => JInt(vs.size)
            case "min" => if (vs.isEmpty) JNull else vs.minBy(_._1)._2
            case "max" => if (vs.isEmpty) JNull else vs.maxBy(_._1)._2
            case other => throw new IllegalArgumentException(s"Unsupported statistic: $other")
          })
        }
        JObject("features" -> JArray(List(JObject("attributes" -> JObject(stats)))))
      } else {
        val out = params.get("outFields").map(_.trim).filter(f => f.nonEmpty && f != "*").map(_.split(",").map(field).toSet)
        val kept = maxRecordCount.fold(found)(found.take)
        JObject("objectIdFieldName" -> JString(oidField), "geometryType" -> json \ "geometryType",
          "spatialReference" -> json \ "spatialReference",
          "fields" -> JArray(fieldDefs.filter(f => out.forall(_.contains((f \ "name").extract[String])))),
          "exceededTransferLimit" -> JBool(kept.size < found.size),
          "features" -> JArray(kept.map(r => JObject("attributes" -> JObject(r.attributes.obj.filter(kv => out.forall(_.contains(kv._1)))),
            "geometry" -> r.geometry))))
      }
    }
  }
}
