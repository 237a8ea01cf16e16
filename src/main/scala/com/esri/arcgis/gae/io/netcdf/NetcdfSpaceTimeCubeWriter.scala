package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.op.cube._
import com.esri.arcgis.gae.op.cube.calc.FillCalculation
import com.esri.arcgis.st.geometry.{Distance, GeometryOperator, Point}
import com.esri.arcgis.st.time.{Duration, Instant, TimeFormat, TimeUnit}
import com.esri.core.geometry.{Envelope, ProjectionTransformation}
import ucar.ma2
import ucar.nc2._

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * Writes cube data to netCDF.
  */
class NetcdfSpaceTimeCubeWriter(dataset: NetcdfFileWriter, cubeInfo: CubeInfo) {

  private val log = LocalizableLogger.forClass[NetcdfSpaceTimeCubeWriter]

  val timeFormat = TimeFormat("yyyy-MM-dd HH:mm:ss")
  /**
   * The order is rows then cols, matching the "y x" dimension order; dimXYT adds time in front to
   * match "time y x".
   */
  private val dimXY = Array(cubeInfo.totalRows, cubeInfo.totalCols)
  private val dimXYT = Array(cubeInfo.totalTimeSteps, cubeInfo.totalRows, cubeInfo.totalCols)

  private val doubleEmptyValue = -9999.0
  private val intEmptyValue = -9999

  /**
    * Initializes a cube on disk.
    *
    * @param createParams Cube create parameters.
    */
  def initializeCube(createParams: NetcdfCubeCreateParams) = {

    // The first factor is widened to Long so that the product is computed in Long rather than
    // overflowing Int. For example, 1000 steps × 2000 rows × 2000 cols = 4e9, which exceeds
    // Int.MaxValue.
    val numBins = cubeInfo.totalTimeSteps.toLong * cubeInfo.totalRows * cubeInfo.totalCols
    if (numBins > Int.MaxValue || numBins < 0L) {
      // more bins than Int.MaxValue, or the product overflowed Long
      throw new NetcdfSpaceTimeCubeWriter.TooManyBinsException
    }

    try {

      // Must run before any variable is added, because the variables refer to the dimensions
      // "time", "y" and "x" by name.
      val delayedWrites = createDimensions()
      createGlobalAttributes(createParams)

      // fill indexing variables
      val timeIDArray = ma2.Array.factory(ma2.DataType.INT, dimXYT)
      val locationIDArray = ma2.Array.factory(ma2.DataType.INT, dimXYT)
      val idx3d = new ma2.Index3D(dimXYT)
      for {
        t <- 0 until cubeInfo.totalTimeSteps
        r <- 0 until cubeInfo.totalRows
        c <- 0 until cubeInfo.totalCols
      } {
        idx3d.set(t, r, c)
        timeIDArray.setInt(idx3d, t)
        // The location ID is the row-major cell index over NetCDF rows, top row first, and it is
        // the same at every time step. For example, with totalCols=10, r=2 and c=3 give 23.
        locationIDArray.setInt(idx3d, r * cubeInfo.totalCols + c)
      }
      val timeIDVariable = createVariable("time_step_ID", dataType = ma2.DataType.INT)
      val locationIDVariable = createVariable("location_ID", dataType = ma2.DataType.INT)

      // create variables for cube variables
      createParams.variables.foreach { variable =>
        createVariable(variable)
      }

      // create() ends define mode and lays out the file. Every dimension, attribute and variable
      // must be added before this call, and data can only be written after it, which is why the
      // dimension arrays are collected by createDimensions and written afterwards.
      dataset.create()

      // write data for indexing variables
      dataset.write(timeIDVariable, timeIDArray)
      dataset.write(locationIDVariable, locationIDArray)

      // write arrays for dimensions
      delayedWrites.foreach { case (variable, array) =>
        dataset.write(variable, array)
      }

    } catch {
      // Errors raised by the NetCDF library for oversized variables, and failures to allocate the
      // dimXYT arrays, are both reported as too many bins.
      case ex: IllegalArgumentException if ex.getMessage.contains("may not exceed") =>
        throw new NetcdfSpaceTimeCubeWriter.TooManyBinsException(ex)
      case ex: OutOfMemoryError =>
        throw new NetcdfSpaceTimeCubeWriter.TooManyBinsException(ex)
    }

  }

