/*
 * Immutable value object for one tracker log entry. It groups the driver id, the event type and
 * draft flag, the time zone and timestamp, the battery state, the vehicle registration, the GPS
 * position and motion, the accuracy, the GPS delay and a free-form extras string. Every field is
 * public and final and is set once by the constructor.
 */
package pl.brarevo.mobile.geo;

/**
 * One row of geo_tracker_logs, as LogDatabase.readEntry reads it.
 */
public final class LogEntry {
    public final long id;
    public final long driverId;
    public final String type;
    public final boolean isDraft;
    public final String timezone;
    public final long timestamp;
    public final int batteryPower;
    public final boolean charging;
    public final String registrationNumber;
    public final float latitude;
    public final float longitude;
    public final float altitude;
    public final float speed;
    public final int heading;
    public final int accuracy;
    public final int gpsDelay;
    public final String extras;

    /**
     * Takes every column by position, so the arguments must follow the field order exactly.
     * Neighbouring parameters often share a type (four floats in a row, then three ints), so
     * swapping two of them still compiles and goes unnoticed.
     */
    public LogEntry(long id, long driverId, String type, boolean isDraft, String timezone, long timestamp,
                    int batteryPower, boolean charging, String registrationNumber, float latitude,
                    float longitude, float altitude, float speed, int heading, int accuracy, int gpsDelay,
                    String extras) {
        this.id = id;
        this.driverId = driverId;
        this.type = type;
        this.isDraft = isDraft;
        this.timezone = timezone;
        this.timestamp = timestamp;
        this.batteryPower = batteryPower;
        this.charging = charging;
        this.registrationNumber = registrationNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.heading = heading;
        this.accuracy = accuracy;
        this.gpsDelay = gpsDelay;
        this.extras = extras;
    }
}
