/*
 * Robolectric tests that build a target, run DispatchRunnable(target, kind, argument) once and
 * check what the target did: its fields, listener events, analytics records or a result holder.
 * Kinds that post to a Handler on the main looper run nothing until the shadow looper is idled.
 * The tests therefore assert an empty record first and the delivered one after idle(), while kinds
 * that call straight through are checked at once.
 */
package app.dispatch

import analytics.AnalyticsHub
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.*
import android.net.Uri
import android.os.*
import android.os.SystemClock
import androidx.media3.extractor.metadata.icy.IcyHeaders
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.recyclerview.widget.PlaybackInfoUpdate
import androidx.room.TransactionExecutor
import app.playback.PlaybackEventStream
import audio.*
import callbacks.RendererCallback
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.source.MediaPeriodId
import com.google.android.exoplayer2.util.ConditionVariable
import com.google.android.exoplayer2.util.NetworkTypeObserver
import com.google.android.exoplayer2.video.*
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.google.common.util.concurrent.SettableFuture
import com.ralrotor.ralrotor_app.DartSide
import dev.fluttercommunity.plus.androidalarmmanager.AlarmService
import events.ListenerCall
import fonts.FontCallback
import hls.*
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.time.Duration
import java.util.concurrent.CountDownLatch
import listing.ListResultSender
import media.*
import messaging.PendingReply
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import player.*
import playlist.PlaylistBundle
import source.*
import support.Box
import tasks.*

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    // Long.MIN_VALUE + 1, the duration given to the seek map that seekMapArrival treats as live.
    private val U = -9223372036854775807L
    private val h = Handler(Looper.getMainLooper())
    // Shadow of the main looper: idle() runs the tasks posted through h or by the code under test,
    // and nextScheduledTaskTime shows the delayed ones.
    private val main = shadowOf(h.looper)
    // A playlist with one child timeline whose period "p" is given 500_000; the kind 12 tests
    // expect that value to be added to window-relative positions.
    private val tl = PlaylistTimeline(arrayOf(Timeline(mapOf("p" to 500_000L))))
    private fun run(t: Any?, k: Int, a: Any?) = DispatchRunnable(t, k, a).run()
    // Each analytics callback is stored in out as [periodId, code, payload], so tests can assert
    // both the code and the period it was stamped with.
    private fun player(tl: Timeline = Timeline(), n: Int = 0, pos: Long = 0, out: MutableList<Any?> = mutableListOf()) =
        PlayerImpl(PlaybackInfo(tl, MediaPeriodId("p"), pos, 0), List(n) { MediaSourceHolderSnapshot() }, AnalyticsHub { s, f, e -> out.add(listOf(s.periodId, f, e)) })
    private fun events(p: PlayerImpl) = mutableListOf<Pair<Int, Any>>().also { l -> p.listeners.add { f, e -> l += f to e } }
    private fun upd(tl: Timeline, start: Long, d: Boolean, r: Int, acks: Int = 0, id: MediaPeriodId = MediaPeriodId("p")) =
        PlaybackInfoUpdate(PlaybackInfo(tl, id, 0, start), acks, d, r)

    // Kind 12: nothing applied while acks remain; the discontinuity is reported window-relative at zero acks.
    @Test fun playbackInfoWaitsForAcksThenMapsAndReports() {
        val kids = arrayOf(Timeline(mapOf("p" to 500_000L)), Timeline(mapOf("q" to 0L)))
        val p = player(n = 2); val ev = events(p); val old = p.playbackInfo
        // Two acks are outstanding, so the first update, which settles one, leaves one and must
        // not be applied.
        p.pendingOperationAcks = 2
        val u = upd(PlaylistTimeline(kids), 2_000_000, true, 3, 1)
        run(p, 12, u)
        assertEquals(listOf(1, true, old, null), listOf(p.pendingOperationAcks, p.hasPendingDiscontinuity, p.playbackInfo, p.mediaSourceHolders[0].timeline))
        assertTrue(ev.isEmpty())
        // The second update settles the last ack and has no discontinuity of its own, yet the
        // event still carries reason 3 from the first update, at 2_000_000 plus period p's
        // 500_000, which is 2_500_000.
        run(p, 12, PlaybackInfoUpdate(u.playbackInfo, 1, false, 0))
        assertEquals(listOf(u.playbackInfo, false), listOf(p.playbackInfo, p.hasPendingDiscontinuity))
        assertEquals(kids.toList(), p.mediaSourceHolders.map { it.timeline })
        assertEquals(listOf(11 to (3 to 2_500_000L)), ev)
    }

    // Kind 12: holder count must match; same period at the held position, or no discontinuity: no event.
    @Test fun playbackInfoSizeCheckAndSuppression() {
        assertThrows(IllegalStateException::class.java) { run(player(n = 2), 12, upd(tl, 0, false, 0)) }
        val p = player(tl, 1, 2_000_000); val ev = events(p)
        // Same period and same position as the player already holds, so nothing is reported
        // although d is true.
        run(p, 12, upd(tl, 2_000_000, true, 1))
        run(p, 12, upd(tl, 7, false, 1))
        assertTrue(ev.isEmpty())
        // The update without a discontinuity is still applied; only the event is skipped.
        assertEquals(7L, p.playbackInfo.discontinuityStartPositionUs)
    }

    // Kind 12: ads and empty timelines report the raw position; going empty resets the masking.
    @Test fun playbackInfoAdAndEmptyTimeline() {
        val p = player(tl, 1); val ev = events(p)
        p.maskingWindowIndex = 3; p.maskingWindowPositionMs = 9
        // An ad period id: position 7 is reported as is, not as 500_007, and the masking index
        // stays at 3.
        run(p, 12, upd(tl, 7, true, 2, id = MediaPeriodId("p", 0, 0, 0)))
        assertEquals(3, p.maskingWindowIndex)
        // An empty timeline resets the masking index to -1 and its position to 0, and the raw 8 is
        // reported.
        run(p, 12, upd(Timeline(), 8, true, 4))
        assertEquals(listOf<Any>(-1, 0L), listOf(p.maskingWindowIndex, p.maskingWindowPositionMs))
        assertEquals(listOf(11 to (2 to 7L), 11 to (4 to 8L)), ev)
    }

    // Kind 13: message processed even when its handler throws; PlaybackFailure rethrown as RuntimeException.
    @Test fun messageProcessedAndFailureRethrown() {
        val seen = mutableListOf<Any?>(); val f = PlaybackFailure("f")
        val m = PlayerMessage({ t, x -> seen.add(listOf(t, x)); throw IllegalStateException() }, 5, "x")
        // The handler's exception escapes run, but only after the message has been marked
        // processed and delivered.
        assertThrows(IllegalStateException::class.java) { run(PlayerInternal(), 13, m) }
        assertEquals(listOf(listOf(5, "x")), seen)
        assertTrue(m.isProcessed && m.isDelivered)
        val m2 = PlayerMessage({ _, _ -> throw f }, 1, null)
        // A PlaybackFailure is wrapped, so callers see a RuntimeException with the original
        // failure as its cause.
        assertSame(f, assertThrows(RuntimeException::class.java) { run(PlayerInternal(), 13, m2) }.cause)
        assertTrue(m2.isProcessed)
    }

    // Kind 16: no handler drops the event; a handler posts it to analytics as 1031.
    @Test fun audioTrackInitializedGoesThroughHandler() {
        val out = mutableListOf<Any?>(); val p = player(out = out); val cfg = AudioTrackConfig()
        // Runs once with no handler and once with h; the run with no handler is dropped, not
        // delivered inline.
        for (x in listOf(null, h)) run(RendererCallback(AudioRenderer(RendererEventDispatcher(x, ComponentListener(p)))), 16, cfg)
        assertTrue(out.isEmpty())
        main.idle()
        // A single record after idle shows that only the run with h reached analytics.
        assertEquals(listOf(listOf(null, 1031, cfg)), out)
    }

    // Kind 19: no sink sends nothing; a non-map event still reaches the sink; neither throws.
    @Test fun eventStreamSendsToSinkOnly() {
        val s = PlaybackEventStream.getInstance(); val sink = DartSide.Events()
        s.onListen(null, sink); s.onCancel(null)
        run(s, 19, mapOf("type" to "a"))
        s.onListen(null, sink)
        // A plain string is forwarded as is; the stream does not require a map.
        run(s, 19, "x")
        s.onCancel(null)
        assertEquals(listOf("x"), sink.events)
    }

    // Kinds 24/23: freed worker served first; only persistent owners keep the id; action sees the previous job.
    @Test fun workerReleaseAndStart() {
        val seen = mutableListOf<Any?>()
        lateinit var w: Worker
        w = Worker { seen += w.currentJob }
        val a = Job({}, Box(JobOwner(true)), "a"); val b = Job({ seen += w.currentJob }, Box(JobOwner(false)), "b")
        val pool = WorkerPool(); val idle = Worker {}
        // w is busy with a, b waits in the queue and idle is free.
        pool.idleWorkers += idle; pool.busyWorkers += w; pool.queue += b
        pool.jobsById += mapOf("a" to a, "b" to b)
        w.currentJob = a
        // Releasing w hands the queued b to w rather than to the idle worker, and a stays
        // registered because its owner is persistent.
        run(pool, 24, w)
        assertEquals(listOf(b, null, setOf("a", "b")), listOf(w.currentJob, idle.currentJob, pool.jobsById.keys))
        // Releasing w again with nothing queued returns it to the idle set and drops b, whose
        // owner is not persistent.
        run(pool, 24, w)
        assertEquals(listOf(setOf("a"), setOf(idle, w)), listOf(pool.jobsById.keys, pool.idleWorkers))
        seen.clear(); w.currentJob = a
        // Starting b on w runs w's action first, which sees a, and then b's action, which sees b.
        run(w, 23, b)
        assertEquals(listOf(a, b), seen)
    }

    // Kind 26: ICY makes it unseekable; live needs unknown length and unset duration; prepared reports.
    @Test fun seekMapArrival() {
        val got = mutableListOf<Any>()
        fun period(icy: IcyHeaders?, known: Boolean) = ProgressivePeriod(icy, known) { d, s, l -> got.add(listOf(d, s, l)) }
        fun map(d: Long) = object : SeekMap.Unseekable(d) { override fun isSeekable() = true }
        val idx = map(1000); val live = map(U)
        val a = period(IcyHeaders(1, "g", "n", "u", true, 16), true)
        run(a, 26, idx)
        // With ICY headers the map is replaced by an unseekable one, while the duration of 1000
        // still comes from the map given.
        assertTrue(a.seekMap is SeekMap.Unseekable)
        assertEquals(listOf(1000L, true), listOf(a.durationUs, a.prepared))
        // Unknown length with a known duration, and known length with the unset duration: neither
        // period is live, and both keep data type 1.
        for ((k, i) in listOf(false to idx, true to live)) period(null, k).also { run(it, 26, i); assertEquals(listOf(false, 1), listOf(it.isLive, it.dataType)) }
        // Only a period that was already prepared calls back, so got receives exactly one entry,
        // from b.
        val b = period(null, false); b.prepared = true
        run(b, 26, live)
        // Unknown length and unset duration together make b live with data type 7.
        assertEquals(listOf(live, true, 7), listOf(b.seekMap, b.isLive, b.dataType))
        assertEquals(listOf(listOf(U, true, true)), got)
    }

    // Kinds that hand on to a library or stand-in (1, 4-10, 14, 17, 18, 20-22, 25, 27-29) reach their targets.
    @Test fun handOnKindsReachTheirTargets() {
        val got = mutableListOf<Any?>(); val q = ArrayDeque<Runnable>()
        val tx = TransactionExecutor { q += it }
        tx.execute { got += 1; throw IllegalStateException() }
        tx.execute { got += 2 }
        // Only the first task is queued; the second enters q only after the first has run, even
        // though the first throws.
        assertEquals(1, q.size)
        runCatching { q.removeFirst().run() }
        q.removeFirst().run()
        run(AudioRendererEventListener.EventDispatcher(h, object : AudioRendererEventListener {
            override fun onAudioDecoderReleased(n: String) { got += n } }), 4, "a")
        val track = AudioTrack.Builder().build()
        val cv = ConditionVariable()
        run(track, 5, cv)
        assertEquals(listOf(true, AudioTrack.STATE_UNINITIALIZED), listOf(cv.isOpen, track.state))
        val net = NetworkTypeObserver.getInstance(getApplication())
        run(net, 6, NetworkTypeObserver.Listener { got += "n$it" })
        for (c in listOf(true, false)) { val o = SettableFuture.create<Any>(); val i = SettableFuture.create<Any>(); if (c) o.cancel(false); run(o, 7, i); got += i.isCancelled }
        val vs = VideoSize(4, 3); val err = Exception()
        val v = VideoRendererEventListener.EventDispatcher(h, object : VideoRendererEventListener {
            override fun onVideoSizeChanged(s: VideoSize) { got += s }
            override fun onVideoDecoderReleased(n: String) { got += n }
            override fun onVideoCodecError(e: Exception) { got += e } })
        run(v, 8, vs); run(v, 9, "v"); run(v, 10, err)
        val intent = Intent("x"); val latch = CountDownLatch(1)
        // Set for kind 14 and cleared afterwards, so the static callback does not reach other
        // tests.
        AlarmService.dartCallback = java.util.function.Consumer { got += it }
        run(intent, 14, latch)
        AlarmService.dartCallback = null
        val ans = DartSide.Answer()
        run(PendingReply(ans), 17, "r"); got += ans.value
        run(ListResultSender(ans), 25, arrayListOf(9)); got += ans.value
        run(JavaScriptChannel { got += it }, 20, "js")
        run(FontCallback { got += it }, 27, Typeface.DEFAULT)
        val url = Uri.parse("http://h/a.m3u8"); val bundle = PlaylistBundle(url); bundle.loadPending = true
        run(StreamWrapper(Box(HlsPeriod(HlsPeriod.PlaylistTracker(mapOf(url to bundle))))), 21, MediaChunk(url))
        run(bundle, 22, Uri.EMPTY)
        // After kinds 21 and 22 the bundle has loaded url and then Uri.EMPTY, and it is no longer
        // pending.
        assertEquals(listOf(0L, false, listOf(url, Uri.EMPTY)), listOf(latch.count, bundle.loadPending, bundle.loadedUrls))
        val out = mutableListOf<Any?>(); val p = player(out = out); val ev = events(p); val dims = VideoSize(1, 2); val stats = DecoderStats()
        p.analytics.periodQueue.readingPeriodId = MediaPeriodId("r")
        val rd = RendererEventDispatcher(null, ComponentListener(p))
        // With no handler these two kinds still deliver at once, unlike kind 16, so both are
        // checked before idle().
        run(rd, 28, dims); run(rd, 29, stats)
        assertSame(dims, (ev.single { it.first == 25 }.second as VideoSizeEvent).size)
        // Kind 29 reaches analytics as code 1020, stamped with period r and wrapping a
        // ListenerCall whose counters are the stats given.
        val call = (out.single() as List<*>).also { assertEquals(listOf(MediaPeriodId("r"), 1020), it.take(2)) }[2] as ListenerCall
        assertEquals(listOf(stats, 19, MediaPeriodId("r")), listOf(call.counters, call.kind, call.eventStamp.periodId))
        // The ten results delivered directly, in call order; the posted ones are still pending and
        // are appended after idle.
        assertEquals(listOf(1, 2, "n${net.networkType}", true, false, intent, "r", arrayListOf(9), "js", Typeface.DEFAULT), got)
        main.idle()
        assertEquals(listOf("a", vs, "v", err), got.drop(10))
        val t0 = SystemClock.uptimeMillis()
        run(ProfileInstallerInitializer(), 18, getApplication())
        // Kind 18 posts a task delayed by 5000 to 5999 ms; idling six seconds runs it and leaves
        // nothing queued.
        assertTrue(main.nextScheduledTaskTime.toMillis() - t0 in 5000..5999)
        main.idleFor(Duration.ofSeconds(6))
        assertTrue(main.isIdle)
    }

    // Kind 11: a SurfaceTexture handed to the spherical view becomes its video surface.
    @Test fun sphericalViewTakesSurfaceTexture() {
        val view = SphericalGLSurfaceView(getApplication())
        run(view, 11, SurfaceTexture(0))
        main.idle()
        assertNotNull(view.videoSurface)
    }
}