  /**
    * Finalizes a cube on disk.
    */
  def finalizeCube() = {
    log.debug("Finalizing cube")
    dataset.close()
  }

  /**
    * Writes VariableData to the NetCDF file.
    *
    * @param variableData Variable data to write to cube.
    */
  def writeVariable(variableData: VariableData): Unit = {
    log.debug(s"Writing variable: ${variableData.variable} (${NetcdfCubeUtil.getKnownSTCVariableType(variableData.variable)})")
    val ncVariable = dataset.findVariable(NetcdfCubeUtil.getSTCVariableName(variableData.variable))
    writeVariable(ncVariable, variableData)
  }

  /**
    * Adds STC variable type related attributes to the NetCDF variable.
    */
  private def addKnownSTCVariableTypeSpecificAttributes(ncVariable: Variable, variable: CubeVariable): Unit = {
    variable match {
      case v: CalculatedCubeVariable =>
        v.calculation match {
          case c: FillCalculation =>
            variable match {
              // These are stable identifier patterns, so each one matches only when variable
              // equals that output of the fill calculation.
              case c.resultFilled =>
                ncVariable.addAttribute(new Attribute("type", "variable"))
                // This link is added only when the result is not derived from a count.
                if (!NetcdfCubeUtil.getIsDerivedFromCount(v)) {
                  // variables derived from a count get no mask link
                  ncVariable.addAttribute(new Attribute("mask", NetcdfCubeUtil.getSTCVariableName(c.resultMask)))
                }
              case c.resultEstimatedFlag =>
                ncVariable.addAttribute(new Attribute("type", "estimate"))
                ncVariable.addAttribute(new Attribute("variable", NetcdfCubeUtil.getSTCVariableName(c.resultFilled)))
              case c.resultMask =>
                ncVariable.addAttribute(new Attribute("type", "mask"))
                if (!NetcdfCubeUtil.getIsDerivedFromCount(v)) {
                  // variables derived from a count get no link back to the filled variable
                  ncVariable.addAttribute(new Attribute("variable", NetcdfCubeUtil.getSTCVariableName(c.resultFilled)))
                }
              // Any other output of a FillCalculation gets no "type" attribute.
              case _ =>
            }
          case _ =>
            ncVariable.addAttribute(new Attribute("type", "variable"))
        }
      case _ =>
        ncVariable.addAttribute(new Attribute("type", "variable"))
    }
  }

  /**
    * Maps CubeDataType to ucar.ma2.DataType.
    */
  private def getNCDataType(dataType: CubeDataType) = {
    dataType match {
      case CubeDataType.Boolean => ma2.DataType.INT
      case CubeDataType.Double => ma2.DataType.DOUBLE
      case CubeDataType.Long => ma2.DataType.INT
    }
  }

  /**
    * Creates a variable in the NetCDF file and configures its attributes.
    *
    * @param variable Cube variable.
    */
  private def createVariable(variable: CubeVariable): Variable = {
    // Variables can only be added while the file is in define mode.
    dataset.setRedefineMode(true)
    val name = NetcdfCubeUtil.getSTCVariableName(variable)
    val dataType = getNCDataType(variable.dataType)
    val (dimensions, coordinates) = variable.dimensionality match {
      case CubeDimensionality.XY => ("y x", "lat lon")
      case CubeDimensionality.XYT => ("time y x", "time lat lon")
    }
    val ncVariable = dataset.addVariable(null, name, dataType, dimensions)
    ncVariable.addAttribute(new Attribute("coordinates", coordinates))
    ncVariable.addAttribute(new Attribute("long_name", name))
    ncVariable.addAttribute(new Attribute("standard_name", name))
    ncVariable.addAttribute(new Attribute("grid_mapping", "projection"))
    ncVariable.addAttribute(new Attribute("esri_pe_string", cubeInfo.spatialReference.getText))
    // Boolean variables get no missing_value, because booleanToInt maps every input, null
    // included, to 0 or 1.
    if (dataType == ma2.DataType.FLOAT || dataType == ma2.DataType.DOUBLE) {
      ncVariable.addAttribute(new Attribute("missing_value", doubleEmptyValue))
    } else if (dataType == ma2.DataType.INT) {
      if (variable.dataType != CubeDataType.Boolean) {
        ncVariable.addAttribute(new Attribute("missing_value", intEmptyValue))
      }
    }
    addKnownSTCVariableTypeSpecificAttributes(ncVariable, variable)
    ncVariable
  }

