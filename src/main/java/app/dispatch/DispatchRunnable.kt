/*
 * Bundles one deferred call as a Runnable: the integer kind picks which of several unrelated
 * actions run() performs, and target and argument are cast to the types that action needs, so a
 * mismatched pair throws ClassCastException only when run() executes. Most kinds pass argument to
 * a listener, callback, result or event sink reached through target. Others release an AudioTrack,
 * apply a playback-info update to a player, deliver a player message, move a worker back into its
 * pool, or install a seek map on a progressive period. Any kind outside 0 to 28 reports that the
 * video renderer was disabled. The three fields are read-only, so each run() works on whatever
 * state target and argument hold at that moment.
 */
package app.dispatch

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

import media.Timeline

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.media3.extractor.metadata.icy.IcyHeaders
import androidx.core.os.HandlerCompat
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.recyclerview.widget.PlaybackInfoUpdate
import androidx.room.TransactionExecutor
import androidx.work.impl.StartStopToken
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Timeline.Period
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.ConditionVariable
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.NetworkTypeObserver
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView

import player.ComponentListener
import player.DecoderStats
import player.MediaSourceHolderSnapshot
import player.PlaybackFailure
import player.PlaybackInfo
import player.PlayerImpl
import player.PlayerInternal
import player.PlayerMessage
import player.PlaylistTimeline
import player.VideoSizeEvent

import dev.fluttercommunity.plus.androidalarmmanager.AlarmService

import audio.AudioRenderer
import audio.AudioTrackConfig
import audio.DispatcherTask
import audio.RendererEventDispatcher

import analytics.AnalyticsEvent
import analytics.AnalyticsHub
import analytics.EventStamp

import callbacks.RendererCallback
import events.ListenerCall
import fonts.FontCallback
import hls.HlsPeriod
import hls.MediaChunk
import hls.StreamWrapper
import listeners.IntListener
import listing.ListResultSender
import messaging.PendingReply
import app.playback.PlaybackEventStream
import playlist.PlaylistBundle
import support.Box
import support.ContextTask
import tasks.Job
import tasks.JobOwner
import tasks.Worker
import tasks.WorkerPool

import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.webviewflutter.JavaScriptChannel

import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.Random
import java.util.concurrent.CountDownLatch

import com.google.android.exoplayer2.source.MediaPeriodId
import source.ProgressivePeriod

