/*
 * Records manual tracking actions (start, pause, resume, end) as draft rows in geo_tracker_logs,
 * then gives each draft a position. The position comes from one GPS reading or, for pause and end,
 * after 30 seconds from the preceding sent row. onStartCommand passes the intent action and
 * parcelled RequestData to handleCommand, whose config and restore commands build the database
 * wrapper, session, uploader and GPS scheduler once and then overwrite their settings. Delayed
 * rewrites are shared through handler and pendingRunnables, and a GPS reading cancels them.
 * Accepted actions also drive the GPS scheduler and a foreground notification whose button sends
 * its action back here.
 */
package pl.brarevo.mobile.geo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import pl.brarevo.mobile.MainActivity;
import pl.brarevo.mobile.R;
import pl.brarevo.mobile.geo.storage.ExtrasStore;
import pl.brarevo.mobile.geo.storage.LastEntryQuery;
import pl.brarevo.mobile.geo.storage.LogDatabase;
import pl.brarevo.mobile.geo.support.AppLogger;
import pl.brarevo.mobile.geo.support.BatteryUtils;
import pl.brarevo.mobile.geo.support.GpsTimeUtils;
import pl.brarevo.mobile.geo.support.JsonOptions;
import pl.brarevo.mobile.geo.support.LogArchiver;

public class GeoTrackerService extends Service {

    /**
     * These are the actions accepted by handleCommand. The two notification actions are set on the
     * notification button's intents, so a tap re-enters this service through onStartCommand.
     */
    private static final String ACTION_SET_CONNECTION_PERMISSIONS = "pl.brarevo.mobile.geo.action.set_connection_permissions";
    private static final String ACTION_SET_CONFIG = "pl.brarevo.mobile.geo.action.set_config";
    private static final String ACTION_RESTORE_APP = "pl.brarevo.mobile.geo.action.restore_app";
    private static final String ACTION_NOTIFICATION_PAUSE = "pl.brarevo.mobile.geo.action.notification_pause";
    private static final String ACTION_NOTIFICATION_RESUME = "pl.brarevo.mobile.geo.action.notification_resume";

    /**
     * Null until the first config or restore that carries extras. performAction and
     * storeDraftPoint read its last type, driver and registration number, so an action needs that
     * config first.
     */
    private LastEntryQuery session;
    /**
     * Built by applyConnectionPolicy on first use. handleCommand applies a policy before it builds
     * the uploader, which receives this checker.
     */
    private NetworkChecker connectivity;

    /** GPS location manager */
    private LocationManager locationManager = null;
    /** GPS periodic scheduler */
    private GpsTracker gpsScheduler = null;
    /** Log upload scheduler */
    private PositionSender uploadScheduler = null;

    /** Translations passed by the external app */
    private final JsonOptions resources = new JsonOptions();
    /** Database of positions log */
    LogDatabase database;

    /** Service private binder */
    private final IBinder binder = new LocalBinder();
    /** List of (UI) listeners reacting to special conditions */
    final ArrayList<Callback> listeners = new ArrayList<>();
    /** Pending rewrites of drafts, keyed by draft ID */
    private HashMap<String, Runnable> pendingRunnables = new HashMap<>();
    /** Handler used for posting pending runnables */
    private Handler handler = new Handler();
    /** Notification channel for OREO API */
    private NotificationChannel notificationChannel;

