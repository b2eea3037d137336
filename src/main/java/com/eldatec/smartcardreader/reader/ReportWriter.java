/*
 * Collects two text buffers: text is written as a plain file, and body is written as an encrypted
 * file. Each writer returns a JSON description of the written file, or null on failure.
 */
package com.eldatec.smartcardreader.reader;

import com.eldatec.smartcardreader.EncryptedFileExporter;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportWriter {
  public StringBuilder text = new StringBuilder();
  public StringBuilder body = new StringBuilder();
  /**
   * FileWriter replaces any earlier content with the current text. The result holds only path and
   * name; an IO failure returns null.
   */
  public JSONObject writeTextFile(String fileName) {
    try {
      File file = new File(fileName);
      // if file doesnt exists, then create it
      if (!file.exists()) {
        file.createNewFile();
      }
      try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
        bufferedWriter.append(text);
      }
      try {
        JSONObject resultData = new JSONObject();
        resultData.put("filePath", file.getAbsolutePath());
        resultData.put("fileName", file.getName());
        return resultData;
      } catch (JSONException e) { }
    } catch (IOException e) {

    }
    return null;
  }
  public JSONObject writeEncryptedFile(String fileName, String password) {
    try {
      File file = new File(fileName);
      // The body is encoded as UTF-8 and copied into a ByteArrayOutputStream, the form
      // EncryptedFileExporter accepts. Besides path and name, the result holds the exporter's
      // encrypted key and IV. Any exception yields null.
      byte[] bytes = body.toString().getBytes(Charset.forName("UTF-8"));
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bytes.length);
      byteArrayOutputStream.write(bytes, 0, bytes.length);
      EncryptedFileExporter exporter = new EncryptedFileExporter();
      exporter.writeEncrypted(byteArrayOutputStream, file, password);
      try {
        JSONObject resultData = new JSONObject();
        resultData.put("filePath", file.getAbsolutePath());
        resultData.put("fileName", file.getName());
        resultData.put("secret", exporter.encryptedKey);
        resultData.put("iv", exporter.encryptedIv);
        return resultData;
      } catch (JSONException e) { }
    } catch (Exception e) { }
    return null;
  }
}
