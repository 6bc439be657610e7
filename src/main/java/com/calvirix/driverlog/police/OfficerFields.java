/*
 * Defines the fixed set of double-brace tokens used by the inspection output. They fall into
 * header tokens for the driver, vehicle, carrier, ELD and the day's totals, two tokens for the
 * block of data-log rows and the graph image, per-row data-log tokens, and a pair of plate tokens.
 * Every member is a public static final String, so there is no state and no call order.
 */
package com.calvirix.driverlog.police;

public class OfficerFields {
  /**
   * The string value, not the constant name, is the token text. Each value has the form "{{Name}}"
   * with no spaces, so any match must use the exact spelling and case shown.
   */
  public static final String Header24PeriodStartingTime = "{{24PeriodStartingTime}}";
  public static final String HeaderDriverName = "{{DriverName}}";
  public static final String HeaderDriverID = "{{DriverID}}";
  public static final String HeaderTruckTractorID = "{{TruckTractorID}}";
  public static final String HeaderTrailerID = "{{TrailerID}}";
  public static final String HeaderELDID = "{{ELDID}}";
  public static final String HeaderELDAuth = "{{ELDAuth}}";
  public static final String HeaderELDMalfunctionIndicator = "{{ELDMalfunctionIndicator}}";
  public static final String HeaderDataDiagnosticsIndicators = "{{DataDiagnosticsIndicators}}";
  public static final String HeaderTotalEngineHours = "{{TotalEngineHours}}";
  public static final String HeaderStartEndEngineHours = "{{StartEndEngineHours}}";
  public static final String HeaderStartEndOdometer = "{{StartEndOdometer}}";
  /**
   * The constant name and its token differ here: HeaderPersonalUsedMilesToday stands for
   * "{{PUMilesToday}}", and the next constant stands for "{{PUMilesTodayTitle}}".
   */
  public static final String HeaderPersonalUsedMilesToday = "{{PUMilesToday}}";
  /**
   * A value token and a title token come as a pair, as do MilesToday and MilesTodayTitle below and
   * PlateNumber and PlateTitle at the end.
   */
  public static final String HeaderPersonalUsedMilesTodayTitle = "{{PUMilesTodayTitle}}";
  public static final String HeaderTimeZone = "{{TimeZone}}";
  public static final String HeaderUSDOT = "{{USDOT}}";
  public static final String HeaderRecordDate = "{{RecordDate}}";
  public static final String HeaderPrintDisplayDate = "{{PrintDisplayDate}}";
  public static final String HeaderELDManufacturer = "{{ELDManufacturer}}";
  public static final String HeaderELDCert = "{{ELDCert}}";
  public static final String HeaderFileComment = "{{FileComment}}";
  public static final String HeaderOffDutyTimeDeferral = "{{OffDutyTimeDeferral}}";
  public static final String HeaderExemptDriverStatus = "{{ExemptDriverStatus}}";
  public static final String HeaderCarrier = "{{Carrier}}";
  /**
   * The spelling "Adress" is part of the token itself, so matching text must read
   * "{{CarrierAdress}}".
   */
  public static final String HeaderCarrierAdress = "{{CarrierAdress}}";
  public static final String HeaderCoDriverID = "{{CoDriverID}}";
  public static final String HeaderCoDriverName = "{{CoDriverName}}";
  public static final String HeaderRemainingHoursInCycle = "{{RemainingHoursInCycle}}";
  public static final String HeaderTotalHoursInWorkshift = "{{TotalHoursInWorkshift}}";
  public static final String HeaderTotalHoursInCycle = "{{TotalHoursInCycle}}";
  public static final String HeaderCurrentOdometer = "{{CurrentOdometer}}";
  public static final String HeaderShippingID = "{{ShippingID}}";
  public static final String HeaderCurrentCycle = "{{CurrentCycle}}";
  public static final String HeaderCurrentLocation = "{{CurrentLocation}}";
  public static final String HeaderCurrentJurisdiction = "{{CurrentJurisdiction}}";
  public static final String HeaderUnidentifierDriverRecord = "{{UnidentifierDriverRecord}}";
  public static final String HeaderDriverlicenseNumber = "{{DriverlicenseNumber}}";
  public static final String HeaderDriverLicenseState = "{{DriverLicenseState}}";
  public static final String HeaderTruckTractorVIN = "{{TruckTractorVIN}}";
  public static final String HeaderMilesToday = "{{MilesToday}}";
  public static final String HeaderMilesTodayTitle = "{{MilesTodayTitle}}";


  /**
   * Unlike the header tokens, these two name whole blocks: one covers all data-log rows together
   * and the other the graph image.
   */
  public static final String DataLogRows = "{{DataLogRows}}";
  public static final String GraphImage = "{{GraphImage}}";
  // data log fields
  public static final String DataLogUsername = "{{Username}}";
  /**
   * Row tokens carry no prefix, so DataLogDate is "{{Date}}", while the header record date has its
   * own token, "{{RecordDate}}".
   */
  public static final String DataLogDate = "{{Date}}";
  public static final String DataLogTime = "{{Time}}";
  public static final String DataLogStartTime = "{{StartTime}}";
  public static final String DataLogEndTime = "{{EndTime}}";
  public static final String DataLogSeq = "{{Seq}}";
  public static final String DataLogAdditionalInfo = "{{AdditionalInfo}}";
  public static final String DataLogStatus = "{{Status}}";
  public static final String DataLogTotalOnDuty = "{{TotalOnDuty}}";
  public static final String DataLogCMV = "{{CMV}}";
  public static final String DataLogOdometer = "{{Odometer}}";
  public static final String DataLogEngHours = "{{EngHours}}";
  public static final String DataLogTotalOffDuty = "{{TotalOffDuty}}";
  public static final String DataLogLocation = "{{Location}}";
  public static final String DataLogComment = "{{Comment}}";
  public static final String DataLogEditDate = "{{EditDate}}";
  public static final String DataLogEditTime = "{{EditTime}}";
  public static final String DataLogOdometerAcc = "{{OdometerAcc}}";
  public static final String DataLogEngHoursAcc = "{{EngHoursAcc}}";
  public static final String DataLogOrigin = "{{Origin}}";
  public static final String DataLogEventType = "{{EventType}}";
  /**
   * The constants are shortened to Lat and Long, but the tokens spell the words out in full as
   * "{{Latitude}}" and "{{Longitude}}".
   */
  public static final String DataLogLat = "{{Latitude}}";
  public static final String DataLogLong = "{{Longitude}}";
  public static final String DataLogDistanceFromLastValidCoordinate = "{{DistanceFromLastValidCoordinate}}";

  /**
   * These two tokens sit outside both the header group and the data-log group.
   */
  public static final String PlateNumber = "{{PlateNumber}}";
  public static final String PlateTitle = "{{PlateTitle}}";

}
