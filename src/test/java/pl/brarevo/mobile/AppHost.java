/*
 * Simulates a phone around the Cordova app under Robolectric. It starts MainActivity, reaches the
 * plugin manager through the activity's private appView field, and drives plugins with Call
 * objects that record every result they get. Static hooks let shadows queue service calls and USB
 * permission requests. pump() is the heartbeat: it idles the main looper, runs the queued service
 * calls, destroys services that stopped themselves, plays out Bluetooth discovery, prints
 * notification changes and collects started activities and toasts. Every action method ends by
 * pumping, waitSeconds also advances alarms and a wall-clock skew, and all output goes to the out
 * consumer as text lines.
 */
package pl.brarevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the app as its page and the phone would: starts MainActivity, calls plugins the way
 * cordova.exec does, answers prompts and activity results, hosts the services the app starts and
 * binds, and lets time pass. Used by StartExample and the tests.
 */
public final class AppHost {

    /** A service call the app made, queued by ServiceHostShadow. */
    static final class ServiceCall {
        /**
         * pump() handles START, STOP and BIND by value, and every other kind falls to its unbind
         * branch.
         */
        static final int START = 0, STOP = 1, BIND = 2, UNBIND = 3;
        final int kind;
        final Intent intent;
        final ServiceConnection connection;

        ServiceCall(int kind, Intent intent, ServiceConnection connection) {
            this.kind = kind;
            this.intent = intent;
            this.connection = connection;
        }
    }

    /**
     * Static so that queue() works without an AppHost instance. Each new host and each restart
     * clears it, so calls left by an earlier host do not run.
     */
    private static final List<ServiceCall> serviceCalls = Collections.synchronizedList(new ArrayList<>());

    static void queue(int kind, Intent intent, ServiceConnection connection) {
        serviceCalls.add(new ServiceCall(kind, intent, connection));
    }

    /**
     * Only the latest USB permission request is kept; answerUsbPermission consumes the intent.
     */
    private static android.hardware.usb.UsbDevice usbPermissionDevice;
    private static PendingIntent usbPermissionIntent;

    static void usbPermissionRequest(android.hardware.usb.UsbDevice device, PendingIntent pendingIntent) {
        usbPermissionDevice = device;
        usbPermissionIntent = pendingIntent;
    }

    /** One cordova.exec call: every result sent to its callback, then or later. */
    public final class Call extends CallbackContext {
        /**
         * Runs from 1 within each host and is printed as "#number", which is how tests map output
         * lines back to calls.
         */
        public final int number;
        public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set once a result arrives without keepCallback. Every later result is then dropped and
         * printed as dropped.
         */
        private boolean finished = false;

        Call(int number) {
            // An inner class so that it can reach the host's webView and out; its callback id is
            // "call" followed by the number.
            super("call" + number, webView);
            this.number = number;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // The check and the update happen together under the lock, so two threads sending at
            // once cannot both get past a finished callback. Printing is done outside the lock.
            synchronized (this) {
                if (finished) {
                    out.accept("#" + number + " dropped (callback finished): " + describe(result));
                    return;
                }
                finished = !result.getKeepCallback();
                results.add(result);
            }
            out.accept("#" + number + " " + describe(result));
        }

        public PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        @Override
        public boolean isFinished() {
            return finished;
        }
    }

    public final Application app;
    public MainActivity activity;
    public CordovaWebView webView;
    private PluginManager plugins;
    private org.robolectric.android.controller.ActivityController<MainActivity> activityController;
    private final Consumer<String> out;
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private ShadowActivity.PermissionsRequest answeredPermissions;
    private int callCount = 0;
    private int startId = 0;

    /**
     * The static request fields and the service queue outlive any host, so they are reset before
     * the activity starts.
     */
    public AppHost(Consumer<String> out) throws ReflectiveOperationException {
        this.out = out;
        serviceCalls.clear();
        usbPermissionIntent = null;
        app = RuntimeEnvironment.getApplication();
        // The network is set to wifi before the activity opens, so the app sees a connection from
        // its first check.
        network("wifi");
        open();
    }

