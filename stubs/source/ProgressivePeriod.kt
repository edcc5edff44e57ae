// Stand-in for ExoPlayer's ProgressiveMediaPeriod: what it learns from its seek map, and its
// listener (the media source).
package source

import androidx.media3.extractor.metadata.icy.IcyHeaders
import com.google.android.exoplayer2.extractor.SeekMap

class ProgressivePeriod(val icyHeaders: IcyHeaders?, val isLengthKnown: Boolean, val listener: Listener) {
    var seekMap: SeekMap? = null
    var durationUs = -9223372036854775807L
    var isLive = false
    var dataType = 1
    var prepared = false

    fun interface Listener {
        fun onSourceInfoRefreshed(durationUs: Long, isSeekable: Boolean, isLive: Boolean)
    }

    fun maybeFinishPrepare() {
        if (!prepared && seekMap != null) prepared = true
    }
}
