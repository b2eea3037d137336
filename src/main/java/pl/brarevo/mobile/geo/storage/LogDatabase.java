/*
 * Reads and writes GPS log rows in the geo_tracker_logs SQLite table through the public database
 * handle, which this class never opens itself. findById and readBatch turn cursor rows into
 * LogEntry objects via readEntry, whose column indexes follow the columns array. updateLog fills a
 * draft row with a fix, marks it final and attaches any notes pending in ExtrasStore through
 * appendExtras, which then clears them. findById, deleteArchivedLogs, updateLog and deleteLog give
 * null or false while database is null.
 */
package pl.brarevo.mobile.geo.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;

import pl.brarevo.mobile.geo.LogEntry;
import pl.brarevo.mobile.geo.PositionBatch;
import pl.brarevo.mobile.geo.support.AppLogger;

public final class LogDatabase {
    public SQLiteDatabase database = null;
    public String dbName;
    public String defaultExtras = "";
    public Context context = null;
    /**
     * Passed to every LogEntry built by readEntry; it plays no part in any query.
     */
    public String timezone;
    private ExtrasStore extrasStore;
    private final int maxGpsDelay = 50;
    private final String tableName = "geo_tracker_logs";
    /**
     * Order matters: readEntry reads by position, so index 0 is id and 15 is extras, and
     * reordering or inserting a name here shifts every getter there.
     */
    public final String[] columns = new String[] {
        "id", "driver_id", "type", "is_draft", "timestamp", "battery_power", "is_charging",
        "registration_number", "latitude", "longitude", "altitude", "speed", "heading",
        "accuracy", "gps_delay", "extras"
    };

    public LogDatabase(Context context) {
        this.context = context;
        this.extrasStore = new ExtrasStore(context);
    }

    public final LogEntry findById(long id) {
        LogEntry entry = null;

        if (this.database != null) {
            String[] args = {Long.toString(id)};
            Cursor cursor = this.database.query(this.tableName, this.columns, "id=?", args, null, null, null, null);

            // An unknown id gives an empty cursor and the method returns null; the cursor is
            // closed in both cases.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                entry = this.readEntry(cursor);
            }
            cursor.close();
        }

