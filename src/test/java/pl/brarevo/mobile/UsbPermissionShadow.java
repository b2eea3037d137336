package pl.brarevo.mobile;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The phone's USB permission dialog: a request the app makes waits for the user's answer
 * (AppHost.answerPermissions), which goes back through the app's PendingIntent.
 */
@Implements(UsbManager.class)
public class UsbPermissionShadow extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        AppHost.usbPermissionRequest(device, pendingIntent);
    }
}