    /**
     * Runs each block whose action matches, in order: connection policy, then config, then restore
     * or a notification action. RESTORE_APP passes the first three checks, so it applies the
     * policy, rebuilds state from the config and replays the last action.
     * SET_CONNECTION_PERMISSIONS only applies the policy, and a null action is only logged.
     */
    final void handleCommand(String action, RequestData data) {
        // Set only when this config creates the session, which is the first config of this service
        // instance, so leftover drafts are resolved at that point.
        boolean forceStore = false;

        if (action == null) {
            AppLogger.info("command: null");
        } else {
            AppLogger.info("command: " + action);

            if (ACTION_SET_CONNECTION_PERMISSIONS.equals(action)
                    || ACTION_SET_CONFIG.equals(action)
                    || ACTION_RESTORE_APP.equals(action)) {

                // extras holds the ConnectionPolicy. Applying it here means the NetworkChecker
                // exists before the uploader is built below.
                if (data != null && data.extras != null) {
                    applyConnectionPolicy(data.extras);
                } else {
                    AppLogger.error("PERMISSIONS CONFIG REQUIRED!");
                }
            }

            if (ACTION_SET_CONFIG.equals(action) || ACTION_RESTORE_APP.equals(action)) {
                // external config applied: forget pending rewrites of the previous config, and
                // unpost them so they cannot still run
                for (Runnable runnable : pendingRunnables.values()) {
                    handler.removeCallbacks(runnable);
                }
                pendingRunnables.clear();

                if (data != null && data.extras != null) {
                    // Read before the session is created below. After that the session stays
                    // non-null for the rest of this instance.
                    forceStore = session == null;

                    if (connectivity == null) {
                        applyConnectionPolicy(data.extras);
                    }

                    // Each component is built once and kept. The order matters because each
                    // constructor receives the ones built before it; for example, GpsTracker gets
                    // the session and the uploader.
                    if (this.database == null) {
                        this.database = new LogDatabase(this);
                    }

                    if (this.session == null) {
                        this.session = new LastEntryQuery(this.database);
                    }

                    if (this.uploadScheduler == null) {
                        this.uploadScheduler = new PositionSender(this, this.database, connectivity);
                    }

                    if (this.gpsScheduler == null) {
                        this.gpsScheduler = new GpsTracker(this, this.session, this.uploadScheduler);
                    }

                    // assign SQLite DB based on the configured name
                    // dbName must be non-null. It names the SQLite file, so each name gets its own
                    // log database.
                    String databaseName = data.dbName;
                    // Reopens only when the name differs from the one stored after this block, so
                    // a repeated config with the same name keeps the open handle. OPEN_READWRITE
                    // without a create flag needs an existing file. A missing file raises
                    // SQLiteException, which is logged, and the handle stays null.
                    if (!databaseName.equals(database.dbName)) {
                        try {
                            if (database.database != null) {
                                database.database.close();
                                // A failed open below leaves no database rather than a closed one.
                                database.database = null;
                            }
                            database.database = SQLiteDatabase.openDatabase(
                                    database.context.getDatabasePath(databaseName).getAbsolutePath(), null,
                                    SQLiteDatabase.OPEN_READWRITE);
                        } catch (SQLiteException ex) {
                            AppLogger.error("EXCEPTION while opening DB");
                            AppLogger.error(ex.toString());
                        }
                    }
                    // The name is stored even after a failed open, so a later config with the same
                    // name does not open it again.
                    database.dbName = databaseName;
                    database.timezone = data.timezone;

                    // These settings are replaced on every config. A later config therefore
                    // changes the driver, endpoint, headers and intervals of the running
                    // components without rebuilding them.
                    session.driverId = data.driverId;
                    session.registrationNumber = data.registrationNumber;

                    uploadScheduler.endpointUrl = data.url;
                    uploadScheduler.authorization = data.authToken;
                    uploadScheduler.deviceHeaders = data.headers;
                    uploadScheduler.intervalMillis = data.sendingInterval;
                    // pauseInterval becomes the GPS polling interval used while paused; see
                    // applyActionSideEffects.
                    gpsScheduler.defaultInterval = data.pauseInterval;

                    // The translations feed the notification title, text, button labels and
                    // channel name through getOrFallback.
                    resources.json = data.translations;

                    // Runs last, after session and database.database are set, because resolveDrafts
                    // reads both.
                    if (forceStore) {
                        resolveAllDrafts();
                    }
                } else {
                    AppLogger.error("CONFIG REQUIRED!");
                }
            }

            // Replays the last stored action type. For example, a last type of "pause" gives a
            // notification with a resume button, ping polling at defaultInterval and a restarted
            // upload loop, while "end" removes the notification and stops GPS. This is skipped
            // when no config has created the session.
            if (ACTION_RESTORE_APP.equals(action)) {
                // restore actions/state (if necessary)
                // 1. update location + track state
                // 2. start uploads
                if (session != null) {
                    String type = session.getLastType();
                    updateForegroundService(type);
                    applyActionSideEffects(type);
                    flushUploads();
                }
            } else if (ACTION_NOTIFICATION_PAUSE.equals(action)) {
                // Notification buttons go through performAction, so they obey the same transition
                // rules as actions sent from the app.
                handleNotificationAction("pause");
            } else if (ACTION_NOTIFICATION_RESUME.equals(action)) {
                handleNotificationAction("resume");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, whose service field gives in-process clients
        // this instance.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLogger.archiver = new LogArchiver(this);
        // requestGpsLocation uses this manager for single GPS readings.
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Handler for uncaught exceptions
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                // Will be fired if a Exception is thrown inside the service and
                // not be catched.
                AppLogger.logException(ex);

                System.exit(2);
            }
        };

        // Installed as the process-wide default, so it catches uncaught exceptions from any
        // thread. System.exit(2) ends the process right after logging, so the platform's default
        // crash handling does not run.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        AppLogger.info("Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.info("Service destroyed");
        // Posted rewrites would otherwise still run on the destroyed service.
        handler.removeCallbacksAndMessages(null);

        // The schedulers are stopped and dropped, but the database and session are kept. A later
        // config rebuilds the schedulers because handleCommand creates any that are null.
        stopGpsScheduler();
        this.gpsScheduler = null;

        if (this.uploadScheduler != null) {
            this.uploadScheduler.stop();
        }
        this.uploadScheduler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        AppLogger.info("onStartCommand");

        if (intent == null) {
            // nothing to handle - stop the service
            AppLogger.error("SERVICE STOPPED (null intent)");
            // A null intent carries no action or config to apply, so the service leaves the
            // foreground and stops itself.
            stopForeground(true);
            stopSelf();
        } else {
            String action = intent.getAction();
            // RequestData is parcelled under "config". When it is missing this is null, and
            // handleCommand logs that a config is required for the config actions.
            RequestData request = intent.getParcelableExtra("config");
            handleCommand(action, request);
        }

        // START_REDELIVER_INTENT asks the system to restart a killed service with its last intent,
        // so the last config and action are handled again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Declares no methods. Binding gives clients only this binder instance and its service.
     */
    public final class LocalBinder extends Binder {
        final GeoTrackerService service = GeoTrackerService.this;
    }

    /**
     * Try send all queued logs to the server
     */
    private void flushUploads() {
        // Does nothing before a config has built the uploader. A running loop is reset instead of
        // being started a second time.
        if (uploadScheduler != null) {
            if (uploadScheduler.running) {
                // for some reason the uploader is still running
                // - just reset loop
                uploadScheduler.reset();
            } else {
                uploadScheduler.start();
            }
        }
    }

    /**
     * Remove pending location update for a draft
     *
     * @param logId ID to be removed
     */
    private void cancelPendingRewrite(long logId) {
        // Clears both the posted callback and its map entry, so a GPS reading that arrives first
        // stops the 30 second fallback. An id with no pending rewrite is ignored.
        String idString = Long.toString(logId);
        if (pendingRunnables.containsKey(idString)) {
            Runnable runnable = pendingRunnables.get(idString);
            handler.removeCallbacks(runnable);
            pendingRunnables.remove(idString);
        }
    }

    /**
     * Remove complete tracks (full trips or pauses), fill incomplete ones from the last tracked location,
     * and request current GPS position for the rest
     * @param driverId driver ID
     */
    private void resolveDrafts(Long driverId) {
        // Collects the driver's draft rows, oldest first. Example for types [pause, start, pause,
        // resume, end, start]: the start..end span at 1..4 is complete, no pause-resume pair
        // remains, the trailing start waits for GPS, and the leading pause gets the last sent
        // position.
        ArrayList<String> draftArgs = new ArrayList<>();
        draftArgs.add(Long.toString(driverId));
        PositionBatch drafts = this.database.readBatch(this.database.database.query("geo_tracker_logs",
                this.database.columns, "is_draft=1 AND driver_id=?",
                draftArgs.toArray(new String[draftArgs.size()]), null, null, "timestamp ASC, id ASC"), driverId);
        AppLogger.info("Resolving DRAFTS for driver: " + Long.toString(driverId));

        PositionBatch complete = new PositionBatch(driverId); // complete delegations / pauses
        PositionBatch pending = new PositionBatch(driverId); // waiting for GPS

        int s, e;

        // check for complete delegation
        s = drafts.indexOfType("start");
        e = drafts.lastIndexOfType("end");
        // A complete trip runs from the first start to the last end, when the end comes after it.
        // The rows in between, including pauses, go with it.
        if (s >= 0 && e >= 0 && e > s) {
            ArrayList<LogEntry> slice = new ArrayList<>(drafts.positions.subList(s, e + 1));
            complete.addPositions(slice);
            drafts.removePositions(slice); // remove from original array
        }

        // check for pauses ("pause" - "resume" pairs)
        for (int i = 0; i < drafts.positions.size() - 1; i++) {
            // An adjacent pause followed by resume is a finished pause. After a pair is removed,
            // i-- repeats the same index because later rows shift down; for example, [pause,
            // resume, pause, resume] removes both pairs.
            if (drafts.positions.size() > i+1
                && "pause".equals(drafts.positions.get(i).type)
                && "resume".equals(drafts.positions.get(i+1).type)) {

                ArrayList<LogEntry> pair = new ArrayList<>();
                pair.add(drafts.positions.get(i));
                pair.add(drafts.positions.get(i+1));
                complete.addPositions(pair);
                drafts.removePositions(pair);
                i--; // recheck the same index after removal
            }
        }

        // find first index of "start" or "resume", whichever comes first
        // skip all before (skipped incomplete pauses)
        s = drafts.indexOfType("start");
        // Rows from the earliest remaining start or resume to the end of the list wait for a GPS
        // reading. Rows before it, such as a pause with no resume, stay in drafts. If neither type
        // remains, both indexes become count and nothing moves.
        int r = drafts.indexOfType("resume");
        if (s == -1) { s = drafts.count();}
        if (r == -1) { r = drafts.count();}
        s = Math.min(s, r);
        if (s < drafts.count()) {
            ArrayList<LogEntry> slice = new ArrayList<>(drafts.positions.subList(s, drafts.count()));
            pending.addPositions(slice);
            drafts.removePositions(slice); // remove from original array
        }

        // The remaining rows take the timestamp and position of the driver's newest sent row
        // (is_draft=0, highest id), with gpsDelay -1. Without such a row they join the GPS-pending
        // group.
        if (drafts.count() > 0) {
            // last sent entry of the driver
            LogEntry lastEntry;
            if (this.database.database == null) {
                lastEntry = null;
            } else {
                String[] sentArgs = {"0", Long.toString(driverId)};
                Cursor cursor = this.database.database.query("geo_tracker_logs", this.database.columns,
                        "is_draft=? AND driver_id=?", sentArgs, null, null, "id DESC", "1");
                if (cursor.getCount() == 0) {
                    lastEntry = null;
                } else {
                    cursor.moveToFirst();
                    lastEntry = this.database.readEntry(cursor);
                }
                cursor.close();
            }
            if (lastEntry == null) {
                // no tracked position yet - wait for GPS
                pending.addPositions(drafts.positions);
                drafts.positions.clear();
            } else {
                // apply coordinates from last entry for incomplete delegations
                for (LogEntry entry : drafts.positions) {
                    AppLogger.info("Update location from last tracked");
                    this.database.updateLog(entry.id,
                            lastEntry.timestamp,
                            lastEntry.latitude, lastEntry.longitude, lastEntry.altitude,
                            lastEntry.speed, lastEntry.heading, lastEntry.accuracy, -1);
                }
            }
        }

        // remove all complete tracks/pauses
        Long[] completeIds = complete.getSourceIds();
        boolean result;
        // All complete rows are deleted in one statement. The success log appears only when the
        // deleted count equals the number of ids.
        if (database.database != null) {
            int deleted = database.database.delete("geo_tracker_logs",
                    "id IN (" + TextUtils.join(", ", completeIds) + ")", null);
            result = completeIds.length == deleted;
        } else {
            result = false;
        }
        if (result) {
            AppLogger.info("REMOVED COMPLETE DELEGATIONS/PAUSES LOGS COUNT: " + Integer.toString(complete.count()));
        }

        // All pending rows share one GPS request. An empty array still requests a reading but
        // updates no rows.
        requestGpsLocation(pending.getSourceIds());
    }

    /**
     * Setup GPS listener to catch a single position
     * and assign current position to an array of IDs
     *
     * @param ids Array of rows IDs to be updated
     */
    private void requestGpsLocation(final Long[] ids) {
        // Registers a one-shot GPS listener. When a position arrives, it writes the position into
        // every given row, cancels their delayed rewrites, notifies listeners and, if any row
        // changed, flushes uploads.
        final long startTime = System.currentTimeMillis();

        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(final Location location) {
                if (location != null) {
                    // Seconds from request to arrival, truncated. The long difference is cast to
                    // int before dividing, so 12,345 ms gives 12.
                    int delay = (int) (System.currentTimeMillis() - startTime) / 1000;
                    AppLogger.info("GPS (manual) responded in " + Integer.toString(delay) + "s");

                    // if some broadcast / ping packets are already stored - remove them
                    // (they'll be resent with our coordinates)
                    LastEntryQuery currentSession = session;
                    // Unsent broadcast and ping rows that findUnsentBatch returns for this driver
                    // and the corrected reading time are deleted. The largest of their gpsDelay
                    // values and the measured delay becomes the delay written to every row below.
                    PositionBatch brPackets = currentSession.database.findUnsentBatch(currentSession.driverId,
                            GpsTimeUtils.getCorrectedTime(location), new String[]{"broadcast", "ping"});
                    for (LogEntry dirtyEntry : brPackets.positions) {
                        if (delay < dirtyEntry.gpsDelay) {
                            delay = dirtyEntry.gpsDelay;
                        }
                        database.deleteLog(dirtyEntry.id);
                    }

                    boolean anyUpdate = false;
                    for (Long id : ids) {
                        // Cancels the 30 second fallback so it cannot later overwrite this
                        // position with the preceding row's.
                        cancelPendingRewrite(id);

                        // getSpeed is in metres per second, and multiplying by 3.6 stores km/h, so
                        // 10 m/s becomes 36. Bearing and accuracy are truncated to whole numbers.
                        boolean result = database.updateLog(id,
                                GpsTimeUtils.getCorrectedTime(location),
                                location.getLatitude(),
                                location.getLongitude(),
                                location.getAltitude(),
                                (float) (location.getSpeed() * 3.6),
                                (int) location.getBearing(),
                                (int) location.getAccuracy(),
                                delay
                        );

                        // Listeners hear about each id whether or not its update succeeded.
                        for (Callback listener : listeners) {
                            listener.onElapsed(id);
                        }

                        anyUpdate = anyUpdate || result;

                        if (result) {
                            AppLogger.info("Location updated: " + Long.toString(id));
                        } else {
                            AppLogger.info("Location update failed: " + Long.toString(id));
                        }
                    }

                    // Uploads are flushed only when at least one row was updated.
                    if (anyUpdate) {
                        flushUploads();
                    }
                }
            }

            public void onProviderDisabled(String provider) {
                // Opens the location settings screen. FLAG_ACTIVITY_NEW_TASK is required to start
                // an activity from a service context.
                Intent activateGpsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activateGpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activateGpsIntent);
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // A null looper delivers the callback on the calling thread's looper. Each call registers
        // its own listener for one reading.
        this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener,
                null);
    }

