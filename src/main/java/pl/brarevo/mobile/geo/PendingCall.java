/*
 * Immutable pair of an action name and the Cordova CallbackContext that goes with it.
 */
package pl.brarevo.mobile.geo;

import org.apache.cordova.CallbackContext;

public final class PendingCall {

    public final String action;
    public final CallbackContext callbackContext;

    PendingCall(final String action, final CallbackContext callbackContext) {

        this.action = action;
        this.callbackContext = callbackContext;
    }
}
