/*
 * Cordova plugin that keeps at most one card or tachograph reader in the reader field and connects
 * it over a USB device, a USB accessory or Bluetooth, reporting progress to JavaScript through
 * named CallbackRegistry events. execute handles JavaScript actions, and a broadcast receiver
 * registered in initialize reacts to USB and Bluetooth system events; onNewIntent handles attach
 * intents. When Bluetooth setup needs an enable or location prompt, the prompt's answer calls
 * resumeConnection, which repeats the step recorded in state. Bluetooth connections run in an
 * AsyncTask off the UI thread.
 */
package com.eldatec.smartcardreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Base64;

import com.eldatec.callback.CallbackRegistry;
import com.eldatec.smartcardreader.device.DeviceEntry;
import com.eldatec.smartcardreader.device.DeviceFilter;
import com.eldatec.smartcardreader.exception.UnsupportedDeviceException;
import com.eldatec.smartcardreader.reader.CardReader;
import com.eldatec.smartcardreader.reader.TachoReader;
import com.eldatec.smartcardreader.reader.UsbCardReader;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.tachoscan.tachyon.DriverAnalysis;

public class SmartCardReaderPlugin extends CordovaPlugin {

    private Activity activity;
    /**
     * The one active reader, or null when nothing is connected. connectUsbDevice ignores new
     * devices while it is set, and BluetoothConnectTask assigns it from a background thread.
     */
    CardReader reader;
    private UsbManager usbManager;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Classifies USB devices: getGroupType yields READER_DEVICE, TACHO_DEVICE, or null for a
     * device the filter does not match.
     */
    private DeviceFilter deviceClassifier;

    private BroadcastReceiver eventReceiver;
    /**
     * Custom broadcast action used both in the PendingIntent given to UsbManager.requestPermission
     * and in the receiver's filter, so the user's answer comes back to onReceive.
     */
    private final String usbPermissionAction = "action_usb_permission";
    private final String coarseLocationPermission = "android.permission.ACCESS_COARSE_LOCATION";
    /**
     * These request codes let onActivityResult and onRequestPermissionResult tell apart the
     * Bluetooth-enable prompt and the location-permission prompt started by ensureBluetoothReady.
     */
    private final int enableRequestCode = 1;
    private final int permissionRequestCode = 2;

    /**
     * Only Bluetooth devices whose name starts with this prefix count as tacho devices.
     */
    private final String devicePrefix = "TachoBlue";

    /**
     * Candidate Bluetooth devices. startBluetooth and startDiscovery replace the list with the
     * bonded tacho devices, ACTION_FOUND broadcasts extend it, and connectByName searches it.
     */
    List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    private DriverAnalysis tachyon;

    /**
     * True only during a startBluetooth attempt. It lets a connect that throws
     * UnsupportedDeviceException fall back to discovery once; the flag is then cleared, and later
     * failures report an error.
     */
    private boolean connecting;

    /**
     * Records which Bluetooth step to repeat after a prompt: CONNECTING reruns startBluetooth,
     * RESCANNING and SELECTING rerun rescan, and IDLE does nothing and also silences
     * discovery-start events.
     */
    static final class ConnectionState {
        public static final int IDLE       = 1;
        public static final int CONNECTING = 2;
        public static final int RESCANNING = 3;
        public static final int SELECTING  = 4;
    }

    int state = ConnectionState.IDLE;

    /**
     * Clears earlier candidates and, once Bluetooth is ready, connects straight to a single bonded
     * tacho device. With zero or several, for example two bonded devices, it starts discovery so
     * the user can pick one. If a prompt was needed, state stays CONNECTING and resumeConnection
     * calls this again.
     */
    private void startBluetooth() {
        foundDevices.clear();
        state = ConnectionState.CONNECTING;
        CallbackRegistry.sendEmpty("bt.connection.start");
        connecting = true;
        if (ensureBluetoothReady() && bluetoothAdapter != null) {
            foundDevices = getBondedTachoDevices();
            if (1 != foundDevices.size()) {
                startDiscovery();
            } else {
                connectBluetoothDevice(foundDevices.get(0));
            }
        }
    }