  /**
    * Dispatches the variable data for writing based on its dimensionality.
    *
    * @param ncVariable NetCDF variable to write.
    * @param variableData Variable data to write to that variable.
    */
  private def writeVariable(ncVariable: Variable, variableData: VariableData) = {
    variableData.variable.dimensionality match {
      // variableData must be the subclass that matches the variable's dimensionality, otherwise
      // this cast throws ClassCastException.
      case CubeDimensionality.XY => writeVariableXY(ncVariable, variableData.asInstanceOf[VariableDataXY])
      case CubeDimensionality.XYT => writeVariableXYT(ncVariable, variableData.asInstanceOf[VariableDataXYT])
    }
  }

  /**
    * Writes 2D VariableData to the NetCDF file.
    */
  private def writeVariableXY(ncVariable: Variable, variableData: VariableDataXY) = {

    // Data can only be written outside define mode, while createVariable switches define mode on.
    dataset.setRedefineMode(false)

    val ncArray = ma2.Array.factory(ncVariable.getDataType, dimXY)
    val dataTypeMapper = NCDataTypeMapper(variableData.variable.dataType, ncVariable.getDataType)
    val idx2d = new ma2.Index2D(dimXY)
    for {
      r <- 0 until cubeInfo.totalRows
      c <- 0 until cubeInfo.totalCols
    } {
      // NetCDF indexes rows from top to bottom, but internally we index them from bottom to top
      // thus we need to flip row index here
      idx2d.set(r, c)
      // For example, with totalRows=4, NetCDF row 0 reads internal row 3 and NetCDF row 3 reads
      // internal row 0.
      val value = variableData.getZeroBased(c, cubeInfo.totalRows - r - 1)
      ncArray.setObject(idx2d, dataTypeMapper.map(value))
    }
    dataset.write(ncVariable, ncArray)

  }

  /**
    * Writes 3D VariableData to the NetCDF file.
    */
  private def writeVariableXYT(ncVariable: Variable, variableData: VariableDataXYT) = {

    dataset.setRedefineMode(false)

    val ncArray = ma2.Array.factory(ncVariable.getDataType, dimXYT)
    // With a 0 empty value, empty bins of these variables are stored as 0 rather than -9999, even
    // though createVariable still writes a missing_value of -9999 for Long variables.
    val dataTypeMapper = if (NetcdfCubeUtil.getIsDerivedFromCount(variableData.variable)) {
      // fill variables derived from a count are written as integers with 0 for empty bins
      val knownSTCVariableType = NetcdfCubeUtil.getKnownSTCVariableType(variableData.variable)
      if (knownSTCVariableType == Some(NetcdfCubeUtil.STCKnownVariableType.FillVariable)) {
        // This mapper is used whatever NetCDF data type the variable was defined with.
        NCDataTypeMapper.LongToInt(0)
      } else {
        NCDataTypeMapper(variableData.variable.dataType, ncVariable.getDataType)
      }
    } else {
      NCDataTypeMapper(variableData.variable.dataType, ncVariable.getDataType)
    }
    val idx3d = new ma2.Index3D(dimXYT)
    for {
      t <- 0 until cubeInfo.totalTimeSteps
      r <- 0 until cubeInfo.totalRows
      c <- 0 until cubeInfo.totalCols
    } {
      // NetCDF indexes rows from top to bottom, but internally we index them from bottom to top
      // thus we need to flip row index here
      idx3d.set(t, r, c)
      val value = variableData.getZeroBased(c, cubeInfo.totalRows - r - 1, t)
      ncArray.setObject(idx3d, dataTypeMapper.map(value))
    }
    dataset.write(ncVariable, ncArray)

  }

  /**
    * Maps values read from cube variable data to the values stored in the NetCDF array,
    * depending on the data type the NetCDF variable was defined with.
    */
  private trait NCDataTypeMapper {
    def map(from: Any): Any
  }

