/*
 * Owns the floating TrackWidgetLayout. onCreate inflates it and adds it to the window manager.
 * onStart opens the event store and fills the layout with one inflated button per ActionButton
 * from the intent extras. A tap on an action records an event using the last GPS fix if it is at
 * most 15 minutes old. Otherwise the service shows a pending message and waits for the next GPS
 * update. recordEvent inserts the row and starts the layout's undo countdown by setting UndoTimer
 * fields directly, and undoAddingTrackEvent deletes the last inserted row. onDestroy removes the
 * overlay, stops GPS updates and closes the database.
 */
package pl.brarevo.mobile.trackwidget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import pl.brarevo.mobile.MainActivity;
import pl.brarevo.mobile.R;

public class TrackWidgetService extends Service {

    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    private final long maxLocationAgeMs = 15 * 60 * 1000;
    TrackWidgetLayout layout;
    TrackWidgetStrings strings;
    private TrackEventStore store;
    private WindowManager windowManager;
    private LocationListener locationListener;
    private LocationManager locationManager;
    private int trackId;
    /**
     * Type of the tapped button, kept while waiting for a fix; a second tap during the wait
     * overwrites it, so the later type is recorded.
     */
    private String pendingType;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is resolved by name at run time.
        int layoutId = getResources().getIdentifier("track_widget_layout", "layout", getPackageName());
        layout = (TrackWidgetLayout) inflater.inflate(layoutId, null, false);
        // The window position comes from the preferences read in TrackWidgetLayout.init.
        windowManager.addView(layout, layout.layoutParams);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (layout != null) {
            layout.cancelUndo();
            windowManager.removeView(layout);
            layout = null;
        }
        stopLocationUpdates();
        if (store != null && store.database != null) store.database.close();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) return;

        Bundle extras = intent.getExtras();
        if (extras == null) return;

        trackId = extras.getInt("trackId");
        String dbName = extras.getString("dbName");
        // The name is resolved to a file in the app's database directory.
        String dbPath = getDatabasePath(dbName).getAbsolutePath();
        // A restart replaces the store, so the previous one is closed.
        if (store != null && store.database != null) store.database.close();
        store = new TrackEventStore(dbPath);

        strings = (TrackWidgetStrings) extras.getSerializable("dictionary");

        // Buttons are appended to the container without removing earlier ones.
        ArrayList<ActionButton> buttons = (ArrayList<ActionButton>) extras.getSerializable("buttons");
        int added = 0;
        for (ActionButton button : buttons) {
            if (!button.hasTrackEvent()) continue;
            String label = button.label;
            String trackEventType = button.trackEventType;

            int layoutId = R.layout.action_button;
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout buttonContainer = (LinearLayout) inflater.inflate(layoutId, null);
            // Each button after the first gets a 10 dp top margin; at density 3 that is 30 px.
            if (added > 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.topMargin = (int) (10 * getResources().getDisplayMetrics().density);
                buttonContainer.setLayoutParams(layoutParams);
            }
            // The label view is found by tag inside the inflated button; if it is absent, the
            // label is not shown.
            TextView buttonText = buttonContainer.findViewWithTag("action_button_text");
            if (buttonText != null) {
                buttonText.setText(label);
            }
            // addTrackEvent reads the type back from this tag on the tapped view.
            buttonContainer.setTag(R.id.tag_track_event_type, trackEventType);
            layout.actionButtons.addView(buttonContainer);
            added++;
        }
        layout.setUndoLabel(strings.undoLabel);
        layout.setPendingInfo(strings.gpsPendingMessage);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The base onStartCommand calls onStart, so every startService call reaches the setup
        // above.
        super.onStartCommand(intent, flags, startId);
        // The system does not recreate the service after killing it, since it needs the intent
        // extras.
        return Service.START_NOT_STICKY;
    }

    public void addTrackEvent(View view) {
        String trackEventType = (String) view.getTag(R.id.tag_track_event_type);

        if (store == null) return;
        // Only one event per undo window.
        if (layout.undoPending) return;
        if (trackEventType == null) return;

        pendingType = trackEventType;
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Example: a fix taken 10 minutes ago is used, one taken 20 minutes ago is not.
        if (location != null && location.getTime() >= Calendar.getInstance().getTimeInMillis() - maxLocationAgeMs) {
            recordEvent(location);
        } else if (locationListener == null) {

            if (layout != null) {
                // The waiting text replaces the buttons until stopLocationUpdates restores them.
                layout.pendingInfoView.setVisibility(View.VISIBLE);
                layout.actionButtons.setVisibility(View.GONE);
            }

            locationListener = new LocationListener() {
                @Override
                public final void onLocationChanged(Location location) {
                    if (location != null) {
                        // The first fix records the event, and recordEvent unregisters this
                        // listener.
                        recordEvent(location);
                    }
                }

                @Override
                public final void onProviderDisabled(String provider) {
                    // The listener stays registered, so the event is recorded once GPS is back on
                    // and a fix arrives; NEW_TASK is needed to start an activity from a service.
                    layout.collapse();
                    showToast(strings.enableGpsMessage);
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public final void onProviderEnabled(String provider) {
                }

                @Override
                public final void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Zero minimum time and distance ask for every update the provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }

    }

    private void recordEvent(Location location) {
        // When a listener was waiting, this restores and expands the buttons before the event is
        // recorded.
        stopLocationUpdates();
        if (store.addTrackEvent(trackId, pendingType, location)) {

            if (!layout.undoPending) {
                layout.undoPending = true;
                // start the undo countdown from zero
                UndoTimer undoTimer = layout.undoTimer;
                // Empties the progress bar before the countdown that TickTask then advances.
                undoTimer.elapsedMs = 0;
                undoTimer.updateProgress();
                // The first tick comes after one tick interval.
                undoTimer.handler.postDelayed(undoTimer.tickTask, undoTimer.tickIntervalMs);
                if (undoTimer.listener != null) undoTimer.listener.onUndoStarted();
            }

            // Only a successful insert shows a toast; a failed insert is silent.
            showToast(strings.addSuccessMessage);
        }
        pendingType = null;
    }

    private void stopLocationUpdates() {
        // The listener is non-null only while the service is waiting for a fix.
        if (locationListener != null) {

            if (layout != null) {
                layout.pendingInfoView.setVisibility(View.GONE);
                layout.actionButtons.setVisibility(View.VISIBLE);
                layout.expand();
            }

            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
    }

    public void undoAddingTrackEvent(View v) {
        if (store != null) {
            boolean removed = false;
            // -1 means nothing was inserted or it was already undone; it is reset to -1 so a
            // second tap does nothing.
            if (-1 != store.lastInsertedRowId && store.database != null) {
                String[] whereArgs = {String.valueOf(store.lastInsertedRowId)};
                // The table name matches TrackEventStore's, and the row is matched by its id
                // column.
                int deleted = store.database.delete("track_events", " id=?", whereArgs);
                store.lastInsertedRowId = -1;
                removed = deleted > 0;
            }
            if (removed) {
                // Stops the countdown, and via onUndoReset shows the action buttons again.
                layout.cancelUndo();
                showToast(strings.undoSuccessMessage);
            }
        }
    }

    public void restoreApp(View container) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onDestroy removes the overlay, stops GPS updates and closes the store.
        stopSelf();
        startActivity(intent);
    }

    private void showToast(CharSequence msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
