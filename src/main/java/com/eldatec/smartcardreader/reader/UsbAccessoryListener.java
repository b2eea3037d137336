/*
 * Callback that receives a newly attached USB accessory with its UsbManager.
 */
package com.eldatec.smartcardreader.reader;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

public interface UsbAccessoryListener {
  public void onUsbAccessory(UsbManager usbManager, UsbAccessory accessory);
}
