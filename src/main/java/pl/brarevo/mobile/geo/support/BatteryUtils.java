/*
 * Reads the sticky battery broadcast to report charge as a whole percentage and charging as 1 or
 * 0; both methods return 0 when no broadcast is available.
 */
package pl.brarevo.mobile.geo.support;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatteryUtils {
    public static int getBatteryLevel(Context context) {
        // A null receiver registers nothing and only returns the last sticky battery intent.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return 0;
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = level / (float) scale;

        // The cast truncates: level 45 of scale 100 gives 45, and 2 of 3 gives 66.
        return (int) (batteryPct * 100);
    }

    public static int isCharging(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return 0;
        }

        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        return chargePlug != 0 ? 1 : 0;
    }
}
