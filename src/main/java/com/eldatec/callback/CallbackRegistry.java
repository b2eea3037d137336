/*
 * Keeps one open Cordova callback per event name in a static map shared by the process, so native
 * code can push results to the JavaScript listener registered under that name. sendResult keeps
 * the callback open for more results, while finish closes it and removes it; results for an
 * unregistered name are dropped silently.
 */
package com.eldatec.callback;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

final public class CallbackRegistry {

    static private CallbackRegistry instance = null;
    static private HashMap<String, CallbackContext> callbacks = new HashMap<String, CallbackContext>();

    static public void finish(String callback) {
        CallbackContext cb = callbacks.get(callback);
        if (cb != null) {
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(false);
            cb.sendPluginResult(r);
            callbacks.remove(callback);
        }
    }

    static public void sendResult(String callback, String result) {
        CallbackContext cb = callbacks.get(callback);
        if (cb != null) {
            PluginResult r = new PluginResult(PluginResult.Status.OK, result);
            r.setKeepCallback(true);
            cb.sendPluginResult(r);
        }
    }

    /**
     * Registering the same name again first closes the older callback, so at most one listener per
     * name stays open.
     */
    static public void register(String callback, CallbackContext cb) {
        CallbackContext old = callbacks.get(callback);
        if (old != null) {
            finish(callback);
        }
        callbacks.put(callback, cb);
    }

    public static void sendEmpty(String callback) {
        sendResult(callback, "");
    }
}
