/*
 * Listener contract for receiving either a text message or an elapsed time value.
 */
package pl.brarevo.mobile.geo;

public interface Callback {

    public void onMessage(String message);

    public void onElapsed(long timeMills);

}
