package pl.brarevo.mobile.geo.support;

import android.location.Location;

public final class GpsTimeUtils {

    /**
     * Returns the timestamp (ms) of a GPS fix, moved forward by one GPS
     * week-number rollover (1024 weeks) when the fix lags the system clock
     * by about that amount.
     */
    public static long getCorrectedTime(Location location) {
        if (location == null) {
            // A null location gives 0.
            return 0;
        }

        final long GPS_WEEK_ROLLOVER_MS = 1024L * 7 * 24 * 60 * 60 * 1000;  // 619 315 200 000
        final long MAX_DRIFT_MS          = 12    * 60 * 60 * 1000;          // 12 h

        long fixTimestamp = location.getTime();
        long wallClock    = System.currentTimeMillis();

        // Corrects only fixes about 1024 weeks behind, within 12 h either way. A fix exactly 619
        // 315 200 000 ms behind is moved up by that amount. This relies on the system clock.
        if (Math.abs(wallClock - fixTimestamp - GPS_WEEK_ROLLOVER_MS) < MAX_DRIFT_MS) {
            AppLogger.info("GPS rollover correction");
            fixTimestamp += GPS_WEEK_ROLLOVER_MS;
        }

        return fixTimestamp;
    }
}
