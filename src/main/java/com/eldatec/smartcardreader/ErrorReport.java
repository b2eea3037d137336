/*
 * Holds an error message and an optional log-file description, and turns them into JSON. toJson
 * always writes the "message" key and adds "errorLogFile" only when a log object was given.
 */
package com.eldatec.smartcardreader;

import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReport {

  String message = "";
  JSONObject errorLogFile = null;
  public ErrorReport(String message) {
    this.message = message;
  }
  public ErrorReport(String message, JSONObject errorLogFile) {
    this.message = message;
    this.errorLogFile = errorLogFile;
  }
  public ErrorReport(JSONObject errorLogFile) {
    this.errorLogFile = errorLogFile;
  }
  /**
   * Returns an empty string if building the JSON throws.
   */
  public String toJson() {
    String json = "";
    try {
      JSONObject o = new JSONObject();
      o.put("message", message);
      if (errorLogFile != null)
        o.put("errorLogFile", errorLogFile);
      json = o.toString();
    } catch (JSONException e) {

    }
    return json;
  }
}
