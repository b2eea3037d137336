/*
 * Uploads stored positions on an alarm-driven schedule. start registers this receiver and fires
 * the first send at once. Each broadcast checks the network gate, reads up to 100 unsent,
 * non-draft rows of the driver that owns the oldest such row, and hands them to an UploadTask. The
 * task reports back through onSuccess or onFailure. A failure or a non-empty upload schedules the
 * next send after intervalMillis; an empty batch stops the cycle until start is called again.
 */
package pl.brarevo.mobile.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONArray;

import pl.brarevo.mobile.geo.storage.LogDatabase;
import pl.brarevo.mobile.geo.support.AppLogger;

public final class PositionSender extends BroadcastReceiver implements UploadTask.UploadListener {

    private final String senderAction = "pl.brarevo.mobile.geo.senderPendingIntent";

    private AlarmManager alarmManager;
    private PendingIntent senderIntent;

    private final Context context;
    private final LogDatabase logStore;

    /**
     * Endpoint template, authorization value and extra headers handed to each UploadTask;
     * deviceHeaders holds objects with string name and value fields.
     */
    String endpointUrl = "";
    String authorization = "";
    JSONArray deviceHeaders = new JSONArray();
    /**
     * Replaced with the package versionName in the constructor; stays "0" if that lookup throws.
     */
    private String appVersion = "0";

    boolean running = false;

    private final NetworkChecker networkGate;

    /**
     * Delay before the next send after a result, an error or a blocked connection: 300000 ms, five
     * minutes.
     */
    int intervalMillis = 1000 * 60 * 5;

    PositionSender(Context context, LogDatabase logStore, NetworkChecker networkGate) {

        this.context = context;
        this.logStore = logStore;
        this.networkGate = networkGate;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        try {
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e) {
            AppLogger.error(e.getMessage());
        }
    }

    /**
     * The same request code and action are used each time, so the new alarm replaces any pending
     * send alarm; stop cancels the PendingIntent kept here.
     */
    private void scheduleSend(int delay) {

        Intent intent = new Intent(senderAction);
        this.senderIntent = PendingIntent.getBroadcast(this.context, 1, intent, 0);

        long triggerTime = System.currentTimeMillis() + delay;
        int version = Build.VERSION.SDK_INT;

        if (version >= 21) {
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(triggerTime, this.senderIntent);
            this.alarmManager.setAlarmClock(clockInfo, this.senderIntent);
        } else if (version >= 19) {
            this.alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, this.senderIntent);
        } else {
            this.alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, this.senderIntent);
        }
    }

    private void scheduleNext() {

        scheduleSend(intervalMillis);
    }

    public void start() {

        // A running sender keeps its schedule. GpsTracker calls this after every insert, so only
        // an idle sender is restarted.
        if (! running) {

            stop();

            context.registerReceiver(this, new IntentFilter(senderAction));
            running = true;

            // no delay for the first one
            scheduleSend(0);

            AppLogger.info( "Sending START");
        }
    }

    public void stop() {

        if (running) {
            try {
                context.unregisterReceiver(this);
                alarmManager.cancel(senderIntent);
            } catch (IllegalArgumentException ex) {
                AppLogger.info("Sending STOP IllegalArgumentException " + ex.getMessage());
            }
            running = false;
            AppLogger.info( "Sending STOP");
        }
    }

    public void reset() {

        AppLogger.info( "Sending interval RESET");

        // stop clears running, so start always registers again and sends at once.
        stop();
        start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // With no allowed connection nothing is read or sent; the check repeats after
        // intervalMillis.
        if (! networkGate.isConnectionAllowed()) {

            AppLogger.error("-- connection not allowed --");
            scheduleNext();
            return;
        }

        try {

            UploadTask sendTask = new UploadTask(endpointUrl, authorization,
                    deviceHeaders, appVersion, this);

            // unsent positions of the driver with the oldest unsent entry
            PositionBatch batch;
            if (logStore.database == null) {
                batch = new PositionBatch();
            } else {
                // The first query picks the driver of the oldest unsent, non-draft row, limited to
                // one row.
                Cursor cursor = logStore.database.query("geo_tracker_logs", new String[]{"driver_id"},
                        "is_sent=0 AND is_draft=0", null, null, null, "timestamp ASC", "1");
                if (cursor.getCount() == 0) {
                    batch = new PositionBatch();
                } else {
                    cursor.moveToFirst();
                    long driverId = cursor.getLong(0);
                    // The second query loads up to 100 of that driver's unsent rows, oldest first,
                    // with id breaking timestamp ties, so one upload never mixes drivers.
                    batch = logStore.readBatch(logStore.database.query("geo_tracker_logs", logStore.columns,
                            "is_sent=0 AND is_draft=0 AND driver_id=?", new String[]{Long.toString(driverId)},
                            null, null, "timestamp ASC, id ASC", "100"), driverId);
                }
                cursor.close();
            }

            // The upload runs in the background, and its result arrives through onSuccess or
            // onFailure on the main thread.
            sendTask.execute(batch);

        } catch (Exception ex) {
            AppLogger.error(ex.getMessage());
            // No task reports back, so the next send is scheduled here.
            scheduleNext();
        }
    }

    // callbacks from the sending task

    @Override
    public void onFailure() {
        // Rows stay unsent and are tried again after intervalMillis.
        scheduleNext();
    }

    @Override
    public void onSuccess(Long[] sourceIds) {
        // Marks only the uploaded ids as sent, so rows stored during the upload stay unsent for
        // the next round.
        if (this.logStore.database != null) {
            ContentValues values = new ContentValues();
            values.put("is_sent", 1);
            this.logStore.database.update("geo_tracker_logs", values,
                    "id IN (" + TextUtils.join(", ", sourceIds) + ")", null);
        }
        this.logStore.deleteArchivedLogs();

        AppLogger.info("sent count: " + Integer.toString(sourceIds.length) + " " + Arrays.toString(sourceIds));

        // An empty id array comes from an empty batch, so the sender stops until the next start.
        if (sourceIds.length == 0) {
            stop(); // nothing left to send
        } else {
            scheduleNext(); // send again if something was sent
        }
    }
}
