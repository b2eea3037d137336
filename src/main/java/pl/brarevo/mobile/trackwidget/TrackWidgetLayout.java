/*
 * A floating overlay view placed through the WindowManager. Tapping its toggle button expands it
 * to full width with a fade-in, and tapping again collapses it. A long press followed by moves
 * drags it, and the position is saved to shared preferences and restored in init. It swaps its
 * action-button list for an undo panel when its UndoTimer starts, and swaps back when the timer
 * resets. It also holds the undoPending flag that the service reads and sets. Child views are
 * looked up in onFinishInflate, so the setters need inflation to be finished.
 */
package pl.brarevo.mobile.trackwidget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.brarevo.mobile.R;

public class TrackWidgetLayout extends RelativeLayout {
    UndoTimer undoTimer;
    LinearLayout actionButtons;
    /**
     * Shared with the service, which passes it to addView; x and y are pixel offsets from the
     * top-left because gravity is TOP|LEFT.
     */
    public WindowManager.LayoutParams layoutParams;
    /**
     * Set false at the start of collapse, before the fade-out ends, so a tap during the fade
     * expands again.
     */
    boolean expanded = false;
    /**
     * Set by the service when an event is recorded and cleared by onUndoReset; while true the
     * service ignores further taps on action buttons.
     */
    boolean undoPending = false;
    /**
     * Window position at the long press, the base that drag offsets are added to.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * Set by the long press and cleared on finger lift; move events reposition the window only
     * while it is set.
     */
    private boolean dragging = false;
    private LinearLayout expandedView;
    private LinearLayout undoPanel;
    private TextView undoLabelView;
    private WindowManager windowManager;
    private SharedPreferences preferences;

    public TrackWidgetLayout(Context context) {
        super(context);
        init(context);
    }

    public TrackWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrackWidgetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // TYPE_PHONE is a system overlay window type; FLAG_NOT_FOCUSABLE keeps key input going to
        // the window below.
        layoutParams = new WindowManager.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Defaults to 20,20 until a drag has saved a position.
        layoutParams.x = preferences.getInt("trackWidgetX", 20);
        layoutParams.y = preferences.getInt("trackWidgetY", 20);
    }

    private void updateLayout() {
        // Only valid once the service has added this view to the window manager.
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * timer.cancel fires onUndoReset through the listener, which clears undoPending again and
     * swaps the panels back; when nothing is pending this does nothing.
     */
    public final void cancelUndo() {
        if (undoPending) {
            undoPending = false;
            undoTimer.cancel();
        }
    }

    /**
     * The width is widened before the fade so the content has room; setListener(null) clears the
     * end listener set by collapse, because the view's animator keeps its listener for later
     * animations.
     */
    public final void expand() {
        layoutParams.width = LayoutParams.MATCH_PARENT;
        updateLayout();
        expandedView.setVisibility(View.VISIBLE);
        expandedView.animate().alpha(1).setDuration(400).setListener(null).start();
        expanded = true;
    }

    public final void collapse() {
        // Width and visibility change only after the fade ends, so the content stays laid out
        // while it fades.
        expandedView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                updateLayout();
                expandedView.setVisibility(View.GONE);
            }
        }).start();
        expanded = false;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ImageView toggleButton = findViewById(R.id.toggle_button);
        if (toggleButton != null) {
            float dp = getResources().getDisplayMetrics().density;
            // Toggle size used to keep the widget on screen while dragging; at density 2 this is
            // 240 px.
            final int viewSizePx = (int) (120 * dp);

            toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (expanded) collapse();
                    else expand();
                }
            });

            toggleButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public final boolean onLongClick(View view) {
                    dragStartX = layoutParams.x;
                    dragStartY = layoutParams.y;
                    dragging = true;
                    // Returning true consumes the long press, so no click follows it on release.
                    return true;
                }
            });

            toggleButton.setOnTouchListener(new OnTouchListener() {
                private float dragStartRawX;
                private float dragStartRawY;

                @Override
                public final boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are taken at every touch-down, and drag
                            // offsets are measured from here rather than from where the long press
                            // fired.
                            dragStartRawX = event.getRawX();
                            dragStartRawY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (dragging) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // Saved only after a real drag, so a plain tap does not rewrite
                                // the position.
                                editor.putInt("trackWidgetX", layoutParams.x);
                                editor.putInt("trackWidgetY", layoutParams.y);
                                editor.commit();
                            }
                            dragging = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (dragging) {
                                // While expanded the window spans the screen width, so only
                                // vertical movement applies.
                                if (!expanded)
                                    layoutParams.x = dragStartX + (int) (event.getRawX() - dragStartRawX);
                                layoutParams.y = dragStartY + (int) (event.getRawY() - dragStartRawY);
                                // Clamped so the widget stays on screen with room for its 120 dp
                                // size on the right and bottom.
                                layoutParams.x = Math.max(layoutParams.x, 0);
                                layoutParams.y = Math.max(layoutParams.y, 0);
                                layoutParams.x = Math.min(layoutParams.x, windowManager.getDefaultDisplay().getWidth() - viewSizePx);
                                layoutParams.y = Math.min(layoutParams.y, windowManager.getDefaultDisplay().getHeight() - viewSizePx);
                                updateLayout();
                                return true;
                            }
                    }
                    // Non-drag events are not consumed, so the button's own click and long-click
                    // detection still sees them.
                    return false;
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are resolved here, after inflation, and the timer listener is wired to them.
        undoLabelView = findViewById(R.id.undo_button_text);
        undoTimer = findViewById(R.id.undo_timer);
        expandedView = findViewById(R.id.expanded_view);
        undoPanel = findViewById(R.id.undo_panel);
        actionButtons = findViewById(R.id.action_buttons);
        pendingInfoView = findViewById(R.id.pending_info);
        // The service fires onUndoStarted directly; the timer fires onUndoReset on timeout or
        // cancel.
        undoTimer.setUndoTimerEventListener(new UndoTimerListener() {
            @Override
            public final void onUndoStarted() {
                undoPanel.setVisibility(View.VISIBLE);
                actionButtons.setVisibility(View.GONE);
            }

            @Override
            public final void onUndoReset() {
                // Clearing undoPending here lets both the timeout and cancelUndo re-enable the
                // action buttons.
                undoPending = false;
                actionButtons.setVisibility(View.VISIBLE);
                undoPanel.setVisibility(View.GONE);
            }
        });
    }

    public void setPendingInfo(String pendingInfo) {
        pendingInfoView.setText(pendingInfo);
    }

    /**
     * Set in onFinishInflate; the service shows it in place of the buttons while waiting for a GPS
     * fix.
     */
    TextView pendingInfoView;

    public void setUndoLabel(String undoLabel) {
        undoLabelView.setText(undoLabel);
    }
}
