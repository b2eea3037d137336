/*
 * ActionResult whose status is always ERROR. Its message is empty unless one is given.
 */
package pl.brarevo.mobile.geo;

public final class ErrorResult extends ActionResult {

    ErrorResult() {
        super(ActionStatus.ERROR);
    }

    ErrorResult(String message) {
        super(ActionStatus.ERROR, message);
    }
}
