/*
 * Builds a Spark RDD of features read from one database table over JDBC, split into partitions by
 * ranges of the object-id column. The companion's apply works out a partition count and composes a
 * where condition from the filter's parameterized SQL and an optional extent-intersection
 * fragment. It then runs one query for the min, max and count of the oid column and spaces a lower
 * oid bound per partition across that span. Each task builds a DataStoreFeatureReader for its id
 * range and closes it when the task completes.
 */
package com.esri.arcgis.gae.io.datastore

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet

import scala.annotation.meta.param

import org.apache.spark.Partition
import org.apache.spark.TaskContext
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

import com.esri.arcgis.gae.GAContext
import com.esri.arcgis.gae.io.sql.AllFields
import com.esri.arcgis.gae.io.sql.QueryFilter
import com.esri.arcgis.gae.io.sql.SomeFields
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.util.NumberUtil
import com.esri.arcgis.st.Feature
import com.esri.arcgis.st.geometry.ImplicitMapGeometryOps

/**
 * idBounds holds one lower oid per partition, so numPartitions must not exceed its size. gcx is
 * transient as a constructor parameter, so it is not serialized with the RDD.
 */
class DataStoreFeatureRDD private (@(transient @param) gcx: GAContext,
                          table: String,
                          override val metadata: FeatureMetadata,
                          whereCond: Option[String],
                          parms: Seq[String],
                          specialColumnInfo: SpecialColumnInfo,
                          connInfo: DataStoreConnInfo,
                          idBounds: Seq[OID],
                          val numPartitions: Int,
                          featureCount: Long,
                          sqlParm: SqlDialectParams) extends FeatureRDD(gcx, Nil)
{
  /**
   * Both counts return the row count measured when the RDD was built, so later table changes are
   * not reflected.
   */
  override def fastCount: Option[Long]= {
    Some(featureCount)
  }
  
  override def estimateCount: Option[Long]= {
    Some(featureCount)
  }
  
  /**
   * Each partition runs from its bound to the next one. For example, bounds 1, 26, 51 and 76 give
   * upper limits 26, 51 and 76, and the last partition starts at 76 with no upper limit.
   */
  override def getPartitions: Array[Partition]= {
    (0 until numPartitions).map{idx=>
      val low:OID= idBounds(idx)
      // the last partition has no upper bound
      val high:Option[OID]= if (idx < idBounds.size -1) Some(idBounds(idx+1)) else None
      new DataStoreFeaturePartition(idx,low,high,None,None)
    }.toArray 
  }
  
  /**
   * Each partition gets its own reader. The completion listener is registered before reading
   * starts, so the reader is closed even if the iterator is not fully consumed.
   */
  override def compute(theSplit: Partition, context: TaskContext): Iterator[Feature]= {
    val partition= theSplit.asInstanceOf[DataStoreFeaturePartition]
    val featureReader=
      new DataStoreFeatureReader(table,metadata,whereCond,parms,specialColumnInfo,connInfo,sqlParm)
    context.addTaskCompletionListener[Unit]{_=>
      featureReader.close()
    }
    featureReader.selectIdRange(partition.oidLow,partition.oidHigh)
  }
}

object DataStoreFeatureRDD extends Serializable {
  /**
   * Runs a single aggregate over the same where condition the partitions use. Parameters are bound
   * as strings in order, at JDBC's 1-based positions. With no matching rows, min and max are SQL
   * null, which getLong reads as 0.
   */
  private def getMinAndMaxOidAndCount(tableName: String,
                                      whereCond: Option[String],
                                      parms: Seq[String],
                                      oidFieldName: String,
                                      jdbcConn: Connection,
                                      sqlParm: SqlDialectParams): (Long,Long,Long)= {
    val whereClause= whereCond.map{whc=> s" where $whc"}.getOrElse("")                            
    val sqlStmt= s"select min($oidFieldName), max($oidFieldName), count(*) from $tableName"+
                 whereClause
    val statement:PreparedStatement= jdbcConn.prepareStatement(sqlStmt)
    var resultSet:ResultSet= null
    try {
      parms.zipWithIndex.foreach{case(value,index)=> 
        statement.setString(index+1,value)
      }
      resultSet= statement.executeQuery()
      // An aggregate without group by always yields exactly one row, so the result of next() is
      // not checked.
      resultSet.next()
      (resultSet.getLong(1),resultSet.getLong(2),resultSet.getLong(3))
    } finally {
      if (statement != null) statement.close()
      if (resultSet != null) resultSet.close()
    }
  }
  
