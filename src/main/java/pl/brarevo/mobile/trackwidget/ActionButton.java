/*
 * Holds one action-button definition read from JSON: a label with a fallback text, and a track
 * event type that stays null when absent; Serializable so a list can travel as an Intent extra.
 */
package pl.brarevo.mobile.trackwidget;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionButton implements Serializable {
    String label = "action button";
    String trackEventType;

    ActionButton(JSONObject config) {
        try {
            label = config.getString("label");
        } catch (JSONException ignored) {
        }
        try {
            trackEventType = config.getString("trackEventType");
        } catch (JSONException ignored) {
        }
    }

    /**
     * Buttons without a type are filtered out by both the plugin and the service.
     */
    public final boolean hasTrackEvent() {
        return trackEventType != null;
    }
}
