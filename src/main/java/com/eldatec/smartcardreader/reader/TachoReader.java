/*
 * Reads a tachograph through Tacholib over a USB accessory, a Bluetooth device or a USB device,
 * with a transport and baud rate chosen per constructor. start runs a card-number read of one
 * section, then verifies the card and saves it as driver-card data. onDataReceived runs a vehicle
 * read of the requested sections and dates and saves it as tachograph data. Both store the shared
 * mode, mask, count and date fields before launching a ReadTask, which reads in the background and
 * reports read.begin, read.progress, read.complete or read.error through CallbackRegistry.
 */
package com.eldatec.smartcardreader.reader;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.eldatec.callback.CallbackRegistry;
import com.eldatec.smartcardreader.ErrorReport;
import com.eldatec.smartcardreader.exception.UnsupportedDeviceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.tacholib.BluetoothTransport;
import pl.brarevo.tacholib.TachoSectionReadResult;
import pl.brarevo.tacholib.Tacholib;
import pl.brarevo.tacholib.TachoTimerTask;
import pl.brarevo.tacholib.UsbTachoReader;
import pl.brarevo.tachoscan.tachyon.DriverAnalysis;

public final class TachoReader extends CardReader {
  /**
   * readMode values that tell onPostExecute whether to verify and save a card or save vehicle
   * data.
   */
  private final int cardNumberMode = 0;
  private final int vehicleMode = 1;
  /**
   * Card-number reads request the one section 32, sent as mask 32 and section count 1.
   */
  private final int[] cardSections = new int[] { 32 };
  /**
   * Used for the USB accessory transport and for any non-blocking transport; the Bluetooth and USB
   * device transports use maxBaud.
   */
  private final int defaultBaud = 9600;
  private final int maxBaud = 115200;
  /**
   * Runs one blocking TachoRead off the UI thread and turns its outcome into callbacks. The
   * constructor runs on the calling thread, so read.begin is sent before the background work
   * starts.
   */
  private final class ReadTask extends AsyncTask {
    /**
     * Remember the last section number seen and how many distinct sections began, so repeated
     * progress events for one section count once.
     */
    private long lastSection = 0;
    private int progressCount;
    ReadTask() {
      // Each task gets a new timer because doInBackground cancels the previous one, and a
      // cancelled java.util.Timer cannot schedule again.
      tacholib.timer = new Timer(true);
      tacholib.listener = this;
      CallbackRegistry.sendEmpty("read.begin");
    }
    /**
     * Concatenates the data of the first getQuantity sections in order. An IO error is printed and
     * the bytes written so far are returned.
     */
    private ByteArrayOutputStream extractData(TachoSectionReadResult sectionData) {
      ByteArrayOutputStream file = new ByteArrayOutputStream();
      try {
        int length = sectionData.getQuantity();
        for (int i = 0; i < length; ++i) {
          byte[] data = sectionData.getSection()[i].getSData();
          file.write(data);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return file;
    }
    /**
     * Saves debug data to a file.
     */
    private JSONObject buildLogJson() {
      // Encrypts the report writer's body into a timestamped .log file so it can be attached to an
      // error report. It returns null if writing fails.
      String fileName = buildFileName(false, null, "log");
      return reportWriter.writeEncryptedFile(outputDir + fileName, password);
    }
    /**
     * Obtains data from the tachograph.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      // Returns null when there is no transport, when the transport has failed, when no read
      // result exists, or when the status is neither 0 nor 8.
      ReadResult readData = null;
      if (tacholib != null && tacholib.transport != null) {
        if (tacholib.transport.hasFailed())
          return readData;
        // Bluetooth and USB device readers ask for 115200 baud, but a non-blocking transport falls
        // back to 9600.
        long desiredBaud = baudRate;
        // Drives TachoTimerTask every 5 ms, starting immediately, for as long as the blocking read
        // below runs.
        tacholib.timer.schedule(new TachoTimerTask(tacholib), 0, 5);
        if (!tacholib.transport.isBlockingRead()) {
          desiredBaud = defaultBaud;
        }
        tacholib.log(tacholib.transport.getName());
        tacholib.TachoRead(sectionMask, dateFrom, dateTo, 0, desiredBaud);

        // tacholib.TachoRead blocks until it's finished.
        tacholib.timer.cancel();
        if (tacholib.readResult != null) {
          // Status 0 yields the extracted data; status 8 becomes the "tacho.no.card" error.
          if (tacholib.status == 0) {
            ByteArrayOutputStream rawData = extractData(tacholib.readResult);
            return new ReadResult(rawData, tacholib.additionalData);
          } else if (8 == tacholib.status) {
            return new ReadResult("tacho.no.card");
          }
        }
      }
      return readData;
    }
    @Override
    protected void onPostExecute(Object o) {
      ReadResult readData = (ReadResult) o;
      // Released before any branch, so every outcome, including errors, frees the lock taken by
      // start or onDataReceived.
      releaseWakeLock();
      if (readData == null) {
        JSONObject errorLogFile = buildLogJson();
        CallbackRegistry.sendResult("read.error",
          new ErrorReport(errorLogFile).toJson());
        return;
      } else if (!readData.success) {
        JSONObject errorLogFile = buildLogJson();
        CallbackRegistry.sendResult("read.error",
          new ErrorReport(readData.errorKey, errorLogFile).toJson());
        return;
      }

      // errorKey stays null in vehicle mode and whenever a card passes, so a failed save sends
      // read.error with a null key.
      JSONObject resultData = null;
      String errorKey = null;
      boolean readVehicleNumber = (readMode == vehicleMode);
      boolean readCardNumber = (readMode == cardNumberMode);
      if (readVehicleNumber) {
        resultData = buildResultJson(readData);
      } else if (readCardNumber) {
        // An empty card number is reported as ATR_NOT_FOUND without hashing.
        String cardNumber = readData.additionalData.getCardNumber();
        if (cardNumber.isEmpty()) {
          errorKey = "ATR_NOT_FOUND";
        } else {
          verifyCard(cardNumber);
          if (!cardValid)
            errorKey = "invalid.card";
        }
        if (errorKey == null || errorKey.isEmpty())
          resultData = saveTachoData(readData);
      }

      if (resultData == null) {
        CallbackRegistry.sendResult("read.error", errorKey);
      } else {
        // Writes the report writer's text as a timestamped .xml file. org.json drops the
        // statisticsFile key when writeTextFile returned null.
        String statisticsName = buildFileName(false, null, "xml");
        JSONObject statisticsFile = reportWriter.writeTextFile(outputDir + statisticsName);
        try {
          resultData.put("statisticsFile", statisticsFile);
        } catch (JSONException e) {

        }
        CallbackRegistry.sendResult("read.complete", resultData.toString());
      }
    }
    @Override
    protected void onProgressUpdate(Object[] values) {
      // Forwards the first value as the percentage string.
      CallbackRegistry.sendResult("read.progress", Integer.toString(((Integer[]) values)[0]));
    }
    /**
     * Progress callback of the tachograph read; publishes the read percentage.
     */
    public void tachoProgress(long foundCardEvent, long tdNumber,  long startDate, long maxPercentageValue,
                              long totalTime, long lastEvent) {
      // Event 1 restarts counting at 0%. Event 3 counts each new tdNumber and reports the share of
      // sections already finished. Event 5 reports 100%. With sectionCount 4, the four section
      // starts report 0, 25, 50 and 75.
      if (lastEvent == 1) {
        lastSection = 0;
        progressCount = 0;
        publishProgress(new Integer[] {
          0
        });
      }

      if (lastEvent == 3 && lastSection != tdNumber) {
        ++progressCount;
        lastSection = tdNumber;
        float progress = (float) (progressCount - 1) / (float) sectionCount * 100;
        publishProgress(new Integer[] {
          (int) progress
        });
      }

      if (lastEvent == 5) {
        publishProgress(new Integer[] {
          100
        });
      }
    }
  }

  /**
   * These fields are written by start or onDataReceived before each ReadTask is created, and read
   * by that task.
   */
  final Tacholib tacholib;
  final ReportWriter reportWriter = new ReportWriter();
  int sectionCount;
  int sectionMask;
  int dateFrom;
  int dateTo;
  /**
   * Each constructor overrides this: 9600 for a USB accessory, and maxBaud for Bluetooth or a USB
   * device.
   */
  int baudRate = maxBaud;
  int readMode;
  /**
   * Connects and installs the report writer as logger only when an accessory is given; later
   * accessories arrive through onUsbAccessory.
   */
  public TachoReader(final Activity activity, UsbManager usbManager, UsbAccessory accessory) {
    super(activity);
    mode = ReaderState.USB_ACCESSORY;
    baudRate = defaultBaud;
    tacholib = new Tacholib(activity);
    if (accessory != null) {
      tacholib.connect(usbManager, accessory);
      tacholib.logger = reportWriter;
    }
  }
  public TachoReader(final Activity activity, BluetoothDevice bluetoothDevice)
        throws UnsupportedDeviceException {
    super(activity);
    mode = ReaderState.BLUETOOTH;
    baudRate = maxBaud;
    tacholib = new Tacholib(activity);
    if (bluetoothDevice != null) {
      // Keeps an existing Bluetooth transport and replaces any other kind. An open() result of 1
      // aborts construction with UnsupportedDeviceException, before the logger is set.
      if (tacholib.transport == null || !(tacholib.transport instanceof BluetoothTransport)) {
        tacholib.transport = new BluetoothTransport(bluetoothDevice);
      }
      if (1 == tacholib.transport.open())
        throw new UnsupportedDeviceException();
      tacholib.logger = reportWriter;
    }
  }
  /**
   * Replaces any transport that is not a UsbTachoReader, opens it and sets the logger; this
   * happens only when a device is given.
   */
  public TachoReader(final Activity activity, UsbManager usbMgr, UsbDevice usbDev) {
    super(activity);
    mode = ReaderState.USB_DEVICE;
    baudRate = maxBaud;
    tacholib = new Tacholib(activity);
    if (usbDev != null) {
      if (tacholib.transport == null || !(tacholib.transport instanceof UsbTachoReader)) {
        tacholib.transport = new UsbTachoReader(usbMgr, usbDev);
      }
      tacholib.transport.open();
      tacholib.logger = reportWriter;
    }
  }
  /**
   * The mask is the plain sum, so a repeated entry is counted twice; {1, 2, 4} gives 7.
   */
  private static int sum(int[] numbers) {
    int total = 0;
    // The int total can overflow on very large values.
    for (int i = 0; i < numbers.length; ++i)
      total += numbers[i];
    return total;
  }
  /**
   * Saves vehicle data under the registration number. When both dates are 0, meaning no date
   * limit, dateToSeconds reports the current epoch seconds instead. It returns null if saving
   * failed.
   */
  final JSONObject buildResultJson(ReadResult readData) {
    String registrationNumber = readData.additionalData.getVehicleRegistrationNumber();
    JSONObject resultData = saveTachographData(readData.data, registrationNumber);
    if (resultData != null) {
      int reportedDateTo = dateTo;
      if (dateFrom == 0 && dateTo == 0) {
        reportedDateTo = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
      }
      try {
        resultData.put("registrationNumber", registrationNumber);
        resultData.put("dateFromSeconds", dateFrom);
        resultData.put("dateToSeconds", reportedDateTo);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return resultData;
  }
  @Override
  public final void onUsbAccessory(UsbManager usbManager, UsbAccessory accessory) {
    if (tacholib != null && accessory != null)
      tacholib.connect(usbManager, accessory);
  }
  @Override
  public final void start(String cardHash, DriverAnalysis tachyon) {
    super.start(cardHash, tachyon);
    this.readMode = cardNumberMode;
    this.sectionMask = sum(cardSections);
    this.sectionCount = cardSections.length;
    this.dateFrom = 0;
    this.dateTo = 1461221840;
    new ReadTask().execute(new String[0]);
  }
  @Override
  public final void onDataReceived(int[] sections, int dateFrom, int dateTo) {
    super.onDataReceived(sections, dateFrom, dateTo);
    this.readMode = vehicleMode;
    // The parameters shadow the fields; they are copied to the fields after being possibly
    // zeroed.
    boolean isDateLimit = true;
    for (int section: sections) {
      if (section == 2) {
        isDateLimit = false;
        break;
      }
    }
    // Without a size of 2 in the list, the date range is cleared.
    if (isDateLimit) {
      dateFrom = 0;
      dateTo = 0;
    }
    this.sectionMask = sum(sections);
    this.sectionCount = sections.length;
    this.dateFrom = dateFrom;
    this.dateTo = dateTo;
    new ReadTask().execute(new String[0]);
  }
  final JSONObject saveTachoData(ReadResult readData) {
    JSONObject resultData = null;
    try {
      // The raw bytes go to tmp.ddd so saveDriverCardData can encrypt and analyse a file. It is
      // deleted afterwards, but an IOException skips the delete and returns null.
      File tmpFile = new File(outputDir + buildDefaultFileName(true));
      try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
        fos.write(readData.data.toByteArray());
      }
      resultData = saveDriverCardData(tmpFile);
      deleteFile(tmpFile);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return resultData;
  }
  @Override
  public final void reset() {
    if (tacholib != null && tacholib.transport != null)
      tacholib.transport.close();
    super.reset();
  }
}
