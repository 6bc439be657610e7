/*
 * Carries one generated inspection file together with its ELD identifiers, recipient, comment,
 * driver, truck and send method, and turns the whole object into JSON. The constructor and the
 * driver and truck setters pass their text through OfficerFileGenerator.replaceToValidCharacters
 * before storing it. saveToFile and getFileName both build the storage name from the access group
 * ID, driver ID and truck number, so setDriverId and setTruckNumber should be called before either
 * of them.
 */
package com.calvirix.driverlog.police;

import com.calvirix.driverlog.police.outputfile.OfficerFileGenerator;
import com.calvirix.driverlog.utils.InternalStorageUtils;
import com.calvirix.driverlog.utils.JsonUtils;
import com.calvirix.driverlog.utils.PreferenceUtil;

public class OutputFile {

  /**
   * Directory name under internal storage; QueueFile.saveToFile writes to the same directory.
   */
  public static final String OUTPUT_FILES_DIR = "OutputFilesInspection";
  public static final String SEND_METHOD_EMAIL = "email";
  public static final String SEND_METHOD_WEB_SERVICE = "web_service";
  public static final String SEND_METHOD_CANADA_EMAIL_CUSTOM = "canada_email_custom";
  public static final String SEND_METHOD_EMAIL_CUSTOM = "email_custom"; 
  /**
   * File type codes 0, 1 and 2. They are not final, so other code can reassign them.
   */
  public static int OUTPUT_FILE_TYPE_US = 0;
  public static int OUTPUT_FILE_TYPE_AOBRD = 1;
  public static int OUTPUT_FILE_TYPE_CANADA = 2;

  public String ELDRegistrationId;
  public String ELDIdentified;
  public String fileName;
  public String fileContent;
  public String email;
  public long utcTime;
  public String fileComment;
  public String driverId;
  public String truckNumber;
  public String pdfFile;
  public String sendMethod;


  public String getSendMethod() {
    return sendMethod;
  }

  public void setSendMethod(String sendMethod) {
    this.sendMethod = sendMethod;
  }


  public String getDriverId() {
    return driverId;
  }

  public void setDriverId(String driverId) {
    this.driverId = OfficerFileGenerator.replaceToValidCharacters(driverId);
  }

  public String getTruckNumber() {
    return truckNumber;
  }

  public void setTruckNumber(String truckNumber) {
    this.truckNumber = OfficerFileGenerator.replaceToValidCharacters(truckNumber);
  }

  public OutputFile(String ELDRegistrationId, String ELDIdentified, String fileName, String fileContent, String fileComment) {
    this.ELDRegistrationId = ELDRegistrationId;
    this.ELDIdentified = ELDIdentified;
    this.fileName = OfficerFileGenerator.replaceToValidCharacters(fileName);
    this.fileContent = fileContent;
    this.fileComment = OfficerFileGenerator.replaceToValidCharacters(fileComment);
    // Stamped with the creation time in milliseconds since the epoch, not with any time taken from
    // the content.
    utcTime = System.currentTimeMillis();
  }

  public void saveToFile() {
    // The name ignores the fileName field. With access group "G", driver "D1" and truck "T7" it is
    // "G_D1_T7", the same string getFileName returns.
    InternalStorageUtils.writeToFile(OUTPUT_FILES_DIR, String.format("%s_%s_%s", PreferenceUtil.getAccessGroupId(), getDriverId(), getTruckNumber()), JsonUtils.toJson(this));
  }

  public String getFile() {
    return JsonUtils.toJson(this);
  }

  public String getFileName() {
    return String.format("%s_%s_%s", PreferenceUtil.getAccessGroupId(), getDriverId(), getTruckNumber());
  }
}