    private void open() throws ReflectiveOperationException {
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // CordovaActivity keeps its web view in the private appView field, which is read by
        // reflection; the plugin manager comes from that view.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        webView = (CordovaWebView) field.get(activity);
        plugins = webView.getPluginManager();
        // Runs whatever the activity's startup posted or queued.
        pump();
    }

    /** The app's process ends (activity and services destroyed) and the app is opened again. */
    public void restart() throws ReflectiveOperationException {
        // The activity goes down first. Connections are then cleared so that none keeps a service
        // alive, and every service is destroyed from a copy of the keys, because destroy removes
        // entries from the map.
        activityController.pause().stop().destroy();
        pump();
        connections.clear();
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            destroy(name);
        }
        // Service calls queued during shutdown are dropped, so the reopened activity starts with
        // an empty queue.
        serviceCalls.clear();
        out.accept("app restarted");
        open();
    }

    /** What cordova.exec(service, action, args) does, then the phone runs what the call started. */
    public Call exec(String service, String action, String rawArgs) {
        // Mirrors the bridge's outcomes. An unknown service gives CLASS_NOT_FOUND_EXCEPTION,
        // execute returning false gives INVALID_ACTION, and a JSONException gives JSON_EXCEPTION;
        // any other exception reaches the test.
        Call call = new Call(++callCount);
        CordovaPlugin plugin = plugins.getPlugin(service);
        if (plugin == null) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return call;
        }
        try {
            if (!plugin.execute(action, rawArgs, call)) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
        // Pumping here makes main-looper work and the service calls a plugin queued run before
        // exec returns. Background threads are not waited on.
        pump();
        return call;
    }

    /**
     * Answers the open permission prompt: the given permissions granted (all when null), the rest
     * denied. With no prompt open, the given permissions are granted up front.
     */
    public void answerPermissions(Set<String> granted) {
        // The shadow keeps reporting the last request even after it has been answered, so
        // comparing with answeredPermissions tells a new prompt from an old one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredPermissions) {
            // With no Android prompt open, a pending USB permission request is answered instead:
            // it is granted unless an empty set was passed.
            if (usbPermissionIntent != null) {
                answerUsbPermission(granted == null || !granted.isEmpty());
            } else if (granted == null || granted.isEmpty()) {
                out.accept("no permission prompt is open");
            } else {
                shadowOf(app).grantPermissions(granted.toArray(new String[0]));
                out.accept("granted up front: " + granted);
            }
            return;
        }
        answeredPermissions = request;
        String[] asked = request.requestedPermissions;
        int[] results = new int[asked.length];
        // Each asked permission is granted when granted is null or contains it, and denied
        // otherwise. For example, asking for [A, B] with granted {A} yields results [0, -1].
        for (int i = 0; i < asked.length; i++) {
            if (granted == null || granted.contains(asked[i])) {
                shadowOf(app).grantPermissions(asked[i]);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                shadowOf(app).denyPermissions(asked[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        out.accept("permission prompt " + Arrays.toString(asked) + " answered " + Arrays.toString(results));
        // As the system's permission screen answers: its result goes through the activity.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        pump();
    }

    /** The user answers the USB permission dialog; the answer goes to the app's PendingIntent. */
    private void answerUsbPermission(boolean granted) {
        // The manager's permission state is updated before the answer is sent, so a receiver that
        // checks hasPermission sees the new value.
        android.hardware.usb.UsbManager manager = app.getSystemService(android.hardware.usb.UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(usbPermissionDevice, granted);
        Intent answer = new Intent()
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, usbPermissionDevice)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        out.accept("USB permission " + (granted ? "granted" : "denied") + " for " + usbPermissionDevice.getProductName());
        PendingIntent pendingIntent = usbPermissionIntent;
        // Cleared before sending, so a new request made while the answer is being handled is kept
        // and not wiped.
        usbPermissionIntent = null;
        try {
            pendingIntent.send(app, 0, answer);
        } catch (PendingIntent.CanceledException e) {
            out.accept("USB permission answer not delivered: " + e);
        }
        pump();
    }

    private final List<android.hardware.usb.UsbDevice> attachedUsb = new ArrayList<>();

    /** A USB device is plugged in (with the app's permission or not). */
    public void attachUsb(android.hardware.usb.UsbDevice device, stubs.UsbDeviceConnectionShadow.Device standIn,
                          boolean granted) {
        // The stub is registered for the device before the attach broadcast, so a receiver that
        // opens the device at once reaches it.
        stubs.UsbDeviceConnectionShadow.plug(device, standIn);
        shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).addOrUpdateUsbDevice(device, granted);
        attachedUsb.add(device);
        out.accept("USB attached: " + device.getProductName() + " (" + device.getVendorId() + "/"
                + device.getProductId() + ")" + (granted ? ", permission granted" : ""));
        broadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
    }

    /** Every attached USB device is unplugged. */
    public void detachUsb() {
        // For each device in attach order, the stub is unplugged, the device is removed from the
        // manager, and then the detach broadcast goes out.
        for (android.hardware.usb.UsbDevice device : attachedUsb) {
            stubs.UsbDeviceConnectionShadow.unplug(device);
            shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).removeUsbDevice(device);
            out.accept("USB detached: " + device.getProductName());
            broadcast(new Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
        }
        attachedUsb.clear();
    }

    /**
     * A file of the app's copied out, as the page would: an absolute path, or a name in the app's
     * files folders (internal and external) in which '*' stands for any characters; of several
     * matches the newest is taken.
     */
    public void copy(String appFile, String destination) throws java.io.IOException {
        java.io.File source = new java.io.File(appFile);
        if (!source.isAbsolute()) {
            // The name is quoted as a regex literal, and each '*' closes the quote, matches any
            // run and reopens it. For example, "log*.txt" becomes \Qlog\E.*\Q.txt\E.
            String name = ("\\Q" + appFile + "\\E").replace("*", "\\E.*\\Q");
            source = null;
            for (java.io.File folder : new java.io.File[] {app.getFilesDir(), app.getExternalFilesDir(null)}) {
                // A null external folder, or a null listing for a folder that does not exist,
                // counts as empty.
                java.io.File[] files = folder == null ? null : folder.listFiles();
                for (java.io.File file : files == null ? new java.io.File[0] : files) {
                    // A later match replaces the current one only when it is strictly newer, so on
                    // equal times the first match found is kept.
                    if (file.getName().matches(name) && (source == null || file.lastModified() > source.lastModified())) {
                        source = file;
                    }
                }
            }
            if (source == null) {
                throw new java.io.FileNotFoundException(appFile + " in the app's files folders");
            }
        }
        java.nio.file.Files.copy(source.toPath(), java.nio.file.Paths.get(destination),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        out.accept("copied " + source + " to " + destination);
    }

    private final Map<String, android.bluetooth.BluetoothDevice> bluetoothDevices = new LinkedHashMap<>();
    private final Set<android.bluetooth.BluetoothDevice> bonded = new java.util.LinkedHashSet<>();

    private static android.bluetooth.BluetoothAdapter bluetoothAdapter() {
        return android.bluetooth.BluetoothAdapter.getDefaultAdapter();
    }

    /** The phone's Bluetooth is switched on or off. */
    public void bluetoothPower(boolean on) {
        shadowOf(bluetoothAdapter()).setEnabled(on);
        broadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
                android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                on ? android.bluetooth.BluetoothAdapter.STATE_ON : android.bluetooth.BluetoothAdapter.STATE_OFF));
    }

    /** A Bluetooth device in range: already bonded with the phone, or found by discovery. */
    public void bluetoothDevice(String name, boolean isBonded) {
        // The address is built from the number of names known so far plus one, so the first device
        // gets ...:44:01 and the second ...:44:02.
        android.bluetooth.BluetoothDevice device = bluetoothAdapter().getRemoteDevice(
                String.format("00:11:22:33:44:%02X", bluetoothDevices.size() + 1));
        shadowOf(device).setName(name);
        // Every device advertises the standard Serial Port Profile UUID.
        shadowOf(device).setUuids(new android.os.ParcelUuid[]{
                android.os.ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        bluetoothDevices.put(name, device);
        setBonded(device, isBonded);
        out.accept("Bluetooth device " + name + (isBonded ? " (bonded)" : ""));
    }

    /**
     * Bonding only ever adds to bonded. With isBonded false the device's bond state becomes
     * BOND_NONE, but it is never removed from the set.
     */
    private void setBonded(android.bluetooth.BluetoothDevice device, boolean isBonded) {
        shadowOf(device).setBondState(isBonded ? android.bluetooth.BluetoothDevice.BOND_BONDED
                : android.bluetooth.BluetoothDevice.BOND_NONE);
        if (isBonded) {
            bonded.add(device);
        }
        // The adapter gets a copy of the set, so it reflects bonded as of this call.
        shadowOf(bluetoothAdapter()).setBondedDevices(new java.util.LinkedHashSet<>(bonded));
    }

    /** The bonding the app started ends, bonded or failed. */
    public void bluetoothBond(String name, boolean ok) {
        android.bluetooth.BluetoothDevice device = bluetoothDevices.get(name);
        setBonded(device, ok);
        // The broadcast carries the state that was just set.
        broadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE, device.getBondState()));
    }

    /** The link to a device drops. */
    public void bluetoothAclDisconnect(String name) {
        broadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, bluetoothDevices.get(name)));
    }

    /** A discovery the app started finds the devices in range that are not bonded, then ends. */
    private void discover() {
        // Runs only while the adapter reports discovering, which means after the app has started a
        // discovery; it is checked on every pump.
        android.bluetooth.BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null || !adapter.isDiscovering()) {
            return;
        }
        out.accept("Bluetooth discovery");
        // All events are collected first and the discovery is cancelled, so later pumps do not
        // repeat it. They are then delivered in order (started, each unbonded device, finished),
        // with the looper idled after each so its receivers run before the next one.
        List<Intent> events = new ArrayList<>();
        events.add(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (android.bluetooth.BluetoothDevice device : bluetoothDevices.values()) {
            if (!bonded.contains(device)) {
                events.add(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                        .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        events.add(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        adapter.cancelDiscovery();
        for (Intent event : events) {
            app.sendBroadcast(event);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Answers the activity the app started for a result (a system dialog or settings screen). */
    public void answerActivity(int resultCode) {
        // Permission prompts also show up as activities started for a result. They are skipped
        // here and consumed, because answerPermissions answers them.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        if (started == null) {
            out.accept("no activity is waiting for a result");
            return;
        }
        Intent intent = started.intent;
        if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())
                && resultCode == Activity.RESULT_OK) {
            // The user allowed it in the system dialog: the app is now exempt.
            PowerManager power = app.getSystemService(PowerManager.class);
            shadowOf(power).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        }
        if (android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())
                && resultCode == Activity.RESULT_OK) {
            // The user let the app switch Bluetooth on.
            shadowOf(bluetoothAdapter()).setEnabled(true);
        }
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // The user switched the overlay permission on (OK) or left it off.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(resultCode == Activity.RESULT_OK);
        }
        out.accept("result " + resultCode + " for " + describe(intent));
        // The system state changes above are made before the result is delivered, so the app's
        // result handler already sees them.
        shadowOf(activity).receiveResult(intent, resultCode, null);
        pump();
    }

    /** Real seconds that background threads get in each wait, before time is only simulated. */
    public double realSecondsPerWait = 0.5;

    /** The clock moves on, due alarms fire, the main looper runs, background threads get time. */
    public void waitSeconds(double seconds) throws InterruptedException {
        // Every step advances the looper clock. While the real budget lasts, a step is 100 ms and
        // sleeps for real; after that a step is 1000 ms, sleeps only 5 ms, and the rest goes into
        // skew. For example, waitSeconds(2) with a 0.5 s budget takes five real 100 ms steps, then
        // 1000 ms and 500 ms steps, ending with a skew of 1490.
        long remaining = (long) (seconds * 1000);
        long realBudget = (long) (realSecondsPerWait * 1000);
        while (remaining > 0) {
            boolean real = realBudget > 0;
            long step = Math.min(real ? 100 : 1000, remaining);
            long slept = real ? Math.min(step, realBudget) : 5;
            Thread.sleep(slept);
            realBudget -= slept;
            skew += step - slept;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            fireDueAlarms();
            pump();
            remaining -= step;
        }
        // Three short real pauses, each followed by an idle, let work that background threads
        // finished post back and run before returning.
        for (int settle = 0; settle < 3; settle++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            pump();
        }
    }

    /** Time passes, in real time, until done holds or at most maxSeconds. */
    public boolean waitUntil(java.util.function.BooleanSupplier done, double maxSeconds) throws InterruptedException {
        // Lowers the budget to 0.1 s so that every 0.1 s round is slept in real time, giving
        // threads actual time. The finally block restores it even if the condition throws.
        double realSeconds = realSecondsPerWait;
        realSecondsPerWait = 0.1;
        try {
            // waited counts only 0.1 s per round, while each round also spends 150 ms settling, so
            // the real time spent can be more than twice maxSeconds.
            for (double waited = 0; !done.getAsBoolean(); waited += 0.1) {
                if (waited >= maxSeconds) {
                    return false;
                }
                waitSeconds(0.1);
            }
            return true;
        } finally {
            realSecondsPerWait = realSeconds;
        }
    }

    /**
     * The phone's wall clock. The app reads the JVM's clock, so waited time that the JVM did not
     * pass is kept as a skew, by which alarms fall due.
     */
    public long now() {
        return System.currentTimeMillis() + skew;
    }

    /**
     * Grows only in waitSeconds, by the simulated part of each step.
     */
    private long skew = 0;

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Iterates over a copy, because firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // RTC alarms are compared with the skewed wall clock, and all other alarms with
            // SystemClock.elapsedRealtime().
            long due = alarm.getType() == android.app.AlarmManager.RTC
                    || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP
                    ? now() : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= due) {
                alarms.fireAlarm(alarm);
                // Idled after each alarm so that its receiver runs before the next alarm is
                // checked.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The connection the phone has: wifi, mobile, roaming or none. */
    public void network(String kind) {
        android.net.ConnectivityManager manager = app.getSystemService(android.net.ConnectivityManager.class);
        // Wifi and mobile are never both connected. Roaming is a connected mobile network with the
        // roaming flag set, and none leaves no active network. Any other string disconnects both
        // but still makes mobile the active network.
        android.net.NetworkInfo wifi = networkInfo(android.net.ConnectivityManager.TYPE_WIFI, "wifi".equals(kind));
        android.net.NetworkInfo mobile = networkInfo(android.net.ConnectivityManager.TYPE_MOBILE,
                "mobile".equals(kind) || "roaming".equals(kind));
        mobile.setRoaming("roaming".equals(kind));
        shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setActiveNetworkInfo("wifi".equals(kind) ? wifi : "none".equals(kind) ? null : mobile);
    }

    private static android.net.NetworkInfo networkInfo(int type, boolean connected) {
        return org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, connected,
                connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
    }

    /** The GPS device delivers a fix (speed m/s, bearing degrees, accuracy m) to every open request. */
    public void fix(double latitude, double longitude, float speed, float bearing, float accuracy, long time) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The fix time is the given value, while the elapsed-realtime stamp comes from the current
        // clock.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        out.accept("GPS fix " + latitude + ", " + longitude);
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(location);
        pump();
    }

    /** The page's database: created from the shipped schemas (assets/*.sql), as the page does. */
    public void createDatabase(String name) throws java.io.IOException {
        // Creates the databases folder first, since it may not exist yet in a fresh sandbox.
        java.io.File path = app.getDatabasePath(name);
        path.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String asset : app.getAssets().list("")) {
            if (asset.endsWith(".sql")) {
                try (java.io.InputStream in = app.getAssets().open(asset)) {
                    // Statements are split on every ';', so an asset must not contain a semicolon
                    // inside a statement. Blank pieces, such as the one after a final ';', are
                    // skipped.
                    for (String statement : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(";")) {
                        if (!statement.trim().isEmpty()) {
                            db.execSQL(statement);
                        }
                    }
                }
            }
        }
        db.close();
        out.accept("database " + name + " created");
    }

    /** Runs SQL on a named database as the page does; rows of a query are printed and returned. */
    public List<Map<String, String>> query(String name, String sql) {
        List<Map<String, String>> rows = new ArrayList<>();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath(name).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        try {
            // Anything that does not start with "select" (case-insensitive, after trimming) is
            // executed and returns an empty list.
            if (!sql.trim().toLowerCase(java.util.Locale.ROOT).startsWith("select")) {
                db.execSQL(sql);
                out.accept("done");
                return rows;
            }
            try (android.database.Cursor cursor = db.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Every value is read as a string, null for SQL NULL, and the
                        // LinkedHashMap keeps the columns in query order.
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    rows.add(row);
                    out.accept("  " + row);
                }
            }
            out.accept(rows.size() + " row(s)");
        } finally {
            db.close();
        }
        return rows;
    }

    /** The user taps the action with this label on one of the app's notifications. */
    public void tapNotificationAction(String label) throws PendingIntent.CanceledException {
        // The first action whose title equals the label is sent, searching notifications in
        // ascending id order. Only that one action is tapped.
        for (android.app.Notification notification : notifications().values()) {
            if (notification.actions != null) {
                for (android.app.Notification.Action action : notification.actions) {
                    if (label.equals(String.valueOf(action.title))) {
                        out.accept("notification action " + label + " tapped");
                        action.actionIntent.send();
                        pump();
                        return;
                    }
                }
            }
        }
        out.accept("no notification action " + label);
    }

    /** The app's notifications shown now, by id: posted ones and the services' foreground ones. */
    public Map<Integer, android.app.Notification> notifications() {
        // Sorted by id. A service's foreground notification replaces a posted notification that
        // has the same id.
        Map<Integer, android.app.Notification> shown = new java.util.TreeMap<>();
        for (android.service.notification.StatusBarNotification posted
                : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getActiveNotifications()) {
            shown.put(posted.getId(), posted.getNotification());
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            org.robolectric.shadows.ShadowService service = shadowOf(controller.get());
            // Only services this host still holds count, and only while they have not stopped
            // being in the foreground.
            if (service.getLastForegroundNotification() != null && !service.isForegroundStopped()) {
                shown.put(service.getLastForegroundNotificationId(), service.getLastForegroundNotification());
            }
        }
        return shown;
    }

    private Map<Integer, String> printedNotifications = new HashMap<>();

    /**
     * Prints only what changed since the last pump: new or changed notification lines and ids that
     * disappeared. The new snapshot then replaces the old one.
     */
    private void printNotifications() {
        Map<Integer, String> now = new HashMap<>();
        for (Map.Entry<Integer, android.app.Notification> entry : notifications().entrySet()) {
            android.app.Notification notification = entry.getValue();
            StringBuilder text = new StringBuilder("notification ").append(entry.getKey()).append(": ")
                    .append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(" / ")
                    .append(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            if (notification.actions != null) {
                for (android.app.Notification.Action action : notification.actions) {
                    text.append(" [").append(action.title).append(']');
                }
            }
            now.put(entry.getKey(), text.toString());
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(printedNotifications.get(entry.getKey()))) {
                out.accept(entry.getValue());
            }
        }
        for (Integer id : printedNotifications.keySet()) {
            if (!now.containsKey(id)) {
                out.accept("notification " + id + " removed");
            }
        }
        printedNotifications = now;
    }

    /** The overlay windows the app has added over other apps. */
    public List<android.view.View> windows() {
        List<android.view.View> overlays = new ArrayList<>();
        // Only views whose window type is at or above FIRST_SYSTEM_WINDOW count, which leaves out
        // the activity's own window.
        for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(app.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (view.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                    && ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).type
                    >= android.view.WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** A view of the app's windows by its id name, or the clickable view around a text. */
    public android.view.View findView(String name) {
        for (android.view.View window : windows()) {
            android.view.View found = findView(window, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private android.view.View findView(android.view.View view, String name) {
        // Only ids whose top byte is 0x7f, the app's own resource ids, get their entry name looked
        // up. Framework ids and views without an id skip the lookup.
        if ((view.getId() >>> 24) == 0x7f
                && name.equals(app.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        // Text matches only on a shown TextView. The nearest clickable ancestor is returned, or
        // the topmost view reached if none is clickable.
        if (view instanceof android.widget.TextView && view.isShown()
                && name.contentEquals(((android.widget.TextView) view).getText())) {
            android.view.View target = view;
            while (!target.isClickable() && target.getParent() instanceof android.view.View) {
                target = (android.view.View) target.getParent();
            }
            return target;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first search; the first match in child order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findView(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Set by longPress and cleared by drag. touch dispatches to it, so it must be non-null by
     * then.
     */
    private android.view.View pressed;
    private float pressedX, pressedY;

    /** The user taps a view of the overlay. */
    public void tap(String name) {
        android.view.View view = findView(name);
        if (view == null) {
            out.accept("no view " + name);
            return;
        }
        out.accept("tapped " + name);
        view.performClick();
        pump();
    }

    /** The user presses a view and holds it past the long-press timeout; a drag may follow. */
    public void longPress(String name) {
        pressed = findView(name);
        if (pressed == null) {
            out.accept("no view " + name);
            return;
        }
        int[] at = new int[2];
        pressed.getLocationOnScreen(at);
        // The press lands at the view's centre in screen coordinates.
        pressedX = at[0] + pressed.getWidth() / 2f;
        pressedY = at[1] + pressed.getHeight() / 2f;
        touch(android.view.MotionEvent.ACTION_DOWN, pressedX, pressedY);
        // The looper is advanced 100 ms past the long-press timeout, so the view's long-press
        // callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        out.accept("long press on " + name);
        pump();
    }

    /** The pressed finger moves by dx, dy and lifts. */
    public void drag(float dx, float dy) {
        if (pressed == null) {
            out.accept("nothing pressed: longpress a view first");
            return;
        }
        // Ten equal moves, then a lift at the full offset. For example, dx 50 moves through 5, 10,
        // ... up to 50.
        for (int step = 1; step <= 10; step++) {
            touch(android.view.MotionEvent.ACTION_MOVE, pressedX + dx * step / 10, pressedY + dy * step / 10);
        }
        touch(android.view.MotionEvent.ACTION_UP, pressedX + dx, pressedY + dy);
        pressed = null;
        // The position is read from the first overlay window, which must be a TrackWidgetLayout
        // for this cast to succeed.
        android.view.WindowManager.LayoutParams params = ((pl.brarevo.mobile.trackwidget.TrackWidgetLayout) windows().get(0)).layoutParams;
        out.accept("dragged by " + dx + ", " + dy + ": window at " + params.x + ", " + params.y);
        pump();
    }

    private void touch(int action, float x, float y) {
        long time = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time, action, x, y, 0);
        // Dispatched straight to the pressed view rather than through its window, and the event is
        // recycled afterwards.
        pressed.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Renders the app's first window (the overlay) to a PNG file. */
    public void screen(String file) throws java.io.IOException {
        if (windows().isEmpty()) {
            out.accept("no window to render");
            return;
        }
        android.view.View window = windows().get(0);
        // At least 1x1, so a window that has not been laid out still renders. The light grey fill
        // shows through any transparent areas.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(
                Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.LTGRAY);
        window.draw(new android.graphics.Canvas(bitmap));
        try (java.io.FileOutputStream stream = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.accept("window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " rendered to " + file);
    }

    /** Sends a system broadcast to the app's receivers (manifest and registered). */
    public void broadcast(Intent intent) {
        out.accept("broadcast " + describe(intent));
        app.sendBroadcast(intent);
        pump();
    }

    /** Runs the service calls the app made and prints the activities it started, until none is left. */
    public void pump() {
        // Idles first so posted work can queue service calls. After each call the looper is idled
        // again, so what the call posted runs before the next one.
        shadowOf(Looper.getMainLooper()).idle();
        while (!serviceCalls.isEmpty()) {
            ServiceCall call = serviceCalls.remove(0);
            switch (call.kind) {
                case ServiceCall.START: {
                    ServiceController<? extends Service> controller = service(call.intent);
                    out.accept("service start: " + describe(call.intent));
                    // startId counts across every service this host runs.
                    controller.get().onStartCommand(call.intent, 0, ++startId);
                    break;
                }
                case ServiceCall.STOP: {
                    ComponentName name = call.intent.getComponent();
                    // A stop is ignored for a service the host does not hold, and while any
                    // connection is still bound to it.
                    if (services.containsKey(name) && !connections.containsValue(name)) {
                        destroy(name);
                    }
                    break;
                }
                case ServiceCall.BIND: {
                    ComponentName name = call.intent.getComponent();
                    Service service = service(call.intent).get();
                    // onBind runs once per service and later binds reuse the cached binder. A null
                    // binder records the connection but never calls onServiceConnected.
                    IBinder binder = binders.get(name);
                    if (binder == null) {
                        binder = service.onBind(call.intent);
                        binders.put(name, binder);
                    }
                    connections.put(call.connection, name);
                    out.accept("service bound: " + name.getShortClassName());
                    if (binder != null) {
                        call.connection.onServiceConnected(name, binder);
                    }
                    break;
                }
                // Unbinding only forgets the connection; the service stays until it is stopped or
                // stops itself.
                default: {
                    connections.remove(call.connection);
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Iterates over a copy of the keys, because destroy removes entries.
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf() && !connections.containsValue(name)) {
                destroy(name);
            }
        }
        discover();
        printNotifications();
        Intent started;
        // Drains the shadow's started activities into startedActivities, keeping their order.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            startedActivities.add(started);
            out.accept("activity started: " + describe(started));
        }
        // Toasts are tracked by identity, so each one is printed once; what each new toast prints
        // is the text of the latest toast.
        for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
            if (shownToasts.add(toast)) {
                out.accept("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** Every activity the app started, in order. */
    public final List<Intent> startedActivities = new ArrayList<>();
    private final Set<android.widget.Toast> shownToasts = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Creates the service on first use, loading its class from the component's name. The context
     * is swapped before create(), so layouts inflated in onCreate already use the service as their
     * context.
     */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
                controller = Robolectric.buildService(type, intent);
                giveOwnContext(controller.get());
                controller.create();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            out.accept("service created: " + name.getShortClassName());
            updateRunningServices();
        }
        return controller;
    }

    /**
     * As Android does, views a service inflates have the service as their context, so they find
     * their onClick methods on it. Robolectric gives services the application's context.
     */
    private void giveOwnContext(Service service) throws ReflectiveOperationException {
        // Only the layout inflater differs, cloned for the service; every other lookup goes to the
        // original base context.
        android.content.Context appContext = service.getBaseContext();
        android.content.Context base = new android.content.ContextWrapper(appContext) {
            @Override
            public Object getSystemService(String name) {
                return LAYOUT_INFLATER_SERVICE.equals(name)
                        ? android.view.LayoutInflater.from(appContext).cloneInContext(service)
                        : super.getSystemService(name);
            }
        };
        // Replaces ContextWrapper's private mBase field by reflection.
        Field field = android.content.ContextWrapper.class.getDeclaredField("mBase");
        field.setAccessible(true);
        field.set(service, base);
    }

    private void destroy(ComponentName name) {
        // Throws if the name is not hosted, so every caller checks or iterates the map first.
        services.remove(name).destroy();
        binders.remove(name);
        out.accept("service destroyed: " + name.getShortClassName());
        updateRunningServices();
    }

    /** What ActivityManager.getRunningServices tells the app. */
    private void updateRunningServices() {
        // Rebuilt on every create and destroy, so the list always matches the hosted services;
        // only the component name is filled in.
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName name : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = name;
            running.add(info);
        }
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(running);
    }

    public <T extends Service> T runningService(Class<T> type) {
        // Null when this host is not running that service.
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, type));
        return controller == null ? null : type.cast(controller.get());
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        // Uses the action if there is one, otherwise the component's short class name, otherwise
        // "?", then appends the categories and data when present.
        text.append(intent.getAction() != null ? intent.getAction()
                : intent.getComponent() != null ? intent.getComponent().getShortClassName() : "?");
        if (intent.getCategories() != null) {
            text.append(' ').append(intent.getCategories());
        }
        if (intent.getData() != null) {
            text.append(' ').append(intent.getData());
        }
        return text.toString();
    }

    static String describe(PluginResult result) {
        // The status name comes from its ordinal, followed by the message, with " (kept)" when the
        // callback stays open; for example: OK "100" (kept).
        return PluginResult.Status.values()[result.getStatus()].name() + " " + result.getMessage()
                + (result.getKeepCallback() ? " (kept)" : "");
    }
}
