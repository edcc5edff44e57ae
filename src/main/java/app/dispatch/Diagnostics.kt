package app.dispatch

import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.Log

/**
 * State checks and error logging for DispatchRunnable, handed on to ExoPlayer's own.
 */
object Diagnostics {
    fun checkState(expression: Boolean) = Assertions.checkState(expression)

    fun logError(tag: String, message: String, throwable: Throwable) = Log.e(tag, message, throwable)
}
