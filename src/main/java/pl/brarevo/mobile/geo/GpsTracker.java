/*
 * Runs a loop of single GPS fixes driven by alarms and stores each fix as a row in
 * geo_tracker_logs. start registers this receiver for the GPS and timeout actions, starts the ping
 * chain and calls requestGpsFix. requestGpsFix arms a two-minute timeout alarm and asks for one
 * GPS update. A fix cancels the timeout and schedules the next request near the interval. It then
 * either updates gps_delay on matching unsent rows, or inserts a new row and starts the sender. A
 * timeout adds two minutes to delayOffset and asks again, and stop removes the listener,
 * unregisters and cancels both alarms.
 */
package pl.brarevo.mobile.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.brarevo.mobile.geo.storage.LastEntryQuery;
import pl.brarevo.mobile.geo.storage.LogDatabase;
import pl.brarevo.mobile.geo.support.AppLogger;
import pl.brarevo.mobile.geo.support.BatteryUtils;
import pl.brarevo.mobile.geo.support.GpsTimeUtils;

public final class GpsTracker extends BroadcastReceiver {

    /**
     * The two broadcast actions this receiver listens for have different action strings, so their
     * PendingIntents stay distinct even though both use request code 1.
     */
    private final String mGPSIntentAction = "gps_intent_action";
    private final String mTimeoutIntentAction = "timeout_intent_action";
    private final int mGPSMinIntervalMillis = 60 * 1000; //minimal interval between positions
    private final int mGPSTimeoutMillis = 2 * 60 * 1000; //timeout for GPS provider
    /**
     * Set by start and cleared by stop; a fix that arrives while this is false is dropped without
     * scheduling another request.
     */
    private boolean running = false;

    private Context context;
    private LastEntryQuery driverState;
    private LogDatabase logStore;
    private PositionSender sender;
    private PingReceiver pingReceiver;

    private AlarmManager alarmManager;
    private PendingIntent pendingGpsIntent;
    private PendingIntent pendingTimeoutIntent;

    private LocationManager locationManager;

    int defaultInterval = 1000 * 60 * 60;
    /**
     * Target time between fixes in milliseconds, set by start; used to place the next request and
     * for the retry after a SecurityException.
     */
    private int interval; //set interval between read attempts
    /**
     * Written into the type column of each inserted row; replaced on every start.
     */
    private String eventType = "ping";
    private int delayOffset = 0; // additional delay from timeouts

    /**
     * Clock time of the latest GPS request; onLocationChanged subtracts it to measure how long the
     * fix took.
     */
    private long requestStartedAt = 0;

