/*
 * Cordova plugin that checks whether the app is exempt from battery optimizations and, if not,
 * opens the system request dialog, answering JavaScript once the dialog returns. initialize stores
 * the Cordova activity that execute later uses for every system call, so it must run first. The
 * callback for a pending dialog is kept in a field and is answered and cleared by
 * onActivityResult.
 */
package pl.brarevo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class BatteryOptimizationPlugin extends CordovaPlugin {
    private CallbackContext callbackContext;

    /**
     * Tags the dialog launch so onActivityResult can tell this plugin's result apart from other
     * activity results.
     */
    private final int requestCode = 1986;

    private Activity activity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Action name is matched exactly as spelled, so the JavaScript side must send this same
        // string.
        if (action.equals("requestIgonoreOptimization")) {

            boolean isIgnoring;
            // isIgnoringBatteryOptimizations exists only from API 23, so older devices count as
            // already exempt and are answered at once.
            if(Build.VERSION.SDK_INT <= 22){
                isIgnoring = true;
            } else {
                    String packageName = activity.getPackageName();
                    PowerManager powerManager = activity.getSystemService(PowerManager.class);
                    isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName);
            }

            if(isIgnoring){
                callbackContext.success();
            }else{
                Intent batteryOptimizer = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batteryOptimizer.setData(Uri.parse("package:"+activity.getPackageName()));

                // Routes the next activity result to this plugin; the callback is stored so
                // onActivityResult can answer it later.
                cordova.setActivityResultCallback(this);
                this.callbackContext = callbackContext;
                activity.startActivityForResult(batteryOptimizer, requestCode);
            }

            return true;
        }

        // Opens the general battery optimization settings screen and returns true without sending
        // any result to the callback.
        if (action.equals("goToSettings")) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            activity.startActivity(intent);

            return true;
        }

        // Returning false makes Cordova report the action as invalid.
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Answers only if the request code matches and a call is still waiting, so a stray or
        // repeated result is ignored.
        if (this.requestCode == requestCode && callbackContext != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                callbackContext.error("accept required");
            } else {
                callbackContext.success();
            }
            // Cleared so a second result for the same code cannot answer an already finished call.
            callbackContext = null;
        }
    }
}
