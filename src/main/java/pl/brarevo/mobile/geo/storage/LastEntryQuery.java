package pl.brarevo.mobile.geo.storage;

import android.database.Cursor;

import pl.brarevo.mobile.geo.LogEntry;

/**
 * Set driverId before querying. The query is always filtered by it.
 */
public final class LastEntryQuery {
    public LogDatabase database = null;
    public int driverId = 0;
    public String registrationNumber = "";

    public LastEntryQuery(LogDatabase database) {
        this.database = database;
    }

    // Most recent log entry of the driver, excluding "broadcast" and "ping" types.
    public final LogEntry findLastEntry() {
        LogEntry entry = null;

        // With no open database this returns null instead of throwing.
        if (this.database.database != null) {
            String[] args = {"broadcast", "ping", Long.toString(this.driverId)};
            // "id DESC" with limit "1" picks the highest id, which is the last inserted row and
            // not necessarily the latest timestamp.
            Cursor cursor = this.database.database.query("geo_tracker_logs", this.database.columns,
                    "type!=? AND type!=? AND driver_id=?", args, null, null, "id DESC", "1");

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                entry = this.database.readEntry(cursor);
            }
            cursor.close();
        }

        return entry;
    }

    // Type of the most recent such entry (or null if there is none).
    public final String getLastType() {
        LogEntry lastPosition = this.findLastEntry();
        return lastPosition != null ? lastPosition.type : null;
    }
}
