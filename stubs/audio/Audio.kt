// Stand-ins for ExoPlayer's audio renderer, its event dispatcher, an audio track's config and the
// dispatcher's posted task (kind 2: the track was initialized, reported to the player's analytics).
package audio

import android.os.Handler
import player.ComponentListener
import com.google.android.exoplayer2.source.MediaPeriodId

class AudioRenderer(val eventDispatcher: RendererEventDispatcher)

class RendererEventDispatcher(val handler: Handler?, val listener: ComponentListener)

class AudioTrackConfig

class DispatcherTask(private val dispatcher: RendererEventDispatcher, private val config: AudioTrackConfig?, val kind: Int) :
    Runnable {
    override fun run() {
        val analytics = dispatcher.listener.player.analytics
        analytics.sendEvent(analytics.eventStampFor(analytics.periodQueue.readingPeriodId as MediaPeriodId?), 1031, config)
    }
}
