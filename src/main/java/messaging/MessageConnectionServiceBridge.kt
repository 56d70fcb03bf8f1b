/*
 * Lets capture code reach the message connection service only through a nullable callback. No
 * reference to the service itself is held here.
 */
package messaging

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Joins captures to the message connection service: while it runs, the service sets
 * [refreshListener], and [refresh] nudges it on the main thread.
 */
object MessageConnectionServiceBridge {
    /** Set by the message connection service when it starts, and back to null when it stops. */
    @Volatile
    var refreshListener: (() -> Unit)? = null

    /**
     * The handler is bound to the main looper, so the nudge runs on the main thread whichever
     * thread calls refresh.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Whether the service is running is judged from the listener alone.
     */
    fun isRunning(context: Context): Boolean = refreshListener != null

    fun refresh(context: Context) {
        // The listener is read once into a local, so one cleared after this line is still called
        // once. When none is set, refresh does nothing.
        val listener = refreshListener ?: return
        mainHandler.post { listener() }
    }
}
