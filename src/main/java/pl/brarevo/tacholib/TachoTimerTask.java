/*
 * On each timer run, passes the current time in milliseconds to the given Tacholib's OnTimer.
 */
package pl.brarevo.tacholib;

import java.util.TimerTask;

public final class TachoTimerTask extends TimerTask {
	final Tacholib tacholib;

	public TachoTimerTask(final Tacholib tacholib) {
		this.tacholib = tacholib;
	}

	@Override
	public final void run() {
		tacholib.OnTimer(System.currentTimeMillis());
	}

}
