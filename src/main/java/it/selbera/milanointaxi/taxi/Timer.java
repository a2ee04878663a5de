/*
 * Runs a listener once after a delay on the Handler of the thread that built the Timer;
 * rescheduling replaces any pending run.
 */
package it.selbera.milanointaxi.taxi;

import android.os.Handler;

public class Timer {

    public interface TimerListener {
        void onElapsed();
    }

    private final TimerListener mListener;
    private final Handler mHandler;
    private final Runnable mRunnable;

    public Timer(final TimerListener listener) {

        mListener = listener;
        // A no-argument Handler binds to the current thread's Looper, so construct the Timer on a
        // thread that has one.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mListener.onElapsed();
            }
        };
    }

    public void Cancel() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void Schedule(final long delay) {
        Cancel();
        mHandler.postDelayed(mRunnable, delay);
    }

    public boolean IsScheduled() {
        // Posted runnables are queued as messages with what == 0
        return mHandler.hasMessages(0);
    }
}
