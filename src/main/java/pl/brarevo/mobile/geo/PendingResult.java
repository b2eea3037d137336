/*
 * ActionResult whose status is always GPS_PENDING; storeDraftPoint puts the draft row id in its
 * message.
 */
package pl.brarevo.mobile.geo;

public final class PendingResult extends ActionResult {
    PendingResult() {
        super(ActionStatus.GPS_PENDING);
    }

    PendingResult(String message) {
        super(ActionStatus.GPS_PENDING, message);
    }
}