  def apply(gcx: GAContext,
            table: String,
            queryFilter: QueryFilter,
            specialColumnInfo: SpecialColumnInfo,
            metadata: FeatureMetadata,
            connInfo: DataStoreConnInfo,
            agsToken:Option[String]= None,
            numParts:Option[Int]= None,
            sqlParm: SqlDialectParams= SqlDialectParams.pgsql): DataStoreFeatureRDD= {
    // A requested count is capped at 80. Otherwise defaultParallelism is clamped to the range 2 to
    // 20, so 8 gives 8, 1 gives 2 and 64 gives 20.
    val nParts= if (numParts.nonEmpty && numParts.get >= 1) {
      val limit= 80
      if (numParts.get > limit) limit else numParts.get
    } else {
      val fallback= 20
      val numExec:Int= gcx.sparkContext.defaultParallelism
      if (numExec < fallback) {
        if (numExec > 2) numExec
        else 2
      } else fallback
    }
    val attrFlds:Seq[StructField]= queryFilter.fieldFilter match {
      case SomeFields(subset) =>
        // Names missing from the schema give negative indexes and are dropped, not rejected.
        val reqIdcs= GPUtil.fieldIndexes(metadata.schema,subset).filter(_ >= 0)
        reqIdcs.map{metadata.schema.fields(_)}
      case AllFields => metadata.schema.fields
    }    
    val oidFieldName: String= specialColumnInfo.oidCol
    val geomFieldName: String= specialColumnInfo.geometryCol
    val whereFilt= queryFilter.whereClause  
    // The extent filter applies only when the layer has a geometry type and the filter has an
    // extent. The extent is projected into the layer's spatial reference and embedded as WKT, with
    // srid 0 when there is none.
    val extentFrag= (metadata.geometryType,queryFilter.filterExtent) match {
      case (_,None) | (None,_) => None
      case (Some(_),Some(ext)) =>
        val geom= ext.project(metadata.sref.orNull)
        // These dialect prefixes are spliced into the SQL text verbatim, so they are checked
        // first.
        SqlDialectParams.checkSanity(sqlParm.stReadPfx)
        SqlDialectParams.checkSanity(sqlParm.stWritePfx)
        SqlDialectParams.checkSanity(sqlParm.stBool, allowSpace = true)
        val srid= metadata.sref.map(_.getID).getOrElse(0)
        val mkGeom= if (sqlParm.hasGeomFromText) "GeomFromText" else "Geometry"
        val mkBox= s"${sqlParm.stWritePfx}$mkGeom('${geom.toWkt}',$srid)"
        // A style beginning with "meth" gives method syntax, as in geom.Intersects(box). Any other
        // style gives function syntax, as in Intersects(geom, box).
        val callIsect= if (sqlParm.stStyle != null && "meth" == sqlParm.stStyle.toLowerCase.substring(0,4))
          s"$geomFieldName.${sqlParm.stReadPfx}Intersects($mkBox)"
        else
          s"${sqlParm.stReadPfx}Intersects($geomFieldName,$mkBox)"
        Some(callIsect + sqlParm.stBool)
    }  
    val whereCond:Option[String]= whereFilt match {
      case Some(whc) =>      
        val whsql= whc.parameterizedSql    
        extentFrag match {
          // The user clause is parenthesized so that an OR inside it cannot escape the AND with
          // the extent test.
          case Some(ext) => Some(s"($whsql) and $ext") 
          case None => Some(whsql)
        }
      case None => extentFrag
    }
    val parms= whereFilt match {
      case Some(whc) => whc.parameters
      case None => Seq.empty
    }
    Class.forName(connInfo.driver)
    val jdbcConn:Connection= DriverManager.getConnection(connInfo.url,connInfo.user,connInfo.password)
    try {
      val (minOid,maxOid,count)= getMinAndMaxOidAndCount(table,whereCond,parms,specialColumnInfo.oidCol,jdbcConn,sqlParm)
      // Spreads the inclusive oid span over nParts, e.g. min 1 and max 100 give a span of 100, and
      // 4 parts give chunks of 25 from the lowest oid: 1, 26, 51 and 76.
      val chunkSize= NumberUtil.ceilDiv(1L + maxOid - minOid, nParts)
      val idBounds= (0 until nParts).map{minOid + _ * chunkSize}.map{_.toInt}.toArray      
//account for column projections
      val projMeta= metadata.copy(schema=StructType(attrFlds))      
      // The schema is narrowed to the selected fields, so readers only see the projected columns.
      new DataStoreFeatureRDD(gcx, table, projMeta, whereCond, parms, specialColumnInfo,
                              connInfo, idBounds.toSeq, nParts, count, sqlParm)      
    } finally {
      // The planning connection is closed on success or failure. Partitions receive connInfo
      // rather than this connection.
      jdbcConn.close()
    }
  }
}