  private object NCDataTypeMapper {
    def apply(cubeDataType: CubeDataType, ncDataType: ma2.DataType): NCDataTypeMapper = {
      (cubeDataType, ncDataType) match {
        case (CubeDataType.Boolean, ma2.DataType.INT) => booleanToInt
        case (CubeDataType.Double, ma2.DataType.DOUBLE) => DoubleToDouble(doubleEmptyValue)
        case (CubeDataType.Long, ma2.DataType.INT) => LongToInt(intEmptyValue)
        // Any other type pairing passes values through as is, including nulls.
        case _ => noop
      }
    }

    /** Passes values through unchanged. */
    object noop extends NCDataTypeMapper {
      override def map(from: Any) = from
    }

    object booleanToInt extends NCDataTypeMapper {
      override def map(from: Any): Any = {
        // Only a Boolean true gives 1; null and every other value give 0.
        if (from == true) 1 else 0
      }
    }

    case class LongToInt(emptyValue: Int) extends NCDataTypeMapper {
      override def map(from: Any) = {
        // Null becomes emptyValue. Any other value is passed through unchanged and is not narrowed
        // from Long to Int here.
        if (from == null) emptyValue else from
      }
    }

    case class DoubleToDouble(emptyValue: Double) extends NCDataTypeMapper {
      override def map(from: Any) = {
        if (from == null) emptyValue else from
      }
    }

  }

  /**
    * Creates and configures a variable capable of holding index values.
    *
    * @param name Variable name.
    * @param dimType Dimensionality of variable (2=XY, 3=XYT).
    * @param dataType Data type of variable.
    */
  private def createVariable(name: String, dimType: Int = 3, dataType: ma2.DataType = ma2.DataType.DOUBLE): Variable = {
    // Any dimType other than 2 or 3 throws a MatchError.
    val (dimensions, coordinates) = dimType match {
      case 2 => ("y x", "lat lon")
      case 3 => ("time y x", "time lat lon")
    }
    val ncVariable = dataset.addVariable(null, name, dataType, dimensions)
    ncVariable.addAttribute(new Attribute("coordinates", coordinates))
    ncVariable.addAttribute(new Attribute("long_name", name))
    ncVariable.addAttribute(new Attribute("standard_name", name))
    ncVariable.addAttribute(new Attribute("grid_mapping", "projection"))
    ncVariable.addAttribute(new Attribute("esri_pe_string", cubeInfo.spatialReference.getText))
    if (dataType == ma2.DataType.FLOAT || dataType == ma2.DataType.DOUBLE) {
      ncVariable.addAttribute(new Attribute("missing_value", doubleEmptyValue))
    } else {
      ncVariable.addAttribute(new Attribute("missing_value", intEmptyValue))
    }
    ncVariable.addAttribute(new Attribute("type", "variable"))
    ncVariable
  }

  /**
    * Configures attributes of a variable that is capable of holding time values.
    *
    * @param time NetCDF variable capable of holding time values.
    * @param startTime Instant at which time step 0 begins.
    */
  private def initializeTimeVariable(time: Variable, startTime: Instant): Unit = {
    time.addAttribute(new Attribute("long_name", "time"))
    time.addAttribute(new Attribute("standard_name", "time"))
    time.addAttribute(new Attribute("units", s"seconds since ${timeFormat.print(startTime)}"))
    time.addAttribute(new Attribute("calendar", "gregorian"))
    time.addAttribute(new Attribute("type", "dimension"))
    time.addAttribute(new Attribute("_CoordinateAxisType", "Time"))
    // The step size scalar is truncated to Int.
    time.addAttribute(new Attribute("_ChunkSize", cubeInfo.stepSize.scalar.toInt))
  }

  /**
    * Configures attributes of a variable that represents the coordinate system.
    *
    * @param projection NetCDF variable capable of holding coordinate system reference.
    * @param gridMapping Grid mapping with content that is written to the attributes of the variable.
    */
  private def initializeProjectionVariable(projection: Variable, gridMapping: NetcdfCubeSpatialReference) = {
    gridMapping.attributes.foreach {
      // Attribute values that are neither Double, Array[Double] nor String are dropped without notice.
      case (name, value: Double) =>
        projection.addAttribute(new Attribute(name, value))
      case (name, value: Array[Double]) =>
        projection.addAttribute(new Attribute(name, ma2.Array.factory(value)))
      case (name, value: String) =>
        projection.addAttribute(new Attribute(name, value))
      case _ =>
    }
  }

