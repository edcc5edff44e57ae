// Stand-ins for androidx helpers: an async main handler (handed on to HandlerCompat), a box holding
// a value, and the profile installer's posted task (kind 0 writes the profile).
package support

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import androidx.profileinstaller.ProfileInstaller

object AsyncHandlers {
    fun create(looper: Looper): Handler = HandlerCompat.createAsync(looper)
}

class Box(val value: Any?)

class ContextTask(private val context: Context?, val kind: Int) : Runnable {
    override fun run() = ProfileInstaller.writeProfile(context!!)
}
