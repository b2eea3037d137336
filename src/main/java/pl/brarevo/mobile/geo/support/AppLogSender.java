/*
 * Receives the outcome of a LogUploadTask and reports it to a pending Cordova callback, deleting
 * the log zip in both cases. Upload settings and the app version are held in public fields;
 * appVersion comes from the package info and stays "0" if that lookup throws.
 */
package pl.brarevo.mobile.geo.support;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import pl.brarevo.mobile.geo.NetworkChecker;

public final class AppLogSender implements LogUploadTask.UploadListener {
    public final LogArchiver archiver;
    public final NetworkChecker networkChecker;
    public CallbackContext callback = null;
    public String logsUrl = "";
    public String authToken = "";
    public JSONArray headers = new JSONArray();
    public String appVersion = "0";

    public AppLogSender(Context context, LogArchiver logArchiver) {
        this.archiver = logArchiver;
        this.networkChecker = new NetworkChecker(context);

        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        }
    }

    // Removes the zip and sends the result to the pending callback, if any, only once.
    private void sendResult(PluginResult result) {
        // The zip is removed even when no callback is waiting.
        this.archiver.deleteZip();
        if (null != this.callback) {
            this.callback.sendPluginResult(result);
            // Clearing the callback turns any later result into nothing more than another zip
            // deletion, so each callback gets one result.
            this.callback = null;
        }
    }

    @Override
    public final void onSuccess() {
        this.sendResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public final void onError(String message) {
        AppLogger.error("AppLog sender ERROR");
        AppLogger.error(message);
        this.sendResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