    /**
     * Apply config to connection policy
     * @param policy connection policy
     */
    private void applyConnectionPolicy(ConnectionPolicy policy) {
        // The checker is created once and reused. After the policy changes, the uploader, if it
        // exists, is reset.
        if (this.connectivity == null) {
            this.connectivity = new NetworkChecker(this);
        }

        this.connectivity.applyPolicy(policy);

        if (this.uploadScheduler != null) {
            this.uploadScheduler.reset();
        }
    }

    /**
     * Handle interactions with notification's buttons (pause/resume)
     * @param action current tracker state
     * @return action result
     */
    private ActionResult handleNotificationAction(String action) {
        AppLogger.info("Do notification action " + action);

        ActionResult result = performAction(action);
        // Listeners get onMessage with the action name unless performAction returned ERROR, that
        // is, after OK or GPS_PENDING. The result is returned either way.
        if (ActionResult.ActionStatus.ERROR.equals(result.status)) {
            // action failed
        } else {
            for (Callback listener : listeners) {
                listener.onMessage(action);
            }
        }

        return result;
    }

    /**
     * Must be called ONLY on absolute finish
     */
    private void stopGpsScheduler() {
        // The scheduler instance is kept here. onDestroy drops it afterwards, while "end" keeps it
        // so a later start or resume restarts it.
        if (this.gpsScheduler != null) {
            this.gpsScheduler.stop();
        }
    }

