package app.dispatch

import android.os.Handler
import com.google.android.exoplayer2.util.Util

/**
 * Device facts and time and thread helpers, handed on to ExoPlayer's Util.
 */
object Util2 {
    @JvmField
    val MANUFACTURER: String = Util.MANUFACTURER

    @JvmField
    val MODEL: String = Util.MODEL

    // The unset time -9223372036854775807 stays as it is.
    @JvmStatic
    fun toMillis(timeUs: Long): Long = Util.usToMs(timeUs)

    @JvmStatic
    fun postOrRun(handler: Handler, runnable: Runnable): Boolean = Util.postOrRun(handler, runnable)
}
