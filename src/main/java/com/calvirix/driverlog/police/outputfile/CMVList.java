/*
 * Writes the "CMV List" section: one line per truck in the generator's truckList, with its order
 * number, its truck number cut to ten characters, and its VIN.
 */
package com.calvirix.driverlog.police.outputfile;

import com.calvirix.driverlog.calculateLogic.LogEntry;

import java.util.List;

class CMVList extends BaseSegment {

  public CMVList(OfficerFileGenerator officerFileGenerator) {
    super(officerFileGenerator);

    sb.append("CMV List:\r");
    for (CmvItem cmv : officerFileGenerator.truckList) {
      String cmvId = cmv.TruckNumber.substring(0, Math.min(cmv.TruckNumber.length(), 10));
      String vin = cmv.Vin;
      lineAppender(getValuesFormated(cmv.order, cmvId, vin));
    }
  }

  /**
   * Returns null because this section reads truckList, not log entries.
   */
  @Override
  List<LogEntry> getList() {
    return null;
  }
}
