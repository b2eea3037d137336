/*
 * Reads a driver card through a smart-card reader library instance that writes its file as tmp.ddd
 * in outputDir. start sends the init commands. The library reports the card number to onResponse,
 * which runs verifyCard. It then calls onFile with identificationOnly set, and only a valid card
 * gets the main commands. The final onFile with full data is encrypted, analysed, deleted and
 * reported. cardValid is set only in onResponse, so identification handling depends on that
 * callback coming first.
 */
package com.eldatec.smartcardreader.reader;

import android.app.Activity;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;

import org.json.JSONObject;

import com.eldatec.callback.CallbackRegistry;
import com.eldatec.smartcardreader.ErrorReport;
import pl.brarevo.cardreader.ReaderCallback;
import pl.brarevo.cardreader.error.SmartCardException;
import pl.brarevo.cardreader.protocol.CardData;
import pl.brarevo.tachoscan.tachyon.DriverAnalysis;

public final class UsbCardReader extends CardReader implements ReaderCallback {

  private pl.brarevo.cardreader.CardReader cardReader;

  public UsbCardReader(Activity activity, UsbDevice device) {
    super(activity);
    mode = CardReader.ReaderState.CARD_READER;

    pl.brarevo.cardreader.CardReader.Builder builder =
      new pl.brarevo.cardreader.CardReader.Builder(activity.getApplicationContext(), this);
    cardReader = builder.setFileName(buildDefaultFileName(true))
               .setDirectory(outputDir)
               .setDevice(device)
               .build();
  }
  @Override
  public final void onReady() {
    CallbackRegistry.sendEmpty("read.begin");
  }
  @Override
  public final void onStatus(int status) {
    CallbackRegistry.sendResult("read.progress", Integer.toString(status));
  }
  @Override
  public final void onUsbAccessory(UsbManager usbManager, UsbAccessory accessory) { }
  @Override
  public final void onFile(File file, boolean identificationOnly) {
    if (!identificationOnly) {
      // Released only for the full-data file, because the identification step still leads to
      // another read.
      this.releaseWakeLock();
      JSONObject resultData = saveDriverCardData(file);
      deleteFile(file);
      if (resultData == null)
        CallbackRegistry.sendEmpty("read.error");
      else
        CallbackRegistry.sendResult("read.complete", resultData.toString());
    } else {
      if (cardValid) {
        try {
          cardReader.writeCommands(pl.brarevo.cardreader.CardReader.CommandTable.mainCommands);
        } catch (SmartCardException e) {
          CallbackRegistry.sendResult("read.error", new ErrorReport(e.getErrorCode().toString()).toJson());
        }
      } else {
        CallbackRegistry.sendResult("read.error", new ErrorReport("invalid.card").toJson());
      }
    }
  }
  @Override
  public final void start(String cardHash, DriverAnalysis tachyon) {
    super.start(cardHash, tachyon);
    try {
      cardReader.writeCommands(pl.brarevo.cardreader.CardReader.CommandTable.initCommands);
    } catch (SmartCardException e) {
      CallbackRegistry.sendResult("read.error", new ErrorReport(e.getErrorCode().toString()).toJson());
    }
  }
  @Override
  public final void onError(SmartCardException se) {
    this.releaseWakeLock();
    CallbackRegistry.sendResult("read.error", new ErrorReport(se.getErrorCode().toString()).toJson());
  }
  @Override
  public final void onResponse(CardData cardData) {
    // Sets cardValid, which the identification-only onFile call checks.
    verifyCard(cardData.getNumber());
  }
  @Override
  public final void onDataReceived(int[] sections, int dateFrom, int dateTo) {
    // This reader performs no vehicle read, so any such request is answered with read.error.
    CallbackRegistry.sendEmpty("read.error");
  }
  @Override
  public final void reset() {
    super.reset();
  }
}
