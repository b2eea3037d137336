/*
 * Persists the tracker configuration as one JSON string in private SharedPreferences and rebuilds
 * a RequestData from it. save flattens the RequestData fields and the three ConnectionPolicy flags
 * into a JSON object and commits it under configKey. load reads that string back and passes the
 * parsed values to the RequestData and ConnectionPolicy constructors, reading headers and
 * translations as text and parsing them again into JSON. Both methods log through AppLogger once
 * they finish.
 */
package pl.brarevo.mobile.geo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.brarevo.mobile.geo.ConnectionPolicy;
import pl.brarevo.mobile.geo.RequestData;
import pl.brarevo.mobile.geo.support.AppLogger;

public final class ConfigStore {
    /**
     * Opened once in the constructor; load and save both read and write through this handle.
     */
    public SharedPreferences prefs = null;
    private final String storageKey = "pl.brarevo.mobile.geo.STORAGE_KEY_V2";
    private final String configKey = "pl.brarevo.mobile.geo.CONFIG_KEY_V2";

    public ConfigStore(Context context) {
        // storageKey names the preferences file, while configKey names the single entry inside it,
        // so the two keys play different roles.
        this.prefs = context.getSharedPreferences(this.storageKey, Context.MODE_PRIVATE);
    }

    // Falls back to 'mobileBusApiUrl' when 'geoTrackerApiUrl' is missing
    private static String readGeoApiUrl(JSONObject configJson) throws JSONException {
        try {
            return configJson.getString("geoTrackerApiUrl");
        } catch (JSONException ignored) {
            // If neither key exists, this second getString throws, and the JSONException reaches
            // the caller of load.
            return configJson.getString("mobileBusApiUrl");
        }
    }

    // Empty object when 'translations' is missing or not valid JSON
    private static JSONObject readTranslations(JSONObject configJson) {
        try {
            return new JSONObject(configJson.getString("translations"));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns null when nothing has been saved, because the default passed to getString is the
     * empty string; a saved string that lacks a required key or holds the wrong type makes a JSON
     * getter throw.
     */
    public final RequestData load() throws JSONException {
        String jsonString = this.prefs.getString(this.configKey, "");

        if (jsonString.isEmpty()) {
            return null;
        }

        JSONObject configJson = new JSONObject(jsonString);

        ConnectionPolicy extras = new ConnectionPolicy(
            configJson.getBoolean("isWifiAllowed"),
            configJson.getBoolean("isMobileDataAllowed"),
            configJson.getBoolean("isRoamingAllowed")
        );

        // Argument order must match the RequestData constructor; save writes the same fields under
        // the same names, except that the geo URL is always saved under geoTrackerApiUrl.
        RequestData requestData = new RequestData(
            readGeoApiUrl(configJson),
            configJson.getString("appLogsApiUrl"),
            configJson.getString("authToken"),
            new JSONArray(configJson.getString("headers")),
            configJson.getString("dbName"),
            configJson.getInt("driverId"),
            configJson.getString("registrationNumber"),
            configJson.getString("timezone"),
            configJson.getInt("pauseInterval"),
            configJson.getInt("sendingInterval"),
            extras,
            readTranslations(configJson)
        );

        AppLogger.info("CONFIG LOADED");
        return requestData;
    }

    public final void save(RequestData trackerConfig) throws JSONException {
        JSONObject configJson = new JSONObject();
        configJson.put("geoTrackerApiUrl", trackerConfig.url);
        configJson.put("appLogsApiUrl", trackerConfig.logsUrl);
        configJson.put("authToken", trackerConfig.authToken);
        configJson.put("headers", trackerConfig.headers);
        configJson.put("dbName", trackerConfig.dbName);
        configJson.put("driverId", trackerConfig.driverId);
        configJson.put("registrationNumber", trackerConfig.registrationNumber);
        configJson.put("timezone", trackerConfig.timezone);
        configJson.put("pauseInterval", trackerConfig.pauseInterval);
        configJson.put("sendingInterval", trackerConfig.sendingInterval);

        if (trackerConfig.extras != null) {
            configJson.put("isWifiAllowed", trackerConfig.extras.preferWifi);
            configJson.put("isMobileDataAllowed", trackerConfig.extras.allowMobile);
            configJson.put("isRoamingAllowed", trackerConfig.extras.allowRoaming);
        }

        configJson.put("translations", trackerConfig.translations);

        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(this.configKey, configJson.toString());
        // commit writes synchronously, so the new config is stored before the log line below.
        editor.commit();
        AppLogger.info("CONFIG STORED");
    }
}
