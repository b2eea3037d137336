/*
 * Bridges JavaScript calls to GeoTrackerService: execute dispatches each action, stores
 * configuration through ConfigStore and copies log-upload settings into AppLogSender. Starting
 * needs both location permissions; when any is missing the call is parked in pendingCallback and
 * pendingAction and resumed from onRequestPermissionResult. Once bound, the binder fills the
 * service field, queued setAction calls are drained, and the plugin joins the service's listeners
 * so onElapsed and onMessage can answer stored JavaScript callbacks. initialize must run before
 * execute because it creates configStore and logSender.
 */
package pl.brarevo.mobile.geo;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.mobile.geo.storage.ConfigStore;
import pl.brarevo.mobile.geo.support.AppLogSender;
import pl.brarevo.mobile.geo.support.AppLogger;
import pl.brarevo.mobile.geo.support.LogArchiver;
import pl.brarevo.mobile.geo.support.LogUploadTask;

/**
 * Implements Callback so the service can reach it through service.listeners after
 * onServiceConnected adds it there.
 */
public class GeoTrackerPlugin extends CordovaPlugin implements Callback {
    private Activity activity;

    /**
     * Call waiting on the permission dialog; onRequestPermissionResult answers it and sets it back
     * to null on every path.
     */
    private CallbackContext pendingCallback = null;
    /**
     * Long-lived callback that onMessage writes to with keepCallback set, so one JavaScript
     * listener gets every message.
     */
    private CallbackContext notificationCallback = null;
    /**
     * Service action to resume once permissions are granted, paired with pendingCallback.
     */
    private String pendingAction = null;

    /**
     * Both must be held before startService launches the service; one missing triggers a request
     * for both.
     */
    private final String[] permissions = new String[]
            {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };

    private ConfigStore configStore;
    private AppLogSender logSender;


    /**
     * Set true as soon as bindService is called, before the connection arrives, so bound with a
     * null service means a connection is still pending.
     */
    private boolean bound = false;
    private GeoTrackerService service = null;

