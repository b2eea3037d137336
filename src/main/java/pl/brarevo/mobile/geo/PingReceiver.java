/*
 * Keeps a chain of one-shot alarms that fire once a minute: each broadcast received calls
 * schedulePing, which arms the next alarm 60 s later. GpsTracker.start registers this receiver for
 * the ping action, sets running and calls schedulePing once. stop unregisters it and cancels the
 * pending alarm.
 */
package pl.brarevo.mobile.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import pl.brarevo.mobile.geo.support.AppLogger;

public final class PingReceiver extends BroadcastReceiver {

    private final String mPingPendingIntentAction = "pl.brarevo.mobile.geo.pingPendingIntent";
    private final int mPingMinIntervalMillis = 60 * 1000; //interval between pings
    private PendingIntent mPendingPingIntent;

    private AlarmManager mAlarmManager;
    /**
     * Read and set directly by GpsTracker.start; stop acts only while this is true.
     */
    boolean running = false;
    Context context;

    PingReceiver(Context context) {

        this.context = context;

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    }

    public void stop() {
        // If unregisterReceiver throws IllegalArgumentException because the receiver is not
        // registered, the exception is ignored and the alarm cancel is skipped, but running is
        // still cleared.
        if(running) {
            AppLogger.info("stop ping interval");

            try {
                context.unregisterReceiver(this);
                mAlarmManager.cancel(mPendingPingIntent);
            } catch(IllegalArgumentException ignore) { }

            this.running = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        schedulePing();
    }

    /**
     * Flag 0 with the same action and request code returns any existing matching PendingIntent, so
     * the new alarm replaces an earlier one instead of adding a second.
     */
    void schedulePing() {
        AppLogger.info( "ping");
        Intent pingIntent = new Intent(mPingPendingIntentAction);
        mPendingPingIntent = PendingIntent.getBroadcast(context, 1, pingIntent, 0);

        long triggerTime = System.currentTimeMillis() + mPingMinIntervalMillis;
        int version = Build.VERSION.SDK_INT;

        if (version >= 21) {
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(triggerTime, mPendingPingIntent);
            mAlarmManager.setAlarmClock(clockInfo, mPendingPingIntent);
        } else if (version >= 19) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, mPendingPingIntent);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPendingPingIntent);
        }
    }
    
}
