// Stand-in for ExoPlayerImplInternal.PlaybackInfoUpdate: what one update of the playback thread says.
package androidx.recyclerview.widget

class PlaybackInfoUpdate(
    val playbackInfo: Any,
    val operationAcks: Int,
    val positionDiscontinuity: Boolean,
    val discontinuityReason: Int
)