/**
 * Runs one of several deferred actions, chosen by [kind], on [target] with [argument].
 */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        // Scratch values shared by the branches: only kind 12 changes positionUs and mode, and
        // only kind 26 changes live. Because mode starts at 1, kind 12 reports a discontinuity
        // unless it sets mode to 0, and kind 26 uses 1 as the data type of a period that is not
        // live.
        var positionUs = C.TIME_UNSET
        var live = false
        var mode = 1
        when (kind) {

            0 -> {
                val value = (target as ValueSource).currentValue()
                (argument as IntListener).onValue(value)
            }

            1 -> {
                val command = target as Runnable
                val executor = argument as TransactionExecutor
                // scheduleNext runs in finally, so the executor moves on to its next queued
                // command even when this one throws.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            2 -> TimeLimiter.onTimeout(target as TimeLimiter?, argument as StartStopToken?)

            3 -> ConstraintTracker.notifyListeners(target as List<*>?, argument as ConstraintTracker<*>?)

            4 -> (target as AudioRendererEventListener.EventDispatcher).decoderReleased(argument as String)

            5 -> {
                // The argument must be non-null; it is opened in finally, so a thread blocked on
                // it is released even if flush or release throws.
                val conditionVariable = argument as ConditionVariable?
                try {
                    (target as AudioTrack).flush()
                    target.release()
                } finally {
                    conditionVariable!!.open()
                }
            }

            6 -> (argument as NetworkTypeObserver.Listener).onNetworkTypeChanged((target as NetworkTypeObserver).networkType)

            // Passes cancellation from the settable future to the future it depends on; false
            // means a task that is already running is not interrupted.
            7 -> if ((target as SettableFuture<*>).isCancelled) (argument as ListenableFuture<*>).cancel(false)

            8 -> (target as VideoRendererEventListener.EventDispatcher).videoSizeChanged(argument as VideoSize)

            9 -> (target as VideoRendererEventListener.EventDispatcher).decoderReleased(argument as String)

            10 -> (target as VideoRendererEventListener.EventDispatcher).videoCodecError(argument as Exception)

            // Looks up the listener method by reflection, makes it accessible, and calls it on
            // target with the SurfaceTexture argument.
            11 -> SphericalGLSurfaceView::class.java.getDeclaredMethod("onSurfaceTextureAvailable", SurfaceTexture::class.java).apply { isAccessible = true }.invoke(target, argument)

            12 -> {
                val player = target as PlayerImpl
                val update = argument as PlaybackInfoUpdate
                // Each update acknowledges some of the operations the player has queued, and the
                // update is applied only once none remain. For example, 3 pending minus 2
                // acknowledged leaves 1, so only the discontinuity flag below is recorded.
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                // The discontinuity is recorded even while acks remain, so a later update that
                // brings the count to zero still reports it.
                if (update.positionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.hasPendingDiscontinuity = true
                }
                if (remainingAcks == 0) {
                    val timeline: Timeline = (update.playbackInfo as PlaybackInfo).timeline
                    // Going from a non-empty timeline to an empty one clears the masked window
                    // index and position.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingWindowIndex = C.INDEX_UNSET
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        // Each child timeline is copied onto the media source holder at the same
                        // index; checkState throws IllegalStateException if the two counts differ.
                        val list = Arrays.asList(*(timeline as PlaylistTimeline).timelines)
                        Assertions.checkState(list.size == player.mediaSourceHolders.size)
                        for (index in 0 until list.size) {
                            (player.mediaSourceHolders.get(index) as MediaSourceHolderSnapshot).timeline = list[index]
                        }
                    }
                    if (player.hasPendingDiscontinuity) {
                        // A discontinuity in the current period whose start equals the current
                        // position is not reported (mode 0).
                        if ((update.playbackInfo as PlaybackInfo).periodId.equals(player.playbackInfo.periodId)
                            && (update.playbackInfo as PlaybackInfo).discontinuityStartPositionUs == player.playbackInfo.positionUs
                        ) {
                            mode = 0
                        }
                        if (mode != 0) {
                            // For a period that is not an ad, the period-relative start becomes a
                            // window position. For example, a start of 2,000,000 µs plus
                            // positionInWindowUs of 500,000 gives 2,500,000. Ads and empty
                            // timelines pass the start unchanged.
                            if (!timeline.isEmpty() && !(update.playbackInfo as PlaybackInfo).periodId.isAd()) {
                                val info = update.playbackInfo as PlaybackInfo
                                val periodId: MediaPeriodId = info.periodId
                                val startPositionUs = info.discontinuityStartPositionUs
                                val periodUid = periodId.periodUid
                                val period: Period = player.period
                                timeline.getPeriodByUid(periodUid, period)
                                positionUs = startPositionUs + period.positionInWindowUs
                            } else {
                                positionUs = (update.playbackInfo as PlaybackInfo).discontinuityStartPositionUs
                            }
                        }
                    } else {
                        // With no pending discontinuity, no position is reported.
                        positionUs = C.TIME_UNSET
                        mode = 0
                    }
                    // The flag is cleared before the update so it does not carry over to the next
                    // one; mode != 0 tells updatePlaybackInfo whether a position discontinuity
                    // happened.
                    player.hasPendingDiscontinuity = false
                    player.updatePlaybackInfo(
                        update.playbackInfo as PlaybackInfo, Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE, mode != 0,
                        player.pendingDiscontinuityReason, positionUs, C.INDEX_UNSET, false
                    )
                }
            }

            13 -> {
                val message = argument as PlayerMessage
                (target as PlayerInternal).javaClass
                try {
                    // The cancel state is read under the message's monitor: a message cancelled
                    // after it was posted is dropped, its handler not called.
                    if (synchronized(message) { message.isCanceled }) return
                    try {
                        // markAsProcessed runs in finally, so the message is marked processed even
                        // when its handler throws.
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markAsProcessed(true)
                    }
                } catch (e: PlaybackFailure) {
                    // A PlaybackFailure from the handler is logged, then rethrown on this thread
                    // wrapped in RuntimeException.
                    Log.e(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    throw RuntimeException(e)
                }
            }

            14 -> {
                val latch = argument as CountDownLatch?
                AlarmService.executeAlarm(target as Intent?, latch)
            }

            15 -> {
                val dispatcher = target as RendererEventDispatcher
                val counters = argument as DecoderStats
                // Entering and leaving the counters' monitor waits until no other thread holds it
                // before the event is sent.
                synchronized(counters) {}
                val listener: ComponentListener = dispatcher.listener
                val analytics: AnalyticsHub = listener.player.analytics
                // The event is stamped with the period the player is currently reading, which may
                // be null.
                analytics.sendEvent(
                    analytics.eventStampFor(analytics.periodQueue.readingPeriodId as MediaPeriodId?),
                    AnalyticsListener.EVENT_AUDIO_DISABLED,
                    AnalyticsEvent(6)
                )
            }

            16 -> {
                val config = argument as AudioTrackConfig?
                val dispatcher: RendererEventDispatcher =
                    ((target as RendererCallback).renderer as AudioRenderer).eventDispatcher
                // Without a handler nothing is posted and the config is dropped.
                val handler: Handler? = dispatcher.handler
                if (handler != null) {
                    handler.post(DispatcherTask(dispatcher, config, 2))
                }
            }

            17 -> (target as PendingReply).result.success(argument)

            18 -> {
                (target as ProfileInstallerInitializer).javaClass
                // On API 28 and above the main-looper handler is asynchronous; older versions get
                // a plain main-looper handler.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) HandlerCompat.createAsync(Looper.getMainLooper())
                else Handler(Looper.getMainLooper())
                // The delay is 5000 to 5999 ms.
                handler.postDelayed(ContextTask(argument as Context?, 0), (Random().nextInt(1000) + 5000).toLong())
            }

            19 -> {
                val stream = target as PlaybackEventStream
                try {
                    // A null sink skips the send but still prints. Any exception, including a
                    // ClassCastException from an argument that is not a map, is printed instead of
                    // thrown.
                    val sink: EventChannel.EventSink? = stream.eventSink
                    sink?.success(argument)
                    println("\ud83d\udce4 [PlaybackEventStream] Event sent: " + (argument as Map<*, *>).get("type"))
                } catch (e: Exception) {
                    println("\u274c [PlaybackEventStream] Failed to send event: " + e.message)
                }
            }

            20 -> JavaScriptChannel.deliverMessage(target as JavaScriptChannel?, argument as String?)

            21 -> {
                val owner: Box = (target as StreamWrapper).owner
                val chunk = argument as MediaChunk
                ((owner.value as HlsPeriod).playlistTracker.playlistBundles.get(chunk.playlistUrl) as PlaylistBundle)
                    .refresh(true)
            }

            22 -> {
                val bundle = target as PlaylistBundle
                bundle.loadPending = false
                bundle.load(argument as Uri?)
            }

            23 -> {
                val worker = target as Worker
                val job = argument as Job
                // The job's action runs before the worker records the job as current and signals
                // that it has started.
                job.action.run()
                worker.currentJob = job
                worker.onJobStarted.run()
            }

            24 -> {
                val pool = target as WorkerPool
                val worker = argument as Worker
                // The move from busy to idle, the job cleanup and all dispatching happen under the
                // pool's lock, so the busy set, idle set and job map change together.
                synchronized(pool) {
                    // This copy of the idle workers is taken before the freed worker is added. The
                    // loop below iterates the copy, so the freed worker is dispatched once, ahead
                    // of the others.
                    val set = HashSet(pool.idleWorkers)
                    pool.busyWorkers.remove(worker)
                    pool.idleWorkers.add(worker)
                    val job: Job? = worker.currentJob
                    val owner: Box? = job?.owner
                    // Jobs without a persistent owner are forgotten once their worker is free again
                    if (job == null || owner == null || !(owner.value as JobOwner).isPersistent()) {
                        // The id is read from currentJob, so a job whose id is null leaves
                        // jobsById unchanged.
                        if (worker.currentJob?.id() != null) {
                            pool.jobsById.remove(worker.currentJob?.id())
                        }
                    }
                    pool.dispatch(worker)
                    for (other in set) {
                        pool.dispatch(other as Worker)
                    }
                }
            }

            25 -> (target as ListResultSender).result.success(argument as ArrayList<*>?)

            26 -> {
                val period = target as ProgressivePeriod
                val headers: IcyHeaders? = period.icyHeaders
                val seekMap = argument as SeekMap
                // When ICY headers are present, seeking is disabled. The duration is still taken
                // from the original seek map.
                period.seekMap = if (headers == null) seekMap else SeekMap.Unseekable(C.TIME_UNSET)
                period.durationUs = seekMap.getDurationUs()
                // The period counts as live only when its length is unknown and the seek map reports
                // the unset duration.
                if (!period.isLengthKnown && seekMap.getDurationUs() == C.TIME_UNSET) {
                    live = true
                }
                period.isLive = live
                // mode is still 1 in this branch, so a period that is not live gets data type 1.
                period.dataType = if (live) C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE else mode
                // A prepared period reports the refreshed source info. Otherwise this seek map may
                // complete preparation.
                if (period.prepared) {
                    period.listener.onSourceInfoRefreshed(period.durationUs, seekMap.isSeekable(), period.isLive)
                } else {
                    period.maybeFinishPrepare()
                }
            }

            27 -> (target as FontCallback).onTypefaceReady(argument as Typeface?)

            28 -> {
                val dispatcher = target as RendererEventDispatcher
                val player: PlayerImpl = dispatcher.listener.player
                val event = VideoSizeEvent(argument as VideoSize?)
                player.listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, event)
            }

            else -> {
                // Kind 29 and above, and any negative kind, land here. Like kind 15, it first
                // waits on the counters' monitor, then reports video disabling with the counters
                // attached.
                val dispatcher = target as RendererEventDispatcher
                val counters = argument as DecoderStats
                synchronized(counters) {}
                val listener: ComponentListener = dispatcher.listener
                val analytics: AnalyticsHub = listener.player.analytics
                val eventStamp: EventStamp =
                    analytics.eventStampFor(analytics.periodQueue.readingPeriodId as MediaPeriodId?)
                analytics.sendEvent(eventStamp, AnalyticsListener.EVENT_VIDEO_DISABLED, ListenerCall(eventStamp, counters, 19))
            }
        }
    }
}
