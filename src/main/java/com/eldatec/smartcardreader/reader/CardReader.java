/*
 * Base for the reader types: picks the output directory, manages a wake lock across a read, checks
 * a read card number against an expected SHA-1 hash, and saves results as encrypted files
 * described by JSON. A subclass calls start, which stores the expected hash and the analysis
 * engine. It later calls verifyCard to set cardValid, then saveTachographData or
 * saveDriverCardData. It calls releaseWakeLock when the read ends. A password must be set through
 * setPassword before saving; reset clears it again.
 */
package com.eldatec.smartcardreader.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;

import com.eldatec.crypto.aes.AesCipher;
import com.eldatec.crypto.aes.AesKey;
import com.eldatec.crypto.aes.AesKeyProvider;
import com.eldatec.crypto.rsa.RsaEncryptor;
import com.eldatec.smartcardreader.EncryptedFileExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.tachoscan.tachyon.DriverAnalysis;

public abstract class CardReader implements UsbAccessoryListener {
  /**
   * Values that subclasses assign to mode to record which transport the reader uses.
   */
  public static final class ReaderState {
    public static final int BLUETOOTH = 1;
    public static final int CARD_READER = 2;
    public static final int USB_ACCESSORY = 3;
    public static final int USB_DEVICE = 4;
  }
  protected Activity activity;
  protected DriverAnalysis tachyon;
  protected boolean cardValid;
  protected String outputDir = "";
  protected String password = null;
  public int mode;
  public boolean testMode = false;
  private String expectedHash;
  private PowerManager.WakeLock wakeLock;
  /**
   * Prefers the app's external files directory when storage is mounted and that directory exists,
   * otherwise internal storage. The trailing slash lets file names be appended directly.
   */
  public CardReader(Activity activity) {
    this.activity = activity;
    File filesDir = this.activity.getFilesDir();
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
      File externalDir = this.activity.getExternalFilesDir(null);
      if (externalDir != null)
        filesDir = externalDir;
    }
    outputDir = filesDir.getAbsolutePath() + "/";
  }
  protected static String buildDefaultFileName(Boolean isTemporary) {
    return buildFileName(isTemporary, null, "ddd");
  }
  /**
   * A temporary name is always "tmp.<extension>", so each temporary write reuses one file.
   * Otherwise, path separators in the registration number become underscores and a space is added.
   * For example, "AB/12" with "ddd" gives "AB_12 " followed by the yyyy-MM-dd HH_mm_ss timestamp
   * and ".ddd"; a null or empty number leaves just the timestamp.
   */
  protected static String buildFileName(Boolean isTemporary,
                                        String registrationNumber,
                                        String extension) {
    String fileName;
    if (isTemporary) {
      fileName = "tmp." + extension;
    } else {
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
      Date reportDate = new Date();
      if (registrationNumber == null)
        registrationNumber = "";
      registrationNumber = registrationNumber.replace(File.separatorChar, '_').replace('/', '_');
      if (!registrationNumber.isEmpty())
        registrationNumber += " ";
      fileName = registrationNumber + dateFormat.format(reportDate) + "." + extension;
    }
    return fileName;
  }
  /**
   * Creates and acquires a lock only when none is held, so repeated start and onDataReceived calls
   * keep one lock, which releaseWakeLock frees.
   */
  private void acquireWakeLock() {
    if (wakeLock == null) {
      wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK,
          "WAKE_LOCK");
      wakeLock.acquire();
    }
  }
  protected static void deleteFile(File file) {
    file.delete();
  }
  /**
   * Hex-encodes the SHA-1 of the text's bytes in the platform default charset. It returns an empty
   * result if SHA1 is unavailable.
   */
  private static String sha1Hex(String text) {
    String sha1 = "";
    try {
      MessageDigest crypt = MessageDigest.getInstance("SHA1");
      crypt.reset();
      byte[] buffer = text.getBytes();
      crypt.update(buffer);
      buffer = crypt.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < buffer.length; i++) {
        // Adding 0x100 forces three hex digits so dropping the first keeps a leading zero; byte
        // 0x0A gives "10a", then "0a".
        String byteHex = Integer.toString(0x0100 + (buffer[i] & 0x00FF), 16).substring(1);
        hexString.append(byteHex);
      }
      sha1 = hexString.toString();
    } catch (NoSuchAlgorithmException e) {

    }
    return sha1;
  }
  /**
   * In test mode, returns a fixed stub object without writing anything. Otherwise it encrypts the
   * data with the password into a registration-number-and-timestamp .ddd file and returns its
   * path, name, encrypted key and encrypted IV. Any exception yields null.
   */
  protected final JSONObject saveTachographData(ByteArrayOutputStream data, String registrationNumber) {
    JSONObject resultData = null;
    if (testMode) {
      try {
        resultData = new JSONObject("{\"type\": \"tachograph-test\"}");
      } catch (JSONException e) {
      }
    } else {
      try {
        File file = new File(outputDir + buildFileName(false,
            registrationNumber, "ddd"));
        EncryptedFileExporter exporter = new EncryptedFileExporter();
        exporter.writeEncrypted(data, file, password);
        resultData = new JSONObject();
        resultData.put("type", "tachograph");
        resultData.put("filePath", file.getAbsolutePath());
        resultData.put("fileName", file.getName());
        resultData.put("secret", exporter.encryptedKey);
        resultData.put("iv", exporter.encryptedIv);
      } catch (Exception e) {
      }
    }
    return resultData;
  }

  /**
   * Returns null when password is unset, and on any exception, for example when tachyon is still
   * null because start was never called.
   */
  protected final JSONObject saveDriverCardData(File sourceFile) {
    JSONObject resultData = null;
    if (testMode) {
      try {
        resultData = new JSONObject("{\"type\": \"driver-card-test\"}");
      } catch (JSONException e) {
      }
    } else if (password == null) {
    } else {
      try {
        File outputFile = new File(outputDir + buildFileName(false,
                                   null, "ddd"));
        EncryptedFileExporter exporter = new EncryptedFileExporter();
        // A fresh AES key encrypts the source file as a stream into the timestamped .ddd file. The
        // key and the Base64 IV are then each encrypted with password so the result can carry
        // them.
        AesKey secretKey = AesKeyProvider.getKey();
        AesCipher cipher = new AesCipher();
        cipher.cipher.init(Cipher.ENCRYPT_MODE, secretKey.toKeySpec());
        try (FileInputStream inputStream = new FileInputStream(sourceFile);
             CipherOutputStream cipherOutputStream = new CipherOutputStream(new FileOutputStream(outputFile), cipher.cipher)) {
          AesCipher.copyStream(inputStream, cipherOutputStream);
        }
        String encodedIv = Base64.encodeToString(cipher.cipher.getIV(), Base64.DEFAULT);
        exporter.encryptedKey = RsaEncryptor.encrypt(secretKey.toString(), password);
        exporter.encryptedIv = RsaEncryptor.encrypt(encodedIv, password);
        // The analysis runs on the unencrypted source file, so the caller must delete that file
        // only after this method returns.
        JSONObject summaryJson = tachyon.getDriverAnalysis(sourceFile.getAbsolutePath());
        resultData = new JSONObject();
        resultData.put("type", "driver-card");
        resultData.put("filePath", outputFile.getAbsolutePath());
        resultData.put("fileName", outputFile.getName());
        resultData.put("secret", exporter.encryptedKey);
        resultData.put("iv", exporter.encryptedIv);
        resultData.put("summary", summaryJson);
      } catch (Exception e) {
      }
    }
    return resultData;
  }
  public final void setPassword(String password) {
    this.password = password;
  }
  public void start(String cardHash, DriverAnalysis tachyon) {
    expectedHash = cardHash;
    this.tachyon = tachyon;
    acquireWakeLock();
  }
  public void onDataReceived(int[] sections, int dateFrom, int dateTo) {
    acquireWakeLock();
  }
  /**
   * Clearing the password makes every later driver-card save return null until setPassword is
   * called again.
   */
  public void reset() {
    password = null;
  }
  /**
   * Tries the whole number, then the number without its last 2 characters, then without its last
   * 4. For a 16-character number, it hashes lengths 16, 14 and 12 and stops at the first match. A
   * null expected hash, or the text "null", accepts any card. The local flag is copied to the
   * cardValid field only at the end.
   */
  protected final void verifyCard(String cardNumber) {
    boolean cardValid = false;
    int i = 0;
    while (true) {
      if (expectedHash != null && !expectedHash.equals("null")) {
        int length = cardNumber.length();
        if (i <= 4 && length > i) {
          String hash = sha1Hex(cardNumber.substring(0, length - i));
          if (hash.equals(expectedHash)) {
            cardValid = true;
            break;
          } else {
            i += 2;
            continue;
          }
        } else {
          break;
        }
      } else {
        cardValid = true;
        break;
      }
    }
    this.cardValid = cardValid;
  }
  /**
   * Nulling the field lets the next acquireWakeLock create a new lock.
   */
  protected final void releaseWakeLock() {
    if (wakeLock != null) {
      wakeLock.release();
      wakeLock = null;
    }
  }
}
