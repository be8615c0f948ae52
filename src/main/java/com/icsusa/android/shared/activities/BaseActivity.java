/*
 * Runs repeated requests on the main thread and logs the failed ones. A PollingTask posts its own
 * run through a main-looper handler, and each run calls request. The callback hands a value to
 * onResult, or logs an unhandled error and schedules a retry. A generation counter is read by the
 * callback and bumped by cancel, so results from runs started earlier are ignored. A successful
 * result does not reschedule on its own; a subclass keeps polling by calling schedule again.
 */
package com.icsusa.android.shared.activities;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.base.async.task.result.ResultCallback;

/**
 * Base screen with request-error logging and polling tasks.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /** Delay before a poll is retried after a failure. */
    private static final long RETRY_DELAY_MS = 30 * 1000;

    public static void logError(Throwable error, Object detail, Object continuation) {
        Log.e(TAG, "request failed: " + detail + " (" + continuation + ")", error);
    }

    /**
     * A request repeated on the main thread's schedule. Results arrive on the thread the callback
     * is called on; results of a request started before cancel() are dropped.
     */
    public abstract class PollingTask<T> {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable task = this::run;
        /**
         * Volatile because the callback compares it and may run off the main thread.
         */
        private volatile int generation;

        /**
         * @param delayMs passed through getDelay; -1 asks for its default. A delay of zero or less
         *                runs the request now. A pending run is replaced.
         */
        public void schedule(long delayMs) {
            // The base getDelay returns the value unchanged, so without an override -1 runs the
            // request at once.
            long delay = getDelay(delayMs);
            handler.removeCallbacks(task);
            if (delay <= 0) {
                handler.post(task);
            } else {
                handler.postDelayed(task, delay);
            }
        }

        /** Drops the pending run and the result of any request in flight. */
        public void cancel() {
            // Any run started earlier captured the old value, so its callback and failureAction
            // now see a mismatch and do nothing.
            generation++;
            handler.removeCallbacks(task);
        }

        public long getDelay(long requestedDelay) {
            return requestedDelay;
        }

        protected abstract void request(ResultCallback<T, Long> callback);

        /**
         * @param failureAction reschedules the poll after a failure
         */
        protected abstract void onResult(T result, long continuation, Runnable failureAction);

        /**
         * @return true if the error was handled; otherwise it is logged and the poll retried
         */
        protected boolean handleError(Throwable error, long continuation) {
            return false;
        }

        private void run() {
            final int started = generation;
            // Handed to onResult so a subclass can ask for a retry after a bad value; once cancel
            // has run it does nothing.
            final Runnable failureAction = () -> {
                if (started == generation) {
                    schedule(RETRY_DELAY_MS);
                }
            };
            request(result -> {
                if (started != generation) {
                    return;
                }
                if (!result.isError()) {
                    onResult(result.getValue(), result.getContinuation(), failureAction);
                } else if (!handleError(result.getError(), result.getContinuation())) {
                    logError(result.getError(), result.getErrorDetail(), result.getContinuation());
                    failureAction.run();
                }
            });
        }
    }
}