    /**
     * The first candidate whose name equals the target exactly is connected; with no match nothing
     * happens and no event is sent.
     */
    private void connectByName(String targetDeviceName) {
        if (!foundDevices.isEmpty()) {
            for (BluetoothDevice d : foundDevices) {
                if (targetDeviceName.equals(d.getName())) {
                    connectBluetoothDevice(d);
                    return;
                }
            }
        }
    }

    /**
     * A device whose name is not yet known gives null here and is not treated as a tacho device.
     */
    private boolean isTachoDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        return null != deviceName && deviceName.startsWith(devicePrefix);
    }

    /**
     * A null accessory or device counts as lacking permission, and UsbManager is not asked.
     */
    private boolean hasUsbAccessoryPermission(UsbAccessory a) {
        return a == null ? false : usbManager.hasPermission(a);
    }

    private boolean hasUsbDevicePermission(UsbDevice d) {
        return d == null ? false : usbManager.hasPermission(d);
    }


    /**
     * Clears connecting so that a connect failure after a rescan reports an error instead of
     * starting discovery again.
     */
    private void rescan() {
        state = ConnectionState.RESCANNING;
        connecting = false;
        if (ensureBluetoothReady()) {
            startDiscovery();
        }
    }


    /**
     * Bonded devices are connected in the background. Others are bonded first, and the BOND_BONDED
     * broadcast then calls this method again for the same device.
     */
    private void connectBluetoothDevice(BluetoothDevice device) {
        CallbackRegistry.sendEmpty("bt.connection.start");
        if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
            new BluetoothConnectTask(device).execute(new Void[0]);
        } else {
            bondDevice(device);
        }
    }

    /**
     * Without permission it only sends device.permission_check; the permission broadcast later
     * brings the accessory back here. An existing TachoReader is handed the new accessory and no
     * device.ready is sent; any other reader is replaced.
     */
    private void connectUsbAccessory(UsbAccessory accessory) {
        if (accessory == null) {
            CallbackRegistry.sendResult("read.error", new ErrorReport("device.not_found").toJson());
            return;
        } else {
            if (!hasUsbAccessoryPermission(accessory)) {
                CallbackRegistry.sendEmpty("device.permission_check");
                return;
            }
        }

        if (reader != null && (reader instanceof TachoReader)) {
            reader.onUsbAccessory(this.usbManager, accessory);
        } else {
            reader = new TachoReader(this.activity, this.usbManager, accessory);
            notifyDeviceReady(DeviceEntry.ConnectionType.USB_ACCESSORY);
        }
    }

    /**
     * Does nothing while any reader exists, so a second attach or a permission broadcast cannot
     * replace it.
     */
    private void connectUsbDevice(UsbDevice d) {
        if (reader != null) {
            return;
        }

        if (d == null) {
            CallbackRegistry.sendResult("read.error", new ErrorReport("device.not_found").toJson());
            return;
        } else {
            if (!hasUsbDevicePermission(d)) {
                CallbackRegistry.sendEmpty("device.permission_check");
                return;
            }
        }

        // A device outside the filter has no group type and connects as nothing.
        String groupType = deviceClassifier.getGroupType(d);
        // The two checks are independent string matches; any other group type leaves reader null
        // and sends nothing.
        if ("READER_DEVICE".equals(groupType)) {
            reader = new UsbCardReader(this.activity, d);
            notifyDeviceReady(DeviceEntry.ConnectionType.CARD_READER);
        }
        if ("TACHO_DEVICE".equals(groupType)) {
            reader = new TachoReader(this.activity, this.usbManager, d);
            notifyDeviceReady(DeviceEntry.ConnectionType.USB_DEVICE);
        }
    }

    /**
     * Sends JSON such as {"name":"USB_DEVICE","canReadTacho":...}, taking the flag from the
     * connection type's hostSide. If building the JSON throws, an empty string is sent instead.
     */
    private static void notifyDeviceReady(DeviceEntry.ConnectionType t) {
        String response = "";
        try {
            JSONObject jo = new JSONObject();
            jo.put("name", t.name());
            jo.put("canReadTacho", t.hostSide);
            response = jo.toString();
        } catch (Exception e) {
        }
        CallbackRegistry.sendResult("device.ready", response);
    }

    /**
     * Called once an enable or permission prompt has been answered positively.
     */
    private void resumeConnection() {
        if (ConnectionState.CONNECTING == state) {
            startBluetooth();
        } else if (ConnectionState.RESCANNING == state || ConnectionState.SELECTING == state) {
            rescan();
        }
    }

    /**
     * createBond is called through reflection. The bonding status is sent before the call, and any
     * failure just returns false, which connectBluetoothDevice does not look at.
     */
    private static boolean bondDevice(BluetoothDevice d) {
        try {
            CallbackRegistry.sendResult("bt.connection.status", "tacho.bt_device.status.bonding");
            Method m = d.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(d, (Object[]) null);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when an adapter exists, it is enabled and coarse location is granted.
     * Otherwise it starts at most one prompt, enabling first and permission on a later pass, and
     * returns false. The answer comes back through onActivityResult or onRequestPermissionResult.
     */
    private boolean ensureBluetoothReady() {
        // Without Bluetooth hardware there is nothing to enable and nothing to connect.
        if (this.bluetoothAdapter == null) {
            return false;
        } else if (!this.bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Needed so Cordova routes the enable result to this plugin's onActivityResult.
            this.cordova.setActivityResultCallback(this);
            this.activity.startActivityForResult(enableIntent, enableRequestCode);
        } else if (!PermissionHelper.hasPermission(this, coarseLocationPermission)) {
            PermissionHelper.requestPermission(this, permissionRequestCode, coarseLocationPermission);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Never returns null: with no adapter or no bonded devices the result is an empty list.
     */
    private List<BluetoothDevice> getBondedTachoDevices() {
        List<BluetoothDevice> result = null;
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                result = new ArrayList<BluetoothDevice>();
                for (BluetoothDevice d : pairedDevices) {
                    if (isTachoDevice(d)) {
                        result.add(d);
                    }
                }
            }
        }
        if (null == result) {
            result = new ArrayList<BluetoothDevice>();
        }
        return result;
    }

    /**
     * Bonded tacho devices are listed and reported first through bt.device.bonded.found. Devices
     * found by discovery arrive later through ACTION_FOUND, where the indexOf check keeps bonded
     * ones from being added twice.
     */
    private void startDiscovery() {
        stopDiscovery();
        foundDevices.clear();
        foundDevices = getBondedTachoDevices();
        if (foundDevices.size() > 0) {
            for (BluetoothDevice d : foundDevices) {
                CallbackRegistry.sendResult("bt.device.bonded.found", d.getName());
            }
        }
        bluetoothAdapter.startDiscovery();
    }

    private void stopDiscovery() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Resets and drops the reader and the analysis object together, then sends device.detached
     * even when nothing was connected.
     */
    final void disconnect() {
        if (reader != null) {
            reader.reset();
            reader = null;
        }

        tachyon = null;

        CallbackRegistry.sendEmpty("device.detached");
    }

    /**
     * Unknown actions return false, which Cordova reports to the caller as an invalid action.
     * Every handled action returns true except connectToBtDevice called without a name.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // data[0] names the event, and this call's callback stays open so later sendResult calls
        // reach it.
        if (action.equals("setEventListener")) {
            CallbackRegistry.register(data.getString(0), callbackContext);
            return true;
        } else if (action.equals("unsetEventListener")) {
            CallbackRegistry.finish(data.getString(0));
            return true;
        } else if (action.equals("init")) {
            UsbDevice targetDevice = null;
            for (UsbDevice d : this.usbManager.getDeviceList().values()) {
                String groupType = deviceClassifier.getGroupType(d);
                if (groupType != null) {
                    targetDevice = d;
                    break;
                }
            }
            if (targetDevice != null) {
                if (hasUsbDevicePermission(targetDevice)) {
                    connectUsbDevice(targetDevice);
                } else {
                    Intent i = new Intent(usbPermissionAction);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose
                    // broadcast carries the device or accessory back to onReceive.
                    PendingIntent pi = PendingIntent.getBroadcast(this.activity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    this.usbManager.requestPermission(targetDevice, pi);
                }
                return true;
            }

            UsbAccessory targetAccessory = null;
            UsbAccessory[] list = this.usbManager.getAccessoryList();
            if (null != list && list.length > 0) {
                targetAccessory = list[0];
            }

            if (targetAccessory != null) {
                if (hasUsbAccessoryPermission(targetAccessory)) {
                    connectUsbAccessory(targetAccessory);
                } else {
                    Intent i = new Intent(usbPermissionAction);
                    PendingIntent pi = PendingIntent.getBroadcast(this.activity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    this.usbManager.requestPermission(targetAccessory, pi);
                }
            }
            return true;
        } else if (action.equals("setTachyonToken")) {
            if (tachyon == null) {
                this.tachyon = new DriverAnalysis();
            }
            if (data.length() == 0) {
                this.tachyon.clearToken();
                return true;
            }
            String token = data.getString(0);
            if (token.equals("null") || token.isEmpty()) {
                this.tachyon.clearToken();
                return true;
            }
            this.tachyon.tachyon.token = token;
            return true;
        } else if (action.equals("setTachyonSettings")) {
            if (tachyon == null) {
                this.tachyon = new DriverAnalysis();
            }
            // data[0] is Base64. A missing argument or the text "null" becomes an empty
            // cardNumber, and the decoded bytes become a String in the platform default charset.
            String data64 = "";
            if (data.length() > 0) {
                data64 = data.getString(0);
            }
            if (data64.equals("null")) {
                data64 = "";
            }
            this.tachyon.cardNumber = new String(Base64.decode(data64, Base64.DEFAULT));
            return true;
        } else if (action.equals("destroyTachyon")) {
            this.tachyon = null;
            return true;
        } else if (action.equals("setEncryptionKey")) {
            // Ignored when no reader is connected, and the password is not kept for a later
            // reader.
            if (reader != null) {
                reader.setPassword(data.getString(0));
            }
            return true;
        } else if (action.equals("readCard")) {
            if (reader == null) {
                CallbackRegistry.sendResult("read.error", new ErrorReport("device.not_found").toJson());
            } else {
                reader.testMode = data.optBoolean(1, false);
                reader.start(data.getString(0), this.tachyon);
            }
            return true;
        } else if (action.equals("readTacho")) {
            if (reader == null) {
                CallbackRegistry.sendResult("read.error", new ErrorReport("device.not_found").toJson());
            } else {
                // Each section goes through getInt. The dates are passed on unchecked.
                JSONArray jsonSections = data.getJSONArray(0);
                int sectionCount = jsonSections.length();
                int[] sections = new int[sectionCount];
                for (int i = 0; i < sectionCount; i++) {
                    sections[i] = jsonSections.getInt(i);
                }
                int dateFrom = data.getInt(1);
                int dateTo = data.getInt(2);
                reader.testMode = data.optBoolean(3, false);
                reader.onDataReceived(sections, dateFrom, dateTo);
            }
            return true;
        } else if (action.equals("connectToBtDevice")) {
            // SELECTING makes a prompt's answer rerun rescan rather than this connect, so after a
            // prompt the name has to be sent again. A missing name reports btDevice.not.connected
            // and returns false.
            if (data.length() != 0) {
                connecting = false;
                state = ConnectionState.SELECTING;
                if (ensureBluetoothReady()) {
                    connectByName(data.getString(0));
                }
                return true;
            } else {
                CallbackRegistry.sendResult("read.error", new ErrorReport("btDevice.not.connected").toJson());
                return false;
            }
        } else if (action.equals("tachoBlueInit")) {
            startBluetooth();
            return true;
        } else if (action.equals("tachoBlueDisconnect")) {
            disconnect();
            return true;
        } else if (action.equals("tachoBlueRescan")) {
            rescan();
            return true;
        } else if (action.equals("tachoBlueStop")) {
            state = ConnectionState.IDLE;
            stopDiscovery();
            return true;
        }
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.activity = this.cordova.getActivity();
        this.usbManager = (UsbManager) this.activity.getSystemService(Context.USB_SERVICE);
        this.deviceClassifier = new DeviceFilter(this.activity);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (eventReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(usbPermissionAction);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            eventReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The permission broadcast carries the accessory or the device it was asked
                    // for. A device goes, like an attach, to connectUsbDevice, which ignores it
                    // while a reader exists.
                    if (usbPermissionAction.equals(action) && intent.hasExtra(UsbManager.EXTRA_ACCESSORY)) {
                        connectUsbAccessory(intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
                    } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || usbPermissionAction.equals(action)) {
                        UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        connectUsbDevice(d);
                    } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)
                            || UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                        // A Bluetooth reader is not on USB, so a USB detach leaves it connected.
                        if (reader == null || CardReader.ReaderState.BLUETOOTH != reader.mode) {
                            disconnect();
                        }
                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // indexOf skips a device that is already listed, so each tacho device is
                        // reported once per scan.
                        if (isTachoDevice(device) && -1 == foundDevices.indexOf(device)) {
                            foundDevices.add(device);
                            CallbackRegistry.sendResult("bt.device.found", device.getName());
                        }
                    } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        // -1 stands for a missing extra and matches neither case below.
                        final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (isTachoDevice(device)) {
                            if (BluetoothDevice.BOND_BONDED == bondState) {
                                connectBluetoothDevice(device);
                            } else if (BluetoothDevice.BOND_NONE == bondState) {
                                CallbackRegistry.sendEmpty("bt.connection.fail");
                            }
                        }
                    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Losing the link to a tacho device disconnects whatever reader is held,
                        // whether USB or Bluetooth.
                        if (isTachoDevice(device)) {
                            disconnect();
                            CallbackRegistry.sendEmpty("bt.connection.fail");
                        }
                    } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                        // A pairing request triggers no action here
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        if (state != ConnectionState.IDLE) {
                            CallbackRegistry.sendResult("bt.connection.status", "tacho.bt_device.status.discovering");
                            CallbackRegistry.sendEmpty("bt.discovering.start");
                        }
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        CallbackRegistry.sendEmpty("bt.discovering.finished");
                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // Only the adapter turning off matters here, and only a TachoReader in
                        // Bluetooth mode is disconnected; USB readers stay connected.
                        int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        if (BluetoothAdapter.STATE_OFF == adapterState) {
                            if (reader instanceof TachoReader) {
                                if (CardReader.ReaderState.BLUETOOTH == reader.mode) {
                                    disconnect();
                                    CallbackRegistry.sendEmpty("bt.connection.fail");
                                }
                            }
                        }
                    }
                }
            };
            webView.getContext().registerReceiver(eventReceiver, filter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A granted enable resumes the recorded step, which checks readiness again and may ask for
        // the location permission next. A refusal reports bt.connection.fail.
        if (enableRequestCode == requestCode) {
            stopDiscovery();
            if (Activity.RESULT_OK == resultCode) {
                resumeConnection();
            } else {
                CallbackRegistry.sendEmpty("bt.connection.fail");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventReceiver != null) {
            webView.getContext().unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
    }

    /**
     * The TachoReader is created off the UI thread. onPostExecute then reports on the UI thread,
     * judging success only by reader being a Bluetooth reader.
     */
    private final class BluetoothConnectTask extends AsyncTask {

        private final BluetoothDevice device;

        public BluetoothConnectTask(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        protected void onPreExecute() {
            CallbackRegistry.sendResult("bt.connection.status", "tacho.bt_device.status.connecting");
        }

        @Override
        protected void onPostExecute(Object result) {
            // After a failed connect, reader is null or in another mode, so this reports
            // bt.connection.fail. That includes the fallback case where discovery was started
            // instead.
            if (reader != null && CardReader.ReaderState.BLUETOOTH == reader.mode) {
                notifyDeviceReady(DeviceEntry.ConnectionType.BLUETOOTH);
            } else {
                CallbackRegistry.sendEmpty("bt.connection.fail");
            }
        }

        /**
         * Only the first UnsupportedDeviceException of a startBluetooth attempt falls back to
         * discovery. Later ones, and any after a rescan or selection, send read.error and
         * disconnect. Other exceptions are printed and leave reader as it was.
         */
        private Void connectInBackground() {
            try {
                reader = new TachoReader(SmartCardReaderPlugin.this.activity, this.device);
            } catch (UnsupportedDeviceException e) {
                if (connecting) {
                    connecting = false;
                    startDiscovery();
                } else {
                    CallbackRegistry.sendResult("read.error", new ErrorReport("btDevice.not.connected").toJson());
                    disconnect();
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            return null;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return connectInBackground();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            connectUsbDevice(d);
        }
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            connectUsbAccessory(accessory);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionRequestCode == requestCode) {
            for (int pr : grantResults) {
                if (PackageManager.PERMISSION_DENIED == pr) {
                    CallbackRegistry.sendEmpty("bt.connection.fail");
                    return;
                }
            }
            resumeConnection();
        }
    }
}
