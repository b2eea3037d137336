/*
 * Holds the log entries of one driver that are uploaded together, with helpers to find entries by
 * type, collect their row ids and build the JSON array that UploadTask posts. The positions list
 * is used directly, so addPositions and removePositions change the very list passed to the
 * constructor.
 */
package pl.brarevo.mobile.geo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PositionBatch {

    /**
     * Null for batches made with the no-argument constructor; UploadTask puts this value into the
     * endpoint URL.
     */
    public final Long driverId;
    public final ArrayList<LogEntry> positions;

    public PositionBatch() {

        this(new ArrayList<LogEntry>(), null);
    }

    public PositionBatch(Long driverId) {

        this(new ArrayList<LogEntry>(), driverId);
    }

    public PositionBatch(ArrayList<LogEntry> positions, Long driverId) {

        this.positions = positions;
        this.driverId = driverId;
    }

    /**
     * Returns the index of the first entry whose type equals type, or -1. type must be non-null,
     * and entries with a null type never match.
     */
    public int indexOfType(String type) {
        for (int i = 0, size = positions.size(); i < size; i++) {
            if (type.equals(positions.get(i).type)) {
                return i;
            }
        }

        return -1;
    }

    public void addPositions(ArrayList<LogEntry> entries) {
        positions.addAll(entries);
    }

    /**
     * Row ids in list order; an empty batch gives an empty array, which PositionSender treats as
     * nothing sent.
     */
    public Long[] getSourceIds() {

        ArrayList<Long> ids = new ArrayList<>();

        for (LogEntry entry : positions) {
            ids.add(entry.id);
        }

        return ids.toArray(new Long[count()]);
    }

    /**
     * The same search as indexOfType run from the end, so it returns the last match or -1.
     */
    public int lastIndexOfType(String type) {
        for (int i = positions.size() - 1; i >= 0; i--) {
            if (type.equals(positions.get(i).type)) {
                return i;
            }
        }

        return -1;
    }

    public int count() {
        return positions.size();
    }

    public void removePositions(ArrayList<LogEntry> remainder) {
        positions.removeAll(remainder);
    }

    /**
     * Retrieve JSON representation of positions for HTTP requests
     */
    public JSONArray toJson() throws JSONException {

        JSONArray positionArray = new JSONArray();
        JSONObject positionData;
        SimpleDateFormat timeStampFormat;

        for (LogEntry entry : positions) {
            positionData = new JSONObject();

            positionData.put("sourceId", entry.id);
            positionData.put("type", entry.type);

            // trackedAt is written in each entry's own time zone; TimeZone.getTimeZone falls back
            // to GMT for an id it does not recognise.
            timeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeStampFormat.setTimeZone(TimeZone.getTimeZone(entry.timezone));
            positionData.put("trackedAt", timeStampFormat.format(new Date(entry.timestamp)));

            positionData.put("batteryPower", entry.batteryPower);
            positionData.put("charging", entry.charging);
            positionData.put("registrationNumber", entry.registrationNumber);
            positionData.put("latitude", entry.latitude);
            positionData.put("longitude", entry.longitude);
            positionData.put("altitude", entry.altitude);
            positionData.put("speed", entry.speed);
            positionData.put("heading", entry.heading);
            positionData.put("accuracy", entry.accuracy);

            // gpsDelay is left out of the object when it is zero, and extras when it is null or
            // empty.
            if (entry.gpsDelay != 0) {
                positionData.put("gpsDelay", entry.gpsDelay);
            }

            if (entry.extras != null && ! entry.extras.isEmpty()) {
                positionData.put("extras", entry.extras);
            }

            positionArray.put(positionData);
        }

        return positionArray;
    }
}
