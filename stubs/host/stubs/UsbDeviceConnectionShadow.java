/*
 * Stand-in for USB hardware, which can't be had here: the UsbDeviceConnection the app opens
 * (through Robolectric's UsbManager) hands its transfers to the stand-in device plugged in under
 * the connection's UsbDevice name: a card reader (CardReaderDevice) or a tachograph adapter.
 * A device that is unplugged fails every transfer with -1.
 */
package stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sends each connection's transfers to the Device plugged in under its UsbDevice name, looked up
 * anew on every call.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDeviceConnectionShadow extends ShadowUsbDeviceConnection {

    /** A stand-in device: what it answers on its endpoints. */
    public interface Device {
        int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout);

        int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout);
    }

    private static final Map<String, Device> plugged = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection connection;

    public static void plug(UsbDevice device, Device standIn) {
        plugged.put(device.getDeviceName(), standIn);
    }

    public static void unplug(UsbDevice device) {
        plugged.remove(device.getDeviceName());
    }

    private Device device() {
        UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
        return device == null ? null : plugged.get(device.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Ignores the interface and force, unlike Android, where force detaches a kernel driver
        // before claiming; here true only means a device is plugged in.
        return device() != null;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Device device = device();
        return device == null ? -1 : device.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        Device device = device();
        return device == null ? -1 : device.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
}
