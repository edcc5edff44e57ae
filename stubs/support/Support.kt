// Stand-ins for androidx helpers: a box holding a value, and the profile installer's posted task
// (kind 0 writes the profile).
package support

import android.content.Context
import androidx.profileinstaller.ProfileInstaller

class Box(val value: Any?)

class ContextTask(private val context: Context?, val kind: Int) : Runnable {
    override fun run() = ProfileInstaller.writeProfile(context!!)
}
