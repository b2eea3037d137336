/*
 * Starts and stops TrackWidgetService from Cordova. "start" takes [dbName, trackId, button array,
 * strings object] and keeps them in pendingArgs. tryStart then requests the location permissions,
 * then the overlay permission through the settings screen. tryStart runs again from
 * onRequestPermissionResult and onActivityResult until both are held. It then parses the buttons,
 * starts the service with them as extras and opens the home screen so the overlay shows over other
 * apps. execute clears pendingArgs on every call, so a "stop" during the permission flow drops the
 * pending start and only resets awaitingPermission.
 */
package pl.brarevo.mobile.trackwidget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class TrackWidgetPlugin extends CordovaPlugin {

    /**
     * Set only once the service start and the switch to the home screen both succeed;
     * stopTrackWidget stops the service only while it is set.
     */
    private boolean serviceRunning = false;
    private Activity activity;
    /**
     * Start arguments waiting for permissions; null means no start is pending, and then tryStart
     * does nothing.
     */
    private JSONArray pendingArgs = null;
    private TrackWidgetStrings strings;
    /**
     * True while a permission request or the overlay settings screen is outstanding; it decides
     * how "stop" is handled.
     */
    private boolean awaitingPermission = false;

    /**
     * If any of these is missing, all of them are requested together.
     */
    private String[] requiredPermissions = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Entries without trackEventType are dropped, so a list of only such entries comes back empty.
     */
    private static ArrayList<ActionButton> parseButtons(JSONArray args) throws JSONException {
        int length = args.length();
        ArrayList<ActionButton> buttons = new ArrayList<ActionButton>(length);
        for (int i = 0; i < length; i++) {
            ActionButton button = new ActionButton(args.getJSONObject(i));
            if (button.hasTrackEvent()) buttons.add(button);
        }
        return buttons;
    }

    private void showToast(CharSequence msg) {
        Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when the overlay settings screen was launched or the widget started.
     */
    private boolean tryStart() throws JSONException {
        if (pendingArgs != null) {
            boolean granted = true;
            for (String permission : requiredPermissions)
                if (!PermissionHelper.hasPermission(this, permission)) {
                    granted = false;
                    break;
                }
            if (!granted) {
                awaitingPermission = true;
                // Request code 0; the result comes back in onRequestPermissionResult, which calls
                // tryStart again.
                PermissionHelper.requestPermissions(this, 0, requiredPermissions);
            } else if (!hasOverlayPermission()) {
                awaitingPermission = true;
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                // Request code 20001 is matched in onActivityResult, which this plugin must get.
                cordova.setActivityResultCallback(this);
                activity.startActivityForResult(overlayIntent, 20001);
                return true;
            } else {
                // Both permissions are held now, so a stop stops the widget again.
                awaitingPermission = false;
                final String dbName = pendingArgs.getString(0);
                final int trackId = pendingArgs.getInt(1);
                ArrayList<ActionButton> buttons = null;
                try {
                    // A missing or malformed button array is caught and leads to the same toast as
                    // an empty one.
                    buttons = parseButtons(pendingArgs.getJSONArray(2));
                } catch (JSONException ignored) {
                }
                if (buttons == null || buttons.isEmpty()) {
                    showToast(strings.noActionsMessage);
                    return false;
                }
                // Cleared before starting so a later permission callback cannot start the widget a
                // second time.
                pendingArgs = null;
                return startTrackWidget(dbName, trackId, buttons);
            }
        }
        return false;
    }

    private boolean startTrackWidget(String dbName, int trackId, ArrayList<ActionButton> buttons) {
        // A second start replaces the running service so it is created afresh with the new extras.
        if (serviceRunning) stopTrackWidget();
        Intent intent = new Intent(activity, TrackWidgetService.class);
        intent.putExtra("dbName", dbName)
                .putExtra("trackId", trackId)
                .putExtra("dictionary", strings)
                .putExtra("buttons", buttons);
        activity.startService(intent);

        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // If opening the home screen fails, false is returned and serviceRunning stays false
            // even though the service was started.
            activity.startActivity(startMain);
        } catch (Exception e) {
            return false;
        }

        serviceRunning = true;
        return true;
    }

    private boolean hasOverlayPermission() {
        // Before Android M the overlay permission is granted at install time, and canDrawOverlays
        // exists only from M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    private boolean stopTrackWidget() {
        if (serviceRunning) {
            Intent intent = new Intent(activity, TrackWidgetService.class);
            activity.stopService(intent);
            serviceRunning = false;
        }
        // Returns true even when nothing was running.
        return true;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any call drops an earlier pending start, so a repeated "start" replaces it.
        pendingArgs = null;
        if (action.equals("start")) {
            // The strings are read before tryStart so the toasts in the permission callbacks have
            // text.
            strings = new TrackWidgetStrings(args.getJSONObject(3));
            pendingArgs = args;
            return tryStart();
        }
        if (action.equals("stop")) {
            if (awaitingPermission) {
                awaitingPermission = false;
            } else return stopTrackWidget();
        }
        // Reached for unknown actions and for a "stop" that only cancelled the permission wait.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordova.setActivityResultCallback(this);
        activity = cordova.getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the overlay-settings request is handled; tryStart re-checks the location
        // permissions before starting.
        if (20001 == requestCode) {
            if (hasOverlayPermission()) {
                try {
                    tryStart();
                    return;
                } catch (JSONException ignored) {
                }
            }
            // Reached when the overlay permission is still missing or tryStart threw while reading
            // the arguments.
            showToast(strings.permissionDeniedMessage);
            pendingArgs = null;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any denied result ends the flow with a toast; otherwise tryStart re-checks everything
        // itself.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                showToast(strings.permissionDeniedMessage);
                return;
            }
        }
        tryStart();
    }

}