    /**
     * Resolve drafts of every driver that has any
     */
    private void resolveAllDrafts() {
        // Collects the distinct driver ids of all draft rows and resolves each driver once. With
        // no open database handle, nothing is resolved.
        Long[] driverIds;
        if (database.database == null) {
            driverIds = new Long[0];
        } else {
            ArrayList<Long> found = new ArrayList<>();
            String[] columns = {"driver_id"};
            String[] args = {"1"};
            Cursor cursor = database.database.query(true, "geo_tracker_logs", columns, "is_draft=?", args,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                found.add(Long.valueOf(cursor.getLong(0)));
            }
            cursor.close();
            driverIds = found.toArray(new Long[found.size()]);
        }
        for (Long driverId : driverIds) {
            resolveDrafts(driverId);
        }
    }

    private boolean applyActionSideEffects(String action) {
        // Returns false only when the action is none of start, pause, resume or end, including
        // null.
        boolean result = true;

        if ("start".equals(action) || "resume".equals(action)) {
            // 1) should show permission required notification
            if (!hasLocationPermission()) {
                Intent activityIntent = new Intent(this, MainActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);

                Notification notification =
                        createNotificationBuilder()
                                .setContentTitle("TRACKING IS NOT WORKING!")
                                .setContentText("Location permission denied.")
                                .setSmallIcon(R.drawable.geo_notification_icon)
                                .setContentIntent(contentIntent)
                                .setOngoing(false)
                                .build();
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(102, notification);
                AppLogger.info("startGPS error: LOCATION PERMISSION DENIED");
            }

            // 2) start frequent GPS broadcasts
            if (this.gpsScheduler != null) {
                // While driving, the scheduler writes broadcast rows at a 60000 ms (one minute)
                // interval.
                this.gpsScheduler.start(60000, "broadcast");
            }
        } else if ("pause".equals(action)) {
            // restore default GPS polling during pause
            if (this.gpsScheduler != null) {
                // While paused, the scheduler writes ping rows at the configured pauseInterval.
                this.gpsScheduler.start(this.gpsScheduler.defaultInterval, "ping");
            }
        } else if ("end".equals(action)) {
            // "end" stops periodic GPS but keeps the scheduler for the next start.
            stopGpsScheduler();
        } else result = false;

        return result;
    }

