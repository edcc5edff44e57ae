// Stand-ins for ExoPlayer's player internals that DispatchRunnable drives: ExoPlayerImpl (PlayerImpl),
// PlaybackInfo, the playlist timeline and its holders, PlayerMessage, ExoPlayerImplInternal
// (PlayerInternal), ExoPlaybackException (PlaybackFailure), the component listener, decoder counters
// and the video size event.
package player

import analytics.AnalyticsHub
import com.google.android.exoplayer2.Timeline.Period
import com.google.android.exoplayer2.video.VideoSize
import media.Timeline
import com.google.android.exoplayer2.source.MediaPeriodId

class PlaybackInfo(
    val timeline: Timeline,
    val periodId: MediaPeriodId,
    val positionUs: Long,
    val discontinuityStartPositionUs: Long
)

class PlaylistTimeline(val timelines: Array<Timeline>) :
    Timeline(timelines.fold(emptyMap<Any, Long>()) { all, timeline -> all + timeline.periodPositionsUs })

class MediaSourceHolderSnapshot {
    var timeline: Timeline? = null
}

class PlayerImpl(
    var playbackInfo: PlaybackInfo,
    val mediaSourceHolders: List<MediaSourceHolderSnapshot>,
    val analytics: AnalyticsHub
) {
    var pendingOperationAcks = 0
    var pendingDiscontinuityReason = 0
    var hasPendingDiscontinuity = false
    var maskingWindowIndex = 0
    var maskingWindowPositionMs = 0L
    val period = Period()
    val listeners = Listeners()

    /** Takes the new info; a position discontinuity goes to the listeners as event 11. */
    fun updatePlaybackInfo(
        playbackInfo: PlaybackInfo,
        timelineChangeReason: Int,
        positionDiscontinuity: Boolean,
        positionDiscontinuityReason: Int,
        discontinuityWindowStartPositionUs: Long,
        oldMaskingMediaItemIndex: Int,
        repeatCurrentMediaItem: Boolean
    ) {
        // The timeline reason, masking index and repeat flag are ignored; ExoPlayer's version also
        // reports timeline and media item changes.
        this.playbackInfo = playbackInfo
        if (positionDiscontinuity) {
            listeners.sendEvent(11, Pair(positionDiscontinuityReason, discontinuityWindowStartPositionUs))
        }
    }

    class Listeners {
        private val listeners = mutableListOf<(Int, Any) -> Unit>()

        fun add(listener: (Int, Any) -> Unit) {
            listeners.add(listener)
        }

        fun sendEvent(eventFlag: Int, event: Any) = listeners.forEach { it(eventFlag, event) }
    }
}

class PlayerMessage(val target: Target, val type: Int, val payload: Any?) {
    var isProcessed = false
        private set
    var isDelivered = false
        private set
    var isCanceled = false

    fun interface Target {
        fun handleMessage(messageType: Int, message: Any?)
    }

    /**
     * Sets the flags but notifies no waiter; ExoPlayer's also calls notifyAll to wake blocking
     * senders.
     */
    @Synchronized
    fun markAsProcessed(isDelivered: Boolean) {
        this.isDelivered = this.isDelivered || isDelivered
        isProcessed = true
    }
}

class PlayerInternal

class PlaybackFailure(message: String) : Exception(message)

class ComponentListener(val player: PlayerImpl)

class DecoderStats

class VideoSizeEvent(val size: VideoSize?)
