/*
 * Turns a touch press into clicks on a single listener, using a Handler and one reusable runnable.
 * ACTION_DOWN schedules the runnable after a fixed delay. Each run reschedules itself, first with
 * firstIntervalMs and then with repeatIntervalMs, before it clicks, and ACTION_UP or ACTION_CANCEL
 * removes it. The repeating flag, reset on every press, records whether a timed click has fired.
 */
package app.ui.panel;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

// Clicks once on release, or keeps clicking while the view is held down
public class RepeatTouchListener implements View.OnTouchListener {
    /**
     * A Handler created with no Looper argument binds to the Looper of the thread that constructs
     * it, so this listener must be created on a thread that has one.
     */
    private Handler handler = new Handler();

    private final int firstIntervalMs;
    private final int repeatIntervalMs;
    /**
     * Delay before the first timed click; a release sooner than this counts as a plain tap.
     */
    private final int pressDelayMs = 180;

    private final View.OnClickListener listener;
    private View pressedView;
    private boolean repeating = false;

    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The first reschedule uses firstIntervalMs because repeating is still false at that
            // point, and every later one uses repeatIntervalMs.
            handler.postDelayed(this, repeating ? repeatIntervalMs : firstIntervalMs);
            listener.onClick(pressedView);
            repeating = true;
        }
    };

    public RepeatTouchListener(int firstIntervalMs, int repeatIntervalMs, View.OnClickListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Null listener");
        }
        // Zero intervals are allowed; only negative values are rejected.
        if (firstIntervalMs < 0 || repeatIntervalMs < 0) {
            throw new IllegalArgumentException("Negative interval");
        }

        this.firstIntervalMs = firstIntervalMs;
        this.repeatIntervalMs = repeatIntervalMs;
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                repeating = false;
                // Any pending run is removed first, so every new press restarts the delay.
                handler.removeCallbacks(repeatRunnable);
                handler.postDelayed(repeatRunnable, pressDelayMs);
                pressedView = view;
                pressedView.setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                // Relies on a preceding ACTION_DOWN having set pressedView.
                pressedView.setPressed(false);
                pressedView = null;
                // Release clicks once unless repeats have fired; cancel never clicks.
                if (!repeating && motionEvent.getAction() == MotionEvent.ACTION_UP)
                    listener.onClick(view);
                return true;
        }

        // Other actions, such as moves, are not consumed, so repeating continues until the finger
        // lifts or the gesture is cancelled.
        return false;
    }
}