    /**
     * Responsible action + extras storing
     * @param action tracker state
     * @return action result status
     */
    public final ActionResult performAction(String action) {
        AppLogger.info("Do action " + action);

        boolean isAllowed;
        // lastType comes from the session's newest entry. The session must exist, so a config must
        // have been handled before any action.
        String lastType = session.getLastType();
        if ("start".equals(action)) {
            // "start" is allowed only with no entry or after "end". "pause" follows "start" or
            // "resume", "resume" follows "pause", and "end" is allowed unless the last entry is
            // already "end". Every other action is rejected. For example, a second "start" after
            // "start" fails, and "end" with no entries passes.
            isAllowed = lastType == null || "end".equals(lastType);
        } else if ("pause".equals(action)) {
            isAllowed = "start".equals(lastType) || "resume".equals(lastType);
        } else if ("resume".equals(action)) {
            isAllowed = "pause".equals(lastType);
        } else {
            isAllowed = "end".equals(action) && !"end".equals(lastType);
        }

        // The checks run in order: transition, location permission, then storing the draft. GPS
        // scheduling and the notification change only when the store did not return ERROR. An OK
        // from removing an empty track still applies the end side effects.
        ActionResult result;
        if (!isAllowed) {
            AppLogger.error("Action " + action + " is not allowed");
            result = new ErrorResult("action not allowed");
        } else if (!hasLocationPermission()) {
            result = new ErrorResult("geo_tracker.error.location_permission_denied");
        } else {
            result = storeDraftPoint(action);
            if (!ActionResult.ActionStatus.ERROR.equals(result.status)) {
                applyActionSideEffects(action);
                updateForegroundService(action);
            }
        }

        return result;
    }

