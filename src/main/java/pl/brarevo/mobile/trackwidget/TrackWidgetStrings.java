/*
 * Serializable set of user-visible texts for the plugin and the service, passed to the service as
 * an Intent extra. Each field is read from its own JSON key and keeps its English default when
 * that key is missing.
 */
package pl.brarevo.mobile.trackwidget;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackWidgetStrings implements Serializable {
    public String undoLabel = "undo";
    public String undoSuccessMessage = "undo success";
    public String addSuccessMessage = "add success";
    public String noActionsMessage = "no actions defined";
    public String permissionDeniedMessage = "permission denied";
    public String gpsPendingMessage = "GPS pending";
    public String enableGpsMessage = "enable GPS";

    /**
     * Each key has its own try, so one missing key does not skip the rest; keys differ from field
     * names, as undo_label for undoLabel.
     */
    public TrackWidgetStrings(JSONObject json) {
        try {
            undoLabel = json.getString("undo_label");
        } catch (JSONException ignored) {
        }
        try {
            undoSuccessMessage = json.getString("undo_success");
        } catch (JSONException ignored) {
        }
        try {
            addSuccessMessage = json.getString("add_success");
        } catch (JSONException ignored) {
        }
        try {
            noActionsMessage = json.getString("no_actions_defined");
        } catch (JSONException ignored) {
        }
        try {
            permissionDeniedMessage = json.getString("permission_denied");
        } catch (JSONException ignored) {
        }
        try {
            gpsPendingMessage = json.getString("gps_pending");
        } catch (JSONException ignored) {
        }
        try {
            enableGpsMessage = json.getString("enable_gps");
        } catch (JSONException ignored) {
        }
    }
}
