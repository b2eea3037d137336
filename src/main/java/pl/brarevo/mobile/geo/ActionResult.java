/*
 * Immutable outcome of a tracker action: a status plus a message, which is empty when none is
 * given. Subclasses set the status to OK, GPS_PENDING or ERROR.
 */
package pl.brarevo.mobile.geo;

public class ActionResult {
    public enum ActionStatus {
        OK,
        GPS_PENDING,
        ERROR
    }

    ActionResult(ActionStatus status) {
        this.status = status;
        this.message = "";
    }

    ActionResult(ActionStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * Tracking status
     */
    public final ActionStatus status;

    /**
     * Debug info string
     */
    public final String message;
}