        return entry;
    }

    public final LogEntry readEntry(Cursor cursor) {
        // Columns 3 and 6 hold 0/1 flags: is_draft counts as true only for exactly 1, is_charging
        // for any non-zero value. The timezone argument comes from the field, not from the row.
        return new LogEntry(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getString(2),
            (1 == cursor.getInt(3)),
            this.timezone,
            cursor.getLong(4),
            cursor.getInt(5),
            (cursor.getInt(6) != 0),
            cursor.getString(7),
            cursor.getFloat(8),
            cursor.getFloat(9),
            cursor.getFloat(10),
            cursor.getFloat(11),
            cursor.getInt(12),
            cursor.getInt(13),
            cursor.getInt(14),
            cursor.getString(15)
        );
    }

    /**
     * Matches rows that are unsent, not drafts, and belong to this driver at this exact timestamp;
     * an empty types array drops the type filter.
     */
    public final PositionBatch findUnsentBatch(long driverId, long timestamp, String[] types) {
        String where = "is_sent=0 AND is_draft=0 AND driver_id=? AND timestamp=?";
        ArrayList<String> args = new ArrayList<String>();

        args.add(Long.toString(driverId));
        args.add(Long.toString(timestamp));

        // Placeholders and arguments are added in step: types {"a","b"} give "... and (type=? or
        // type=?)" with arguments driverId, timestamp, "a", "b".
        if (types.length > 0) {
            ArrayList<String> typeWhere = new ArrayList<String>();
            for (String type : types) {
                typeWhere.add("type=?");
                args.add(type);
            }
            where = "is_sent=0 AND is_draft=0 AND driver_id=? AND timestamp=? and (" + TextUtils.join(" or ", typeWhere) + ")";
        }

        // Every matched row shares the filtered timestamp, so the id order decides the sequence of
        // the batch.
        Cursor cursor = this.database.query(this.tableName, this.columns, where, args.toArray(new String[args.size()]), null, null, "timestamp ASC, id ASC");
        return this.readBatch(cursor, driverId);
    }

    /**
     * Reads from the cursor's current position to its end, so pass a fresh cursor; it is closed
     * afterwards.
     */
    public final PositionBatch readBatch(Cursor cursor, long driverId) {
        ArrayList<LogEntry> entries = new ArrayList<LogEntry>();

        // A fresh cursor sits before the first row, so the first moveToNext lands on row one and
        // no row is skipped.
        while (cursor.moveToNext()) {
            entries.add(this.readEntry(cursor));
        }
        cursor.close();

        return new PositionBatch(entries, Long.valueOf(driverId));
    }

    public final void appendExtras(ContentValues values, String extras) {
        // Pending notes are joined with ", " in whatever order the stored set iterates.
        String accumulatorExtras = TextUtils.join(", ", this.extrasStore.getExtras());
        String result = extras == null ? "" : extras;

        // With no pending notes the values get no extras column, so the row keeps its current
        // extras; otherwise row extras "a" and note "1_b" give "a, 1_b", and the notes are cleared
        // right away.
        if (!accumulatorExtras.isEmpty()) {
            if (!extras.isEmpty()) result += ", ";
            result += accumulatorExtras;
            values.put("extras", result);
            this.extrasStore.clearExtras();
        }
    }

    /**
     * Deletes already-sent log rows older than 28 days from the local SQLite DB.
     * Returns true if the DB is available and the deletion ran, false otherwise.
     */
    public final boolean deleteArchivedLogs() {
        boolean success = false;
        Calendar deleteBefore = Calendar.getInstance();
        // Calendar subtracts 28 calendar days in local time, so across a clock change the cut-off
        // is not exactly 28 × 86 400 000 ms before now.
        deleteBefore.add(Calendar.DAY_OF_MONTH, -28);
        long timestamp = deleteBefore.getTimeInMillis();

        if (this.database != null) {
            AppLogger.info("CLEAR ARCHIVAL LOGS BEFORE " + Long.toString(timestamp));
            // Only sent rows are removed; unsent rows stay whatever their age.
            int removed = this.database.delete(this.tableName, "is_sent=1 AND timestamp<?", new String[]{Long.toString(timestamp)});
            AppLogger.info("REMOVED LOGS COUNT: " + Integer.toString(removed));
            success = true;
        }

        return success;
    }

    /**
     * Returns true only when exactly one row with this id was still a draft; a row already
     * finalised is left unchanged and gives false.
     */
    public final boolean updateLog(long id, long time, double latitude, double longitude, double altitude, float speed, int heading, int accuracy, int gpsDelay) {
        AppLogger.info("Updating " + Long.toString(id) + " LAT: " + Double.toString(latitude));
        AppLogger.info("Updating " + Long.toString(id) + " LONG: " + Double.toString(longitude));
        AppLogger.info("Updating " + Long.toString(id) + " TIME: " + Long.toString(time));

        boolean success = false;
        if (this.database == null) {
            AppLogger.error("DB null");
            return success;
        }

        ContentValues values = new ContentValues();
        values.put("timestamp", time);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("altitude", altitude);
        values.put("speed", speed);
        values.put("heading", heading);
        values.put("accuracy", accuracy);
        // Clearing the flag means a second update of the same id matches no draft row and changes
        // nothing.
        values.put("is_draft", 0);

        if (gpsDelay < 0 || gpsDelay > this.maxGpsDelay) {
            values.put("gps_delay", gpsDelay);
        }

        // Pending notes go only to a row that the update below matches, a draft; otherwise they
        // stay for the next row.
        LogEntry entry = this.findById(id);
        if (entry != null && entry.isDraft) {
            this.appendExtras(values, entry.extras != null ? entry.extras : "");
        }

        // The is_draft=1 condition is tested against the row as stored, before is_draft=0 from the
        // values is applied.
        int updated = this.database.update(this.tableName, values, "id=? AND is_draft=1", new String[] {
            Long.toString(id)
        });

        return 1 == updated;
    }

    public final boolean deleteLog(Long id) {
        boolean success = true;

        // The checks short-circuit, so a null database or id returns false before Long.toString
        // runs; deleting zero rows also returns false.
        if (this.database == null || id == null || 1 != this.database.delete(this.tableName, "id=?", new String[] { Long.toString(id) })) {
            success = false;
        }

        return success;
    }
}