    private ActionResult storeDraftPoint(String action) {
        // remove preceding draft "start" if it is directly followed by "end" (empty track)
        if ("end".equals(action)) {
            // An end directly after a draft start removes the start row instead of storing an end.
            // Listeners get the start's id, and OK is returned with no GPS request, so a start
            // followed by an end while the start is still a draft leaves no rows.
            LogEntry lastEntry = session.findLastEntry();
            if (lastEntry != null && "start".equals(lastEntry.type) && lastEntry.isDraft) {
                AppLogger.info("remove empty track [" +Long.toString(lastEntry.id) + "]");
                for (Callback listener : listeners) {
                    listener.onElapsed(lastEntry.id);
                }
                database.deleteLog(lastEntry.id);
                return new OkResult();
            }
        } else if ("start".equals(action) || "resume".equals(action)) {
            // Stored extras are cleared when a trip starts or resumes, before the row below takes
            // its appendExtras values.
            new ExtrasStore(GeoTrackerService.this).clearExtras();
        }

        // store the draft point
        LastEntryQuery draftSession = session;
        LogDatabase draftDatabase = draftSession.database;
        long driverId = draftSession.driverId;
        String registrationNumber = draftSession.registrationNumber;
        AppLogger.info("Store DRAFT " + action + " / " + registrationNumber);
        long id;
        // Without an open database handle the id is -1, the same value insert returns on failure,
        // so both cases give ErrorResult.
        if (draftDatabase.database == null) {
            id = -1L;
        } else {
            ContentValues values = new ContentValues();
            values.put("driver_id", driverId);
            values.put("type", action);
            values.put("registration_number", registrationNumber);
            values.put("battery_power", BatteryUtils.getBatteryLevel(draftDatabase.context));
            values.put("is_charging", BatteryUtils.isCharging(draftDatabase.context));
            values.put("is_draft", 1);
            draftDatabase.appendExtras(values, "");
            id = draftDatabase.database.insert("geo_tracker_logs", null, values);
        }

        ActionResult result;
        if (-1 == id) {
            AppLogger.error("can not store manual tracking point");
            result = new ErrorResult("store error");
        } else {
            // Only pause and end get the delayed fallback. Start and resume wait for the GPS
            // reading alone.
            if ("end".equals(action) || "pause".equals(action)) {

                final long rewriteId = id;
                // After 30000 ms, unless a GPS reading cancelled it first, copies the timestamp
                // and position from the row just before this one (lower id, same driver). It first
                // drops its own map entry, and it does nothing when the row is gone or is no
                // longer a draft.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run () {
                        AppLogger.info("REWRITE LOG " + Long.toString(rewriteId));
                        cancelPendingRewrite(rewriteId);
                        LogEntry currentLog = database.findById(rewriteId);
                        if (currentLog == null || !currentLog.isDraft) {
                            AppLogger.info("LOG REWRITE: invalid log to rewrite");
                            return;
                        }

                        // entry directly preceding the current one for the same driver
                        long currentId = currentLog.id;
                        LogEntry prevEntry;
                        if (database.database == null) {
                            prevEntry = null;
                        } else {
                            LogEntry storedLog = database.findById(currentId);
                            if (storedLog == null) {
                                prevEntry = null;
                            } else {
                                String[] args = {Long.toString(currentId), Long.toString(storedLog.driverId)};
                                Cursor cursor = database.database.query("geo_tracker_logs", database.columns,
                                        "id<? AND driver_id=?", args, null, null, "id DESC", "1");
                                if (cursor.getCount() == 0) {
                                    prevEntry = null;
                                } else {
                                    cursor.moveToFirst();
                                    prevEntry = database.readEntry(cursor);
                                }
                                cursor.close();
                            }
                        }

                        // The preceding row must be a sent row, so a pause stored right after a
                        // start that is still a draft keeps waiting for GPS. Copied positions are
                        // written with gpsDelay -1, as in resolveDrafts.
                        if (prevEntry == null || prevEntry.isDraft) {
                            AppLogger.info("LOG REWRITE: invalid previous log");
                        } else {
                            boolean updated = database.updateLog(currentLog.id,
                                    prevEntry.timestamp,
                                    prevEntry.latitude, prevEntry.longitude, prevEntry.altitude,
                                    prevEntry.speed, prevEntry.heading, prevEntry.accuracy, -1);

                            if (!updated) {
                                AppLogger.info("LOG REWRITE: error during update");
                            } else {
                                // successful update - notify listeners
                                for (Callback listener : listeners) {
                                    listener.onElapsed(rewriteId);
                                }
                            }
                        }
                    }
                };

                // The default Handler is bound to the looper of the thread that constructed the
                // service, so the rewrite runs on that thread.
                handler.postDelayed(runnable, 30000);
                // Keyed by the row id string, so cancelPendingRewrite and the next config can
                // remove it.
                this.pendingRunnables.put(Long.toString(id), runnable);
            }