    /**
     * setAction calls that arrive while bound but not yet connected; onServiceConnected runs them
     * in arrival order.
     */
    private ArrayList<PendingCall> pendingActions = new ArrayList<PendingCall>();
    /**
     * Callbacks for notification results, keyed by their message text; onElapsed answers and
     * removes one, so each fires once.
     */
    private HashMap<String, CallbackContext> callbacksById = new HashMap<String, CallbackContext>();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            service = ((GeoTrackerService.LocalBinder) binder).service;
            // Drains the queue before joining the listeners, running each queued action in the
            // order it was added via remove(0).
            while (pendingActions.size() > 0) {
                PendingCall pending = pendingActions.remove(0);
                ActionResult result = service.performAction(pending.action);
                sendResult(result, pending.callbackContext);
            }
            service.listeners.add(GeoTrackerPlugin.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bound stays true here, so later setAction calls keep queueing until the connection
            // returns.
            service = null;
        }
    };

    @Override
    public final void onElapsed(long id) {
        // The id is matched as text, so a notification whose message was "42" is answered by
        // onElapsed(42) with OkResult("42").
        String name = Long.toString(id);
        if (callbacksById.containsKey(name)) {
            CallbackContext context = callbacksById.get(name);
            callbacksById.remove(name);

            sendResult(new OkResult(name), context);
        }
    }

    /**
     * Sends NO_RESULT without keepCallback to close the JavaScript listener before dropping it, so
     * it is not left open.
     */
    private void clearNotificationListener() {
        if (notificationCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(false);
            notificationCallback.sendPluginResult(result);
            notificationCallback = null;
        }
    }

    @Override
    public final void onMessage(String messageData) {
        // Messages arriving with no listener set are dropped.
        if (notificationCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, messageData);
            result.setKeepCallback(true);

            notificationCallback.sendPluginResult(result);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            RequestData data = null;

            try {
                // On a parse error the stored config is removed and data stays null, so
                // startService answers with the "no config" error and applyConfig does nothing.
                data = configStore.load();
            } catch (JSONException e) {
                AppLogger.error("EXCEPTION while loading config");
                AppLogger.error(e.getMessage());

                // clear if error
                SharedPreferences.Editor editor = configStore.prefs.edit();
                editor.remove("pl.brarevo.mobile.geo.CONFIG_KEY_V2");
                editor.commit();

                AppLogger.info("CONFIG CLEANED");
            }

            this.startService(callbackContext, "pl.brarevo.mobile.geo.action.restore_app", data);
            this.applyConfig(data);

            return true;
        }

        if (action.equals("setNotificationActionListener")) {
            // Closes any earlier listener first; the new callback gets no reply until a message
            // arrives.
            clearNotificationListener();

            notificationCallback = callbackContext;

            return true;
        }

        if (action.equals("removeNotificationActionListener")) {
            clearNotificationListener();

            return true;
        }

        if (action.equals("sendAppLogs")) {
            if (logSender != null) {
                // Set before any error path, since onError and the upload task report through
                // it.
                logSender.callback = callbackContext;
                if (!logSender.networkChecker.isConnectionAllowed()) {
                    logSender.onError("connection not allowed");
                } else {
                    File logs = logSender.archiver.createZip();
                    if (logs == null) {
                        logSender.onError("logs zip error");
                    } else {
                        try {
                            new LogUploadTask(logSender.logsUrl, logSender.authToken, logSender.headers, logSender.appVersion, logSender)
                                    .execute(new File[]{logs});
                        } catch (Exception e) {
                            logSender.onError("AppLogSenderConnectionTask exception: " + e.getMessage());
                        }
                    }
                }
            }

            return true;
        }

        if (action.equals("clearArchivalLogs")) {
            // Answers either "service not started", "no logs repository", a failure to delete, or
            // OkResult when deleteArchivedLogs returns true.
            if (service == null) {
                sendResult(new ErrorResult("service not started"), callbackContext);
            } else {
                ActionResult result;
                if (service.database == null) {
                    result = new ErrorResult("no logs repository");
                } else if (service.database.deleteArchivedLogs()) {
                    result = new OkResult();
                } else {
                    result = new ErrorResult("removing archival logs error");
                }
                sendResult(result, callbackContext);
            }

            return true;
        }

        if (action.equals("setConnectionPermissions")) {
            RequestData data = null;

            try {
                data = configStore.load();
                // Expects three booleans in args 0 to 2, which replace only the stored connection
                // policy before saving.
                data.extras = new ConnectionPolicy(args.getBoolean(0), args.getBoolean(1), args.getBoolean(2));
                configStore.save(data);
            } catch (JSONException e) {
                AppLogger.error("EXCEPTION while updating connection permission");
                AppLogger.error(e.getMessage());
            }

            this.startService(callbackContext, "pl.brarevo.mobile.geo.action.set_connection_permissions", data);
            this.applyConfig(data);

            return true;
        }

        if (action.equals("setConfig")) {
            // Expects fourteen args: indices 3 and 13 are JSON text parsed here and 10 to 12 are
            // the policy flags; a missing or mistyped value throws JSONException out of execute
            // before anything is saved.
            ConnectionPolicy policy = new ConnectionPolicy(args.getBoolean(10), args.getBoolean(11), args.getBoolean(12));

            RequestData data = new RequestData(
                    args.getString(0),
                    args.getString(1),
                    args.getString(2),
                    new JSONArray(args.getString(3)),
                    args.getString(4),

                    args.getInt(5),
                    args.getString(6),
                    args.getString(7),

                    args.getInt(8),
                    args.getInt(9),

                    policy,
                    new JSONObject(args.getString(13))
            );

            // A failed save is only logged; the service is still started with the in-memory
            // config.
            try {
                configStore.save(data);
            } catch (JSONException e) {
                AppLogger.error("EXCEPTION while saving config");
                AppLogger.error(e.getMessage());
            }

            this.startService(callbackContext, "pl.brarevo.mobile.geo.action.set_config", data);
            this.applyConfig(data);

            return true;
        }

        if (action.equals("setAction")) {
            // With no connected service, the action is queued if a bind is pending, otherwise
            // answered with an error at once.
            if (service == null) {
                if (bound) {
                    AppLogger.info("Adding action to queue " + args.getString(0));
                    pendingActions.add(new PendingCall(args.getString(0), callbackContext));
                } else {
                    AppLogger.error("SERVICE NOT BOUND");

                    sendResult(new ErrorResult("service not started"), callbackContext);
                }
            } else {
                sendResult(service.performAction(args.getString(0)), callbackContext);
            }

            return true;
        }

        if (action.equals("requestLocationPermission")) {
            // Uses request code 0, so its result also goes through the start path in
            // onRequestPermissionResult: a grant starts the service from the stored config and
            // answers this call.
            PermissionHelper.requestPermissions(this, 0, permissions);
            pendingCallback = callbackContext;
            pendingAction = "pl.brarevo.mobile.geo.action.set_config";

            return true;
        }
        // Unknown actions return false, which Cordova reports as an invalid action.
        return false;
    }

    /**
     * Copies the log upload URL, token, headers and connection policy into logSender; null data
     * leaves the previous settings in place.
     */
    private void applyConfig(RequestData data) {
        if (logSender != null && data != null) {
            logSender.logsUrl = data.logsUrl;
            logSender.authToken = data.authToken;

            logSender.headers = data.headers;
            logSender.networkChecker.applyPolicy(data.extras);
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        activity = cordova.getActivity();
        configStore = new ConfigStore(activity);


        // Looks for GeoTrackerService by class name among running services and binds only if
        // found, so setAction can reach a service started earlier.
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean running = false;

        // Integer.MAX_VALUE puts no limit on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GeoTrackerService.class.getName().equals(service.service.getClassName())) {
                running = true;
                break;
            }
        }

        if (running) {
            this.bindService();
        }
        LogArchiver archiver = new LogArchiver(activity);

        logSender = new AppLogSender(activity, archiver);
        // Static field, so the same archiver is shared with every AppLogger call.
        AppLogger.archiver = archiver;

        AppLogger.info("------------------------- GEO TRACKER PLUGIN -------------------------");
        AppLogger.info("------------------------- Version: 1.5.6 (105068)");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinding detaches the plugin, which also leaves the service's listeners; a service
        // started with startService keeps running.
        if (bound) {
            if (service != null) {
                service.listeners.remove(this);
            }
            activity.unbindService(connection);
            bound = false;
        }

    }

    /**
     * Guarded by bound so repeated starts never bind twice; BIND_AUTO_CREATE creates the service
     * if needed.
     */
    private void bindService() {
        if (!bound) {
            Intent intent = new Intent(activity, GeoTrackerService.class);
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Four outcomes: null config answers an error; no service and missing permission parks the
     * call and returns without answering; no service with permission starts and binds, answering
     * "service started"; a connected service gets the config through handleCommand with
     * set_config, whatever action was passed.
     */
    private void startService(CallbackContext callbackContext, String action, RequestData data) {
        if (data == null) {
            sendResult(new ErrorResult("can not start service - no config"), callbackContext);
        } else {
            if (service == null) {

                boolean hasPermissions = true;

                for (String permissionName : permissions) {
                    if (!PermissionHelper.hasPermission(this, permissionName)) {
                        hasPermissions = false;
                        break;
                    }
                }

                if (!hasPermissions) {
                    // Request code 0 is the one onRequestPermissionResult handles.
                    PermissionHelper.requestPermissions(this, 0, permissions);
                    pendingCallback = callbackContext;
                    pendingAction = action;
                    return;
                }

                // The config rides as the "config" extra and the action selects what the service
                // does on start.
                final Intent geoTracker = new Intent(activity, GeoTrackerService.class);

                geoTracker.setAction(action);
                geoTracker.putExtra("config", data);

                activity.startService(geoTracker);
                bindService();

                sendResult(new OkResult("service started"), callbackContext);
            } else {
                service.handleCommand("pl.brarevo.mobile.geo.action.set_config", data);
                sendResult(new OkResult("service config updated"), callbackContext);
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any single denial fails the parked call and clears it; otherwise the config is reloaded
        // from the store rather than reused from the original call.
        if (requestCode == 0) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    sendResult(new ErrorResult("geo_tracker.error.permission_denied"), pendingCallback);
                    pendingCallback = null;
                    pendingAction = null;
                    return;
                }
            }
            // A parse error here propagates as JSONException, leaving pendingCallback and
            // pendingAction set.
            RequestData data = configStore.load();
            // If permission is still missing, startService asks again and parks the call once
            // more.
            this.startService(pendingCallback, pendingAction, data);

            pendingCallback = null;
            pendingAction = null;
        }
    }

    /**
     * A null result becomes an ERROR "no result"; a null callback only logs; ERROR results become
     * plugin errors carrying the message.
     */
    private void sendResult(ActionResult result, CallbackContext callbackContext) {
        if (result == null) {
            result = new ActionResult(ActionResult.ActionStatus.ERROR, "no result");
        }

        if (callbackContext == null) {
            AppLogger.error("Can not send result: " + result.message);
        } else {
            if (result.status == ActionResult.ActionStatus.ERROR) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, result.message));
            } else {
                // Any status other than OK or ERROR counts as a notification, kept open and stored
                // by message for onElapsed.
                boolean isNotification = result.status != ActionResult.ActionStatus.OK;

                JSONObject object = new JSONObject();

                // put only throws for a null key or a non-finite number, neither possible with
                // these literal keys.
                try {
                    object.put("isNotify", isNotification);
                    object.put("message", result.message);
                } catch (JSONException e) {
                }

                // For status OK and message "service started" this sends
                // {"isNotify":false,"message":"service started"}.
                PluginResult sendResult = new PluginResult(PluginResult.Status.OK, object.toString());

                if (isNotification) {
                    callbacksById.put(result.message, callbackContext);
                    sendResult.setKeepCallback(true);
                }

                callbackContext.sendPluginResult(sendResult);
            }
        }
    }
}
