/*
 * ActionResult whose status is always OK; its message is empty by default.
 */
package pl.brarevo.mobile.geo;

public final class OkResult extends ActionResult {
    OkResult() {
        super(ActionStatus.OK);
    }

    OkResult(String message) {
        super(ActionStatus.OK, message);
    }
}
