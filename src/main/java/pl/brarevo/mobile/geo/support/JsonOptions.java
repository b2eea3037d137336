/*
 * Looks up strings in a JSON object and returns the key itself when the lookup throws, such as for
 * a missing key.
 */
package pl.brarevo.mobile.geo.support;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonOptions {
    public JSONObject json = new JSONObject();

    public final String getOrFallback(String key) {
        try {
            return this.json.getString(key);
        } catch (JSONException ex) {
            return key;
        }
    }
}
