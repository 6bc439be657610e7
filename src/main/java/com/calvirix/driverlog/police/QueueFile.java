/*
 * Pairs an OutputFile with a geocode result and an output file type code, and writes all three
 * together as JSON under the output files directory.
 */
package com.calvirix.driverlog.police;

import com.calvirix.driverlog.geocode.GeocodeResult;
import com.calvirix.driverlog.utils.InternalStorageUtils;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class QueueFile {
  public OutputFile outputFile;
  public GeocodeResult geocodeResult;
  public int outputFileType;


  public QueueFile(OutputFile outputFile, GeocodeResult geocodeResult, int outputFileType) {
    this.outputFileType = outputFileType;
    this.outputFile = outputFile;
    this.geocodeResult = geocodeResult;
  }

  public void saveToFile() {
    // Builds the same group, driver and truck name that OutputFile.getFileName does, so the
    // wrapped file needs its driver ID and truck number set first.
    InternalStorageUtils.writeToFile(OutputFile.OUTPUT_FILES_DIR, String.format("%s_%s_%s", PreferenceUtil.getAccessGroupId(), this.outputFile.getDriverId(), this.outputFile.getTruckNumber()), JsonUtils.toJson(this));
  }
}
