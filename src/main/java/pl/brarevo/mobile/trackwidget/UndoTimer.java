/*
 * Shows an undo countdown as a progress fill whose layout weight grows from 0 to 1 over 5 seconds.
 * TickTask runs on a Handler every 250 ms, adds to elapsedMs and reposts itself until the timeout,
 * then cancel stops it and reports onUndoReset. The service starts the countdown from outside: it
 * resets elapsedMs, calls updateProgress, posts tickTask and fires onUndoStarted.
 */
package pl.brarevo.mobile.trackwidget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import pl.brarevo.mobile.R;

public class UndoTimer extends RelativeLayout {
    private final float undoTimeoutMs = 5000;
    final long tickIntervalMs = 250;
    UndoTimerListener listener;
    private ImageView progressFill;
    /**
     * Created with the view, so ticks run on the thread that built it.
     */
    final Handler handler = new Handler();
    final TickTask tickTask = new TickTask();
    float elapsedMs = 0;

    public UndoTimer(Context context) {
        super(context);
        init(context);
    }

    public UndoTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UndoTimer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.undo_timer_layout, this);
    }

    public final void cancel() {
        handler.removeCallbacks(tickTask);
        // Both the timeout and a manual cancel end here, so the listener sees one reset event
        // either way.
        if (listener != null) listener.onUndoReset();
    }


    final void updateProgress() {
        LinearLayout.LayoutParams progressFillParams = (LinearLayout.LayoutParams) progressFill.getLayoutParams();
        // Example: after 5 ticks elapsedMs is 1250, giving weight 0.25.
        progressFillParams.weight = elapsedMs / undoTimeoutMs;
        progressFill.setLayoutParams(progressFillParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Must be found before updateProgress runs.
        progressFill = findViewById(R.id.progress_fill);
    }

    public void setUndoTimerEventListener(UndoTimerListener listener) {
        this.listener = listener;
    }

    final class TickTask implements Runnable {
        @Override
        public final void run() {
            elapsedMs += tickIntervalMs;
            updateProgress();
            // After 20 ticks elapsedMs reaches 5000, which is not below the timeout, so the
            // countdown ends.
            if (elapsedMs < undoTimeoutMs) handler.postDelayed(this, tickIntervalMs);
            else cancel();
        }
    }
}
