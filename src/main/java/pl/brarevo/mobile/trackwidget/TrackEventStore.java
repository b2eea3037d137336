/*
 * Opens an existing SQLite database file read-write and inserts draft rows into track_events. It
 * remembers the id of the last inserted row so the service can delete it for undo. If opening
 * fails, database stays null and addTrackEvent returns false without touching anything.
 */
package pl.brarevo.mobile.trackwidget;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

public final class TrackEventStore {
    SQLiteDatabase database = null;
    private final String tableName = "track_events";
    long lastInsertedRowId = -1;


    TrackEventStore(String databaseName) {
        try {
            // No create flag is passed, so a missing file throws into the catch and leaves
            // database null.
            database = SQLiteDatabase.openDatabase(databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
        }
    }

    public final boolean addTrackEvent(int trackId, String trackEventType, Location location) {

        if (database == null) return false;

        // round the timestamp down to the full minute
        double now = System.currentTimeMillis();
        // Example: now = 125,000 ms gives floor(2.083) = 2 minutes, so dateTime = 120,000.
        double minutes = Math.floor(now / 60000.0);
        double dateTime = minutes * 60000.0;

        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("type", trackEventType);
        values.put("date_time", dateTime);
        values.put("is_draft", 1);

        // With no location the position columns are left out of the insert.
        if (location != null) {
            values.put("position_latitude", location.getLatitude());
            values.put("position_longitude", location.getLongitude());
            values.put("position_timestamp", location.getTime());
        }

        // insert returns -1 on failure, so -1 also serves as the "nothing to undo" marker.
        lastInsertedRowId = database.insert(tableName, null, values);
        return lastInsertedRowId >= 0;

    }
}