    /**
     * logStore holds the LogDatabase that driverState referenced at construction, so it and
     * driverState.database reach the same object in onLocationChanged.
     */
    GpsTracker(Context context, LastEntryQuery driverState, PositionSender sender) {

        this.context = context;
        this.driverState = driverState;
        this.logStore = driverState.database;
        this.sender = sender;
        this.pingReceiver = new PingReceiver(context);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);

    }

    /**
     * Arms the alarm whose broadcast makes onReceive call requestGpsFix again; pendingGpsIntent is
     * kept so stop can cancel it.
     */
    private void scheduleGps(long intervalMillis) {
        Intent gpsIntent = new Intent(mGPSIntentAction); // means broadcast
        pendingGpsIntent = PendingIntent.getBroadcast(context, 1, gpsIntent, 0);

        scheduleAlarm(pendingGpsIntent, mGPSIntentAction, intervalMillis);

    }

    /**
     * Fires the given broadcast once, intervalMillis after the current clock: API 21 and later use
     * setAlarmClock, API 19 and 20 use setExact, and older versions use set, the last two with
     * RTC_WAKEUP.
     */
    private void scheduleAlarm(PendingIntent action, String actionName, long intervalMillis) {
        long triggerTime = System.currentTimeMillis() + intervalMillis;
        int version = android.os.Build.VERSION.SDK_INT;

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH:mm:ss");
        Date resultDate = new Date(triggerTime);

        // Used for logging only; the cast applies before the division, so seconds are truncated,
        // e.g. 90500 ms logs as 90 s.
        AppLogger.info("schedule " + actionName + " in " + Integer.toString( (int) intervalMillis / 1000) + " s" + " (" + timeStampFormat.format(resultDate) + ")");
        if (version >= 21) {
            AppLogger.info( "scheduler 1");
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(triggerTime, action);
            alarmManager.setAlarmClock(clockInfo, action);
        } else if (version >= 19) {
            AppLogger.info("scheduler 2");
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, action);
        } else {
            AppLogger.info( "scheduler 3");
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, action);
        }
    }

    /**
     * Arms the timeout first, then records the start time and asks the GPS provider for one update
     * delivered to locationListener; a null Looper means the calling thread's looper is used.
     */
    private void requestGpsFix() {
        AppLogger.info("request GPS");
        Intent timeoutIntent = new Intent(mTimeoutIntentAction);
        pendingTimeoutIntent = PendingIntent.getBroadcast(context, 1, timeoutIntent, 0);
        scheduleAlarm(pendingTimeoutIntent, mTimeoutIntentAction, mGPSTimeoutMillis);

        requestStartedAt = System.currentTimeMillis();

        try {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener,
                    null);
        } catch (SecurityException e) {
            AppLogger.info("request GPS - SecurityException");
            // Without location permission the next attempt waits the full interval. The timeout
            // alarm armed above is cancelled, so it does not retry after two minutes.
            alarmManager.cancel(pendingTimeoutIntent);
            scheduleGps(interval);
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // The cast to int comes before the division by 1000. delayOffset adds two minutes per
            // timeout, so a fix 30 s after one timed-out retry gives (30000 + 120000) / 1000 =
            // 150.
            int delaySec = (int) (System.currentTimeMillis() - requestStartedAt + delayOffset) / 1000;
            AppLogger.info("GPS responded in " + Integer.toString(delaySec) + "s");
            delayOffset = 0; // reset in case of timout

            AppLogger.info("scheduled action canceled (mPendingTimeoutIntent)");
            // Removes the pending two-minute timeout so it cannot trigger a second request for
            // this fix.
            alarmManager.cancel(pendingTimeoutIntent);

            if(running) {
                // A null location is treated as a failed read, and a new request is made at once.
                if (location == null) {
                    requestGpsFix();
                }
                else
                {
                    long trackedAt = GpsTimeUtils.getCorrectedTime(location);

                    // align the next request to a full minute after the interval
                    long nextDelay = (long) (Math.ceil((double) (interval + trackedAt - mGPSMinIntervalMillis) / mGPSMinIntervalMillis) * mGPSMinIntervalMillis) - trackedAt;

                    // nextDelay is counted from trackedAt and always falls in [interval - 60 s,
                    // interval). With interval 3600000 and trackedAt 90000: ceil(3630000 / 60000)
                    // = 61, and 61 * 60000 - 90000 = 3570000, so fix time plus delay is 3660000, a
                    // whole minute. scheduleAlarm then adds the delay to the current clock.
                    scheduleGps(nextDelay);

                    // existing logic looks for events created at the same time as this one to save delay there
                    PositionBatch batch = driverState.database.findUnsentBatch(driverState.driverId, trackedAt, new String[0]);
                    // A non-empty result means rows already exist for this fix time, so no new row
                    // is inserted. Each such row whose stored gps_delay is below this measurement
                    // gets the new value, but only when delaySec is at most 0 or at least 50.
                    if (batch.count() != 0) {
                        for (LogEntry existing: batch.positions) {
                            if (existing.gpsDelay < delaySec) {
                                long sourceId = existing.id;
                                if (logStore.database != null && (delaySec <= 0 || delaySec >= 50)) {
                                    ContentValues delayValues = new ContentValues();
                                    delayValues.put("gps_delay", delaySec);
                                    logStore.database.update("geo_tracker_logs", delayValues, "id=?",
                                            new String[]{Long.toString(sourceId)});
                                }
                            }
                        }
                        AppLogger.info("BROADCAST STORING PREVENTED");
                    }
                    else
                    {
                        LogDatabase database = driverState.database;
                        long driverId = driverState.driverId;
                        String registrationNumber = driverState.registrationNumber;
                        // Without an open database the fix is logged as an error and dropped, but
                        // the sender is still started below.
                        if (database.database == null) {
                            AppLogger.error("DB null");
                        } else {
                            ContentValues values = new ContentValues();
                            long timestamp = GpsTimeUtils.getCorrectedTime(location);
                            AppLogger.info("Creating " + eventType + " LAT: "
                                    + Double.toString(location.getLatitude()));
                            AppLogger.info("Creating " + eventType + " LONG: "
                                    + Double.toString(location.getLongitude()));
                            AppLogger.info("Creating " + eventType + " TIME: " + Long.toString(timestamp));
                            values.put("driver_id", driverId);
                            values.put("type", eventType);
                            values.put("registration_number", registrationNumber);
                            values.put("battery_power", BatteryUtils.getBatteryLevel(database.context));
                            values.put("is_charging", BatteryUtils.isCharging(database.context));
                            values.put("timestamp", timestamp);
                            values.put("latitude", location.getLatitude());
                            values.put("longitude", location.getLongitude());
                            values.put("altitude", location.getAltitude());
                            // m/s to km/h
                            values.put("speed", (float) (location.getSpeed() * 3.6));
                            values.put("heading", location.getBearing());
                            values.put("accuracy", location.getAccuracy());
                            // gps_delay is put only when the measured delay is negative or above
                            // 50 s; ordinary fixes leave that column out of these values.
                            if (delaySec < 0 || delaySec > 50) {
                                values.put("gps_delay", delaySec);
                            }
                            database.appendExtras(values, "");
                            database.database.insert("geo_tracker_logs", null, values);
                        }
                        // PositionSender.start does nothing while the sender is already running;
                        // otherwise it registers and schedules an immediate send.
                        sender.start();
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // TEMPORARILY_UNAVAILABLE is not logged; every other status value is.
            if (LocationProvider.TEMPORARILY_UNAVAILABLE != status) {
                AppLogger.info("Location onStatusChanged " + Integer.toString(status));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            AppLogger.info("Location onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Opens the system location settings when the provider is disabled;
            // FLAG_ACTIVITY_NEW_TASK is required when starting an Activity from a context that is
            // not an Activity.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            AppLogger.info("Location onProviderDisabled");
        }
    };

    /**
     * Does nothing unless running. delayOffset is cleared so that a later start measures delays
     * from zero.
     */
    public void stop() {
        if (running) {
            delayOffset = 0; // reset to be ready for next start, when it makes sense
            locationManager.removeUpdates(locationListener);

            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the exception is swallowed, and the alarm cancels after it are then
                // skipped.
                context.unregisterReceiver(this);
                AppLogger.info("scheduled actions canceled (mPendingGPSIntent, mPendingTimeoutIntent)");
                // No GPS alarm exists until the first fix has scheduled one.
                if (pendingGpsIntent != null) alarmManager.cancel(pendingGpsIntent);
                alarmManager.cancel(pendingTimeoutIntent);
            } catch(IllegalArgumentException ignore) { }

            // Also ends the one-minute ping chain, which start sets up again.
            pingReceiver.stop();
            running = false;
        }
    }

    /**
     * Restarts from a clean state: stop first clears the alarms, listener and registration of an
     * earlier run, and only then are the new interval and event type stored.
     */
    void start(int newInterval, String eventType) {
        stop();

        AppLogger.info("SETTING GPS INTERVAL " + Integer.toString(newInterval) + "(" + eventType + ")");
        this.eventType = eventType;
        this.interval = newInterval;

        // One receiver is registered under two filters; onReceive tells the broadcasts apart by
        // their action.
        context.registerReceiver(this, new IntentFilter(mGPSIntentAction));
        context.registerReceiver(this, new IntentFilter(mTimeoutIntentAction));

        // start the ping interval unless it is already running
        if (!pingReceiver.running) {
            pingReceiver.stop();
            AppLogger.info("start ping interval");
            // The action string matches the one PingReceiver uses for its alarm, so each ping
            // broadcast reaches it.
            pingReceiver.context.registerReceiver(pingReceiver, new IntentFilter("pl.brarevo.mobile.geo.pingPendingIntent"));
            pingReceiver.running = true;
            pingReceiver.schedulePing();
        }
        this.running = true;

        // The first fix is requested at once; later requests follow from onLocationChanged or from
        // the timeout.
        requestGpsFix();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (mGPSIntentAction.equals(action)) {
            requestGpsFix();

        } else if (mTimeoutIntentAction.equals(action)) {
            // The pending single request is removed before a new one is made, so only one request
            // is outstanding. Two minutes are added to delayOffset so that the eventual delaySec
            // includes the time lost.
            AppLogger.info("GPS request timeout");
            delayOffset += mGPSTimeoutMillis;
            locationManager.removeUpdates(locationListener);
            requestGpsFix();

        } else {
            AppLogger.info("onReceive action not resolved (" + action + ")");
        }
    }
}
