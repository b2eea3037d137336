/*
 * Builds a nested JSON report in which each entry is an object holding the raw input under
 * "originalValue" and a display form under "value". putValue walks a dotted path such as
 * "card.holder", creating any missing objects on the way, so entries can be added in any order and
 * share parents. The other put methods convert their input first (minutes to a signed "h:mm"
 * duration or whole hours, a date string to epoch milliseconds) and then delegate to putValue.
 * JSON errors and unparsable dates are swallowed and leave the report unchanged.
 */
package com.eldatec.smartcardreader.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportBuilder {
    public final JSONObject root = new JSONObject();

    /**
     * Left-pads with zeros to at least two characters, so "5" becomes "05"; longer strings are
     * returned unchanged.
     */
    private static String padTwoDigits(String str) {
        while (str.length() < 2) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Descends one segment at a time; a key that is absent, or holds something other than a JSON
     * object, is replaced by a new empty object.
     */
    private static JSONObject ensureObjectPath(JSONObject parent, String[] segments) throws JSONException {
        JSONObject current = parent;
        String[] rest = segments;
        while (rest.length != 0) {
            String key = rest[0];
            try {
                current = current.getJSONObject(key);
            } catch (JSONException ignore) {
                JSONObject created = new JSONObject();
                current.put(key, created);
                current = created;
            }
            rest = Arrays.copyOfRange(rest, 1, rest.length);
        }
        return current;
    }

    /**
     * Splits signed minutes into hours and minutes, with the sign applied once in front: "-135"
     * gives 2 hours and 15 minutes, so "-2:15h", and "5" gives "0:05h". Non-numeric input throws
     * NumberFormatException to the caller.
     */
    public final void putDuration(String field, String minutesValue) {
        int total = Integer.parseInt(minutesValue);
        boolean isNegative = total < 0;
        int positive = Math.abs(total);
        int hours = positive / 60;
        int minutes = positive - (hours * 60);

        String sign = isNegative ? "-" : "";
        String formatted = sign + Integer.toString(hours) + ":" + padTwoDigits(Integer.toString(minutes)) + "h";
        putValue(field, minutesValue, formatted);
    }

    public final void putValue(String path, String originalValue, String value) {
        try {
            // An empty path writes the two fields straight into the root object.
            JSONObject target = path.isEmpty() ? root : ensureObjectPath(root, path.split("\\."));
            target.put("originalValue", originalValue);
            target.put("value", value);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Integer division truncates toward zero, so "150" gives "2h" and "-90" gives "-1h".
     */
    public final void putHours(String path, String minutesValue) {
        int total = Integer.parseInt(minutesValue);
        int hours = total / 60;
        putValue(path, minutesValue, Integer.toString(hours) + "h");
    }

    public final void putDateTime(String path, String rawDate) {
        try {
            // Parsed in the default time zone, so the stored milliseconds depend on the device's
            // zone setting.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsed = fmt.parse(rawDate);
            long millis = parsed.getTime();
            putValue(path, rawDate, Long.toString(millis));
        } catch (ParseException ignore) {
        }
    }
}