  /**
    * Configures attributes of a variable that is capable of holding location values.
    *
    * @param locationVar NetCDF variable capable of holding location values.
    * @param name Type of location value (lat, lon, x, y).
    */
  private def initializeLocationVariable(locationVar: Variable, name: String): Unit = {
    locationVar.addAttribute(new Attribute("type", "dimension"))
    name match {
      case "latitude" =>
        locationVar.addAttribute(new Attribute("long_name", "latitude coordinate"))
        locationVar.addAttribute(new Attribute("standard_name", "latitude"))
        locationVar.addAttribute(new Attribute("units", "degrees_north"))
      case "longitude" =>
        locationVar.addAttribute(new Attribute("long_name", "longitude coordinate"))
        locationVar.addAttribute(new Attribute("standard_name", "longitude"))
        locationVar.addAttribute(new Attribute("units", "degrees_east"))
      case "x" | "y" =>
        locationVar.addAttribute(new Attribute("long_name", s"$name coordinate of projection"))
        locationVar.addAttribute(new Attribute("standard_name", s"projection_${name}_coordinate"))
        locationVar.addAttribute(new Attribute("units", cubeInfo.spatialReference.getUnit.getName.toUpperCase))
    }
  }

  /**
    * Creates and initializes dimension variables (time, x, y, lon, lat).
    *
    * @return Delayed writes data (variable + array pairs).
    */
  private def createDimensions(): Seq[(Variable, ma2.Array)] = {

    val toReturn = new ArrayBuffer[(Variable, ma2.Array)]
    val cubeSref = NetcdfCubeSpatialReference(cubeInfo.spatialReference)
    // dimension variables
    val timeDim = dataset.addDimension(null, "time", cubeInfo.totalTimeSteps)
    val xDim = dataset.addDimension(null, "x", cubeInfo.totalCols)
    val yDim = dataset.addDimension(null, "y", cubeInfo.totalRows)
    log.debug( s"Creating dimensions (x=${cubeInfo.totalCols},y=${cubeInfo.totalRows},time=${cubeInfo.totalTimeSteps})")
    // time
    val timeVar = dataset.addVariable(null, "time", ma2.DataType.DOUBLE, Seq(timeDim))
    // x, y, lon, lat
    val xVar = dataset.addVariable(null, "x", ma2.DataType.DOUBLE, Seq(xDim))
    val yVar = dataset.addVariable(null, "y", ma2.DataType.DOUBLE, Seq(yDim))
    val lonVar = dataset.addVariable(null, "lon", ma2.DataType.DOUBLE, Seq(yDim, xDim))
    val latVar = dataset.addVariable(null, "lat", ma2.DataType.DOUBLE, Seq(yDim, xDim))
    // "projection" variable which stores coordinate system metadata
    val projectionVar = dataset.addVariable(null, "projection", ma2.DataType.INT, Seq.empty[Dimension])

    // time
    initializeTimeVariable(timeVar, cubeInfo.firstTimeInterval.start)
    val ncArray = ma2.Array.factory(ma2.DataType.DOUBLE, Array(cubeInfo.totalTimeSteps))
    // timeBreaksInSeconds may have at most totalTimeSteps entries, because a larger index falls
    // outside ncArray. Any entries not set stay 0.
    cubeInfo.timeBreaksInSeconds.zipWithIndex.foreach { case (l, i) =>
      ncArray.setDouble(i, l.toDouble)
    }
    toReturn += Tuple2(timeVar, ncArray)

    // "projection" variable which stores coordinate system metadata
    initializeProjectionVariable(projectionVar, cubeSref)
    // The projection variable holds only a placeholder scalar 0; the coordinate system is carried
    // in its attributes.
    toReturn += Tuple2(projectionVar, new ma2.ArrayScalar(0))

    // calculate cell center coordinates for x and y
    val extent: Envelope = cubeInfo.cubeWorldExtent
    val cellSize = cubeInfo.cellSize.convertTo(cubeInfo.spatialReference)
    val halfCellSize = cellSize * 0.5
    // The i-th center is computed from its index, one per column. For example, xMin=0,
    // cellSize=10 and totalCols=3 give centers 5,15,25.
    val xRange = Array.tabulate(cubeInfo.totalCols)(i => extent.getXMin + i * cellSize + halfCellSize)
    // Rows run downward from yMax so that row 0 is the top row, matching the row flip in
    // writeVariableXY/XYT. For example, yMax=30, cellSize=10 and totalRows=3 give centers 25,15,5.
    val yRange = Array.tabulate(cubeInfo.totalRows)(i => extent.getYMax - i * cellSize - halfCellSize)

    // x
    initializeLocationVariable(xVar, "x")
    val xValue = ma2.Array.factory(xRange)
    toReturn += Tuple2(xVar, xValue)

    // y
    initializeLocationVariable(yVar, "y")
    val yValue = ma2.Array.factory(yRange)
    toReturn += Tuple2(yVar, yValue)

    // project cell center coordinates to the geographic coordinate system and write them as 2D arrays to lon and lat variables
    val yxShape = Array(yDim.getLength, xDim.getLength)
    initializeLocationVariable(lonVar, "longitude")
    initializeLocationVariable(latVar, "latitude")
    val lonNCArray = ma2.Array.factory(ma2.DataType.DOUBLE, yxShape)
    val latNCArray = ma2.Array.factory(ma2.DataType.DOUBLE, yxShape)
    val exParams = new ProjectionTransformation.ExtendedParams
    // Turns off clipping to the input horizon when cell centers are projected to the geographic
    // coordinate system.
    exParams.setClipWithInputHorizon(false)
    val projection = ProjectionTransformation.createEx(cubeInfo.spatialReference, cubeInfo.spatialReference.getGCS, null, exParams)
    val ncIdx = new ma2.Index2D(yxShape)
    for {
      xi <- xRange.indices
      yi <- yRange.indices
    } {
      val original = Point(xRange(xi), yRange(yi))
      val projected = GeometryOperator.project.execute(original, projection, null).asInstanceOf[com.esri.core.geometry.Point]
      // The index order is (y, x) to match yxShape, while the loops run x first.
      ncIdx.set(yi, xi)
      lonNCArray.setDouble(ncIdx, projected.getX)
      latNCArray.setDouble(ncIdx, projected.getY)
    }
    toReturn += Tuple2(lonVar, lonNCArray)
    toReturn += Tuple2(latVar, latNCArray)

    toReturn
  }

