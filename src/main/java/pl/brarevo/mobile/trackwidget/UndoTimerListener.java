/*
 * Callbacks for the start of an undo countdown and for its end or cancellation.
 */
package pl.brarevo.mobile.trackwidget;

public interface UndoTimerListener {

    void onUndoStarted();
    void onUndoReset();

}
