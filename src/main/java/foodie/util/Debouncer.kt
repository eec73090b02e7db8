/*
 * Coalesces bursts of calls into one delayed run, because each call first cancels the pending
 * runnable. Example: with a 300 ms delay, calls at 0 ms and 200 ms run only the second one, at 500
 * ms.
 */
package foodie.util

import android.os.Handler
import android.os.Looper

/**
 * Runs only the last runnable handed to debounce, once delayMs has passed without another call.
 * Runnables run on the main thread.
 */
class Debouncer {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun debounce(runnable: Runnable, delayMs: Long) {
        cancel()
        pending = runnable
        handler.postDelayed(runnable, delayMs)
    }

    /**
     * Drops the pending runnable, if any.
     */
    fun cancel() {
        pending?.let { handler.removeCallbacks(it) }
        pending = null
    }
}