  /**
    * Configures global NetCDF attributes.
    *
    * @param createParams Parameters used to create the cube.
    */
  private def createGlobalAttributes(createParams: NetcdfCubeCreateParams): Unit = {
    dataset.addGroupAttribute(null, new Attribute("description", "Space-Time Pattern Mining Cube"))
    dataset.addGroupAttribute(null, new Attribute("history", timeFormat.print(System.currentTimeMillis)))
    dataset.addGroupAttribute(null, new Attribute("source", "GeoAnalytics"))
    dataset.addGroupAttribute(null, new Attribute("alignment", if (cubeInfo.alignToEnd) "End" else "Start"))

    // convert user-specified cell distance to cube spatial reference to maintain consistent units
    val baseCellSize = Distance(createParams.cellSize.convertTo(cubeInfo.spatialReference), cubeInfo.spatialReference.getUnit)

    dataset.addGroupAttribute(null, new Attribute("cell_size", baseCellSize.distance))
    dataset.addGroupAttribute(null, new Attribute("cell_unit", baseCellSize.unit.get.getName.toUpperCase))
    dataset.addGroupAttribute(null, new Attribute("user_cell_size", createParams.cellSize.distance))
    // createParams.cellSize must carry a unit, otherwise get throws NoSuchElementException.
    dataset.addGroupAttribute(null, new Attribute("user_cell_unit", NetcdfCubeUtil.getUnitName(createParams.cellSize.unit.get)))
    dataset.addGroupAttribute(null, new Attribute("time_step_label", getLabel(createParams.stepSize)))
    dataset.addGroupAttribute(null, new Attribute("reference_time", getReferenceTimeString(createParams.stepAlignment)))
    dataset.addGroupAttribute(null, new Attribute("time_size", createParams.stepSize.scalar.toInt))
    dataset.addGroupAttribute(null, new Attribute("time_unit", TimeUnit.formatNameForScalar(createParams.stepSize.unit, createParams.stepSize.scalar)))
    dataset.addGroupAttribute(null, new Attribute("rate_info", ""))
    dataset.addGroupAttribute(null, new Attribute("agg_shape_type", createParams.meshDefinition match {
      case CubeMesh.Type.Grid(_) => "FISHNET_GRID"
      case CubeMesh.Type.Hexagon(_) => "HEXAGON_GRID"
    }))
    val extent = cubeInfo.cubeWorldExtent

    dataset.addGroupAttribute(null, new Attribute("extent", ma2.Array.factory(Array(extent.getXMin, extent.getYMin, extent.getXMax, extent.getYMax))))
    dataset.addGroupAttribute(null, new Attribute("projection_authority_code", cubeInfo.spatialReference.getID))
    // Double quotes are replaced with single quotes in the global attributes, while the
    // per-variable esri_pe_string keeps the text unchanged.
    dataset.addGroupAttribute(null, new Attribute("esri_pe_string", cubeInfo.spatialReference.getText.replace("\"", "'")))
    dataset.addGroupAttribute(null, new Attribute("raw_pe_string", cubeInfo.spatialReference.getText.replace("\"", "'")))
    dataset.addGroupAttribute(null, new Attribute("first_start_time", timeFormat.print(cubeInfo.firstTimeInterval.start)))
    dataset.addGroupAttribute(null, new Attribute("first_end_time", timeFormat.print(cubeInfo.firstTimeInterval.end)))
    dataset.addGroupAttribute(null, new Attribute("last_start_time", timeFormat.print(cubeInfo.lastTimeInterval.start)))
    dataset.addGroupAttribute(null, new Attribute("last_end_time", timeFormat.print(cubeInfo.lastTimeInterval.end)))
    // This is the percentage of the first bin that lies before the first feature time. For
    // example, a first bin of 0–100 s with features starting at 40 s gives (1 − 60/100) × 100 =
    // 40. A zero-length bin yields Infinity or NaN rather than an exception.
    dataset.addGroupAttribute(null, new Attribute("start_bias", calculateStartBias()))
    // This is the percentage of the last bin that lies after the last feature time. For example, a
    // last bin of 900–1000 s with features ending at 950 s gives (1 − 50/100) × 100 = 50.
    dataset.addGroupAttribute(null, new Attribute("end_bias", calculateEndBias()))
  }