            // Every stored action asks for a GPS reading. The PendingResult message carries the
            // row id, which later onElapsed calls report.
            requestGpsLocation(new Long[]{ id });
            result = new PendingResult(Long.toString(id));
        }

        return result;
    }

    private void updateForegroundService(String action) {
        // "end" leaves the foreground and removes the notification. Any other value, including
        // null, posts ongoing notification 101, and repeated calls replace it in place.
        if ("end".equals(action)) {
            stopForeground(true);
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent mainActivityIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder =
                    createNotificationBuilder()
                            .setContentTitle(resources.getOrFallback("notificationTitle"))
                            .setContentText(resources.getOrFallback("notificationContent"))
                            .setSmallIcon(R.drawable.geo_notification_icon)
                            .setContentIntent(mainActivityIntent)
                            .setOngoing(true);

            // Pause while driving, resume while paused, each sent back to this service.
            String notificationAction = "pause".equals(action) ? "resume"
                    : "start".equals(action) || "resume".equals(action) ? "pause" : null;
            if (notificationAction != null) {
                // The button intent targets this service with a notification action, so a tap
                // reaches handleCommand and then performAction. Both buttons use request code 0
                // but differ in action, so each gets its own PendingIntent.
                Intent actionIntent = new Intent(this, GeoTrackerService.class);
                actionIntent.setAction("pause".equals(notificationAction)
                        ? ACTION_NOTIFICATION_PAUSE : ACTION_NOTIFICATION_RESUME);
                builder.addAction(R.drawable.geo_notification_icon,
                        resources.getOrFallback(notificationAction),
                        PendingIntent.getService(this, 0, actionIntent, 0));
            }
            Notification notification = builder.build();

            startForeground(101, notification);
        }
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        NotificationCompat.Builder result;

        // Above Android O, need to create a notification channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O the builder needs no channel.
            result = new NotificationCompat.Builder(this);
        } else {
            // Created once per service instance with the name found in the translations at that
            // moment, then reused for every later builder.
            if (notificationChannel == null) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Create a new Notification Channel
                notificationChannel = new NotificationChannel("tracker_channel", resources.getOrFallback("notificationChannelName"), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            result = new NotificationCompat.Builder(this, notificationChannel.getId());
        }

        return result;
    }

    private boolean hasLocationPermission() {
        // Both coarse and fine location must be granted. The loop stops at the first missing one.
        boolean result = true;
        final String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }
}
