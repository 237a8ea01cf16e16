/*
 * Maps distance units and time units to upper-case name strings, and turns cube variables into
 * output names. getSTCVariableName uses getIsDerivedFromCount and getKnownSTCVariableType to
 * choose its naming rule. Record-count variables keep their schema name, while other variables are
 * upper-cased and their whitespace becomes underscores. An unsupported unit throws
 * IllegalArgumentException rather than falling back to a default.
 */
package com.esri.arcgis.gae.io.netcdf

import com.esri.arcgis.st.stats.Statistic.RecordCount

object NetcdfCubeUtil {

  /**
   * Matches on the unit's numeric ID, and plural only picks the word form, so ID 9002 with
   * plural=true yields "FEET". Any ID other than the six listed throws.
   */
  def getUnitName(unit: com.esri.core.geometry.Unit, plural: Boolean = false): String = {
    unit.getID() match {
      case 9001 =>
        // Meter
        if (plural) "METERS" else "METER"
      case 9002 =>
        // Foot
        if (plural) "FEET" else "FOOT"
      case 9003 =>
        // US Foot
        if (plural) "FEET_US" else "FOOT_US"
      case 9035 =>
        // US Mile
        if (plural) "US_MILES" else "US_MILE"
      case 9036 =>
        // Kilometer
        if (plural) "KILOMETERS" else "KILOMETER"
      case 9093 =>
        // Mile
        if (plural) "MILES" else "MILE"
      case _ =>
        throw new IllegalArgumentException("distance unit not supported")
    }
  }

  /**
   * Each listed constant maps to its own name, and the default case throws for any other TimeUnit
   * value.
   */
  def getUnitName(unit: com.esri.arcgis.st.time.TimeUnit): String = {
    import com.esri.arcgis.st.time.TimeUnit._
    unit match {
      case SECONDS =>
        "SECONDS"
      case MINUTES =>
        "MINUTES"
      case HOURS =>
        "HOURS"
      case DAYS =>
        "DAYS"
      case WEEKS =>
        "WEEKS"
      case MONTHS =>
        "MONTHS"
      case YEARS =>
        "YEARS"
      case _ =>
        throw new IllegalArgumentException("duration unit not supported")
    }
  }

  /**
   * Wraps the variable in a one-element CubeVariableSet and checks only its first top-level
   * summary. The result is true when that summary has no field name and its statistic is
   * RecordCount. No summaries, or a null first summary, gives false.
   */
  def getIsDerivedFromCount(variable: com.esri.arcgis.gae.op.cube.CubeVariable): Boolean = {
    val set = new com.esri.arcgis.gae.op.cube.CubeVariableSet(Seq(variable))
    set.topLevelSummaries.headOption match {
      case Some(summary) if summary != null =>
        val fieldName = summary.fieldName
        val statistic = summary.statistic
        if (fieldName == null && RecordCount == statistic) {
          true
        } else {
          false
        }
      case _ =>
        false
    }
  }

  def getSTCVariableName(variable: com.esri.arcgis.gae.op.cube.CubeVariable): String = {
    // Variables derived from a record count keep their output name
    if (getIsDerivedFromCount(variable)) {
      // Except that "COUNT_ZEROS" is replaced with "COUNT".
      getKnownSTCVariableType(variable) match {
        case Some(STCKnownVariableType.FillMask) =>
          // Except for fill mask, which uses the
          // "PROCESSING_BINARY_MASK" name
          "PROCESSING_BINARY_MASK"
        case _ =>
          // No upper-casing is done here, and the replace is case-sensitive, so "COUNT_ZEROS_A"
          // becomes "COUNT_A".
          variable.outputSchemaName.replace("COUNT_ZEROS", "COUNT")
      }
    } else {
      // Each run of whitespace collapses to one underscore, so "sum  of speed" becomes
      // "SUM_OF_SPEED".
      variable.outputSchemaName.toUpperCase().replaceAll("\\s+", "_")
    }
  }

  /**
   * A type is found by comparing the variable for equality with the result variables of its
   * FillCalculation or ManKendallTrendCalculation.
   */
  def getKnownSTCVariableType(variable: com.esri.arcgis.gae.op.cube.CubeVariable): Option[STCKnownVariableType] = {
    import STCKnownVariableType._
    variable match {
      case calculated: com.esri.arcgis.gae.op.cube.CalculatedCubeVariable =>
        calculated.calculation match {

          case cc: com.esri.arcgis.gae.op.cube.calc.FillCalculation =>
            if (variable == cc.resultFilled) {
              Some(FillVariable)
            } else if (variable == cc.resultEstimatedFlag) {
              Some(FillEstimated)
            } else if (variable == cc.resultMask) {
              Some(FillMask)
            } else {
              None
            }

          case cc: com.esri.arcgis.gae.op.cube.calc.ManKendallTrendCalculation =>
            if (variable == cc.resultZScore) {
              Some(FillTrendZScore)
            } else if (variable == cc.resultPValue) {
              Some(FillTrendPValue)
            } else if (variable == cc.resultPValueBins) {
              Some(FillTrendPValueBin)
            } else {
              None
            }

          case _ =>
            None
        }
      case _ =>
        None
    }
  }

  sealed trait STCKnownVariableType

  object STCKnownVariableType {
    case object FillVariable extends STCKnownVariableType
    case object FillMask extends STCKnownVariableType
    case object FillEstimated extends STCKnownVariableType
    case object FillTrendZScore extends STCKnownVariableType
    case object FillTrendPValue extends STCKnownVariableType
    case object FillTrendPValueBin extends STCKnownVariableType
  }

}