  private def getReferenceTimeString(stepAlignment: TimeStepAlignment) = {
    stepAlignment match {
      case TimeStepAlignment.ReferenceTime(referenceTime) => timeFormat.print(referenceTime)
      case _ => ""
    }
  }

  private def getLabel(duration: Duration) = {
    s"${duration.scalar} ${TimeUnit.formatNameForScalar(duration.unit, duration.scalar)}"
  }

  /**
    * Calculates the start bias based on the first time step.
    */
  private def calculateStartBias() = {
    val startBinWidth = cubeInfo.firstTimeInterval.durationMilliseconds / 1000.0
    val startTimeWidth = (cubeInfo.firstTimeInterval.end.milliseconds / 1000.0) - (cubeInfo.featureMetrics.timeInterval.start.milliseconds / 1000.0)
    (1.0 - startTimeWidth / startBinWidth) * 100
  }

  /**
    * Calculates the end bias based on the last time step.
    */
  private def calculateEndBias() = {
    val endBinWidth = cubeInfo.lastTimeInterval.durationMilliseconds / 1000.0
    val endTimeWidth = (cubeInfo.featureMetrics.timeInterval.end.milliseconds / 1000.0) - (cubeInfo.lastTimeInterval.start.milliseconds / 1000.0)
    (1.0 - endTimeWidth / endBinWidth) * 100
  }

}

/**
  * Companion object for NetcdfSpaceTimeCubeWriter class.
  */
object NetcdfSpaceTimeCubeWriter {

  def apply(cubePath: String, cubeInfo: CubeInfo) = {
    // The file is created in the netCDF-3 format.
    new NetcdfSpaceTimeCubeWriter(NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, cubePath, null), cubeInfo)
  }

  /**
    * Indicates that the cube would have too many bins.
    */
  class TooManyBinsException(cause: Throwable = null) extends Exception(cause)

}
