// Stand-in for androidx ResourcesCompat.FontCallback: told when a typeface is ready.
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onTypefaceReady(typeface: Typeface?)
}
