/*
 * Answers the Cordova action "getIdentifier" with a network hardware address formatted as
 * lowercase, colon-separated hex. It tries the wlan0 interface first and falls back to eth0.
 * getMacAddress scans every network interface for a case-insensitive name match. It returns the
 * fixed default string when there is no match, no address or an exception.
 */
package pl.brarevo.mobile.tachyon;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class TachyonIdentifierPlugin extends CordovaPlugin {

    /**
     * Returned for a missing interface, a null hardware address or any exception; execute compares
     * against it to decide on the eth0 fallback.
     */
    private static final String defaultMacAddress = "02:00:00:00:00:00";

    /**
     * Formats each byte as two uppercase hex digits plus a colon, then drops the last colon; bytes
     * 0x0A, 0xFF give "0A:FF", and a zero-length array gives "".
     */
    private static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null) return defaultMacAddress;
                    StringBuilder buf = new StringBuilder();
                    for (int idx = 0; idx < mac.length; idx++)
                        buf.append(String.format("%02X:", mac[idx]));
                    // Guard for a zero-length address: the builder is then empty and deleting at
                    // index -1 would throw.
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    return buf.toString();
                }
            }
        } catch (Exception ignored) {
        }
        return defaultMacAddress;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (action.equals("getIdentifier")) {
            String macAddr = getMacAddress("wlan0");
            // The fixed default means wlan0 gave no address, so eth0 is asked, as for an empty one.
            if (macAddr.isEmpty() || macAddr.equals(defaultMacAddress)) macAddr = getMacAddress("eth0");
            // The default string is non-empty, so this branch fails only when eth0 has a
            // zero-length address.
            if (!macAddr.isEmpty()) {
                callbackContext.success(macAddr.toLowerCase());
            } else callbackContext.error("Identifier not found");
            return true;
        }
        // false tells Cordova the action is not handled here.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.setActivityResultCallback(this);
    }

}
