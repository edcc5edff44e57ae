/*
 * Tests small playback helpers directly: the default DRM manager, the media source event
 * dispatcher, segment factory references, ServiceProvider kinds and the audio focus listener. In
 * the dispatcher test the handler thread's looper is paused, so each dispatch call only posts. The
 * recorders must stay empty until that looper is idled.
 */
package media.drm

import android.content.Context
import android.media.*
import android.os.*
import androidx.media3.common.DrmInitData
import androidx.media3.common.Format
import app.playback.*
import audio.AudioSessionManager
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.MediaPeriodId
import common.DefaultValue
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import semaphore.*
import source.*

@RunWith(RobolectricTestRunner::class)
class MediaHelpersTest {
    // Records each callback as a tag letter followed by its arguments, so both recorders can be
    // compared with one expected list.
    class Rec : MediaSourceEventListener {
        val got = mutableListOf<List<Any?>>()
        /**
         * MediaLoadData is flattened to its seven fields so equality compares values rather than
         * identity.
         */
        private fun add(vararg a: Any?) { got += a.map { if (it is MediaLoadData) with(it) { listOf(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, mediaStartTimeMs, mediaEndTimeMs) } else it } }
        override fun onLoadStarted(w: Int, p: MediaPeriodId?, i: LoadEventInfo?, d: MediaLoadData?) = add("s", w, p, i, d)
        override fun onLoadCompleted(w: Int, p: MediaPeriodId?, i: LoadEventInfo?, d: MediaLoadData?) = add("c", w, p, i, d)
        override fun onLoadCanceled(w: Int, p: MediaPeriodId?, i: LoadEventInfo?, d: MediaLoadData?) = add("x", w, p, i, d)
        override fun onLoadError(w: Int, p: MediaPeriodId?, i: LoadEventInfo?, d: MediaLoadData?, e: IOException?, c: Boolean) = add("e", w, p, i, d, e, c)
        override fun onDownstreamFormatChanged(w: Int, p: MediaPeriodId?, d: MediaLoadData?) = add("f", w, p, d)
        override fun onUpstreamDiscarded(w: Int, p: MediaPeriodId?, d: MediaLoadData?) = add("u", w, p, d)
    }

    // The default DRM manager gives crypto type and session by DRM data; not a Fire TV.
    @Test fun drmManagerDecidesByDrmData() {
        val m = DrmSessionManager.DEFAULT
        val drm = Format.Builder().setDrmInitData(DrmInitData(DrmInitData.SchemeData(UUID.randomUUID(), "video/mp4", byteArrayOf(1)))).build()
        val clear = Format.Builder().build()
        // Crypto type is 1 for a format with DRM init data and 0 without. A clear format gets no
        // session, while a DRM one gets a session whose error has code 6001 and an
        // UnsupportedDrmException cause.
        assertEquals(1, m.getCryptoType(drm))
        assertEquals(0, m.getCryptoType(clear))
        assertNull(m.acquireSession(null, clear))
        val e = m.acquireSession(null, drm).error!!
        assertEquals(6001, e.errorCode)
        assertTrue(e.cause is UnsupportedDrmException)
        m.prepare(); m.release()
        assertFalse(DeviceFlags.isFireTv)
    }

    // Every event reaches each listener through its handler, with window, period and ms times.
    @Test fun dispatcherSendsEachEventThroughEachHandler() {
        val t = HandlerThread("h").apply { start() }
        // Pausing the looper keeps every delivery queued, so the empty check before idling shows
        // events travel through each listener's handler.
        shadowOf(t.looper).pause()
        val recs = listOf(Rec(), Rec())
        val d = MediaSourceEventDispatcher(CopyOnWriteArrayList(recs.map { ListenerAndHandler(Handler(t.looper), it) }), 4, MediaPeriodId("p"))
        // u comes out unchanged in every event, while other times arrive divided by 1000, as 5_000
        // becomes 5 and 9_000 becomes 9.
        val i = LoadEventInfo(); val f = Format.Builder().build(); val err = IOException(); val u = -9223372036854775807L
        val data = MediaLoadData(1, 2, f, 3, "s", 5, 9)
        fun l(s: Long, e: Long) = listOf(1, 2, f, 3, "s", s, e)
        d.dispatchLoadStarted(i, 1, 2, f, 3, "s", 5_000, u)
        d.dispatchLoadCompleted(i, 1, 2, f, 3, "s", 5_000, 9_000)
        d.dispatchLoadCanceled(i, 1, 2, f, 3, "s", 5_000, 9_000)
        d.dispatchLoadError(i, 1, 2, f, 3, "s", 5_000, 9_000, err, true)
        // The default error form fills in what it is not given: track type -1, null format, reason
        // 0, null data and u for both times.
        d.dispatchLoadErrorDefault(i, 4, err, false)
        d.dispatchDownstreamFormatChanged(2, f, 3, "s", 7_000)
        d.dispatchUpstreamDiscarded(data)
        // Without a period id this throws at once on the calling thread, and nothing reaches the
        // recorders.
        assertThrows(NullPointerException::class.java) { MediaSourceEventDispatcher(d.listeners, 4, null).dispatchUpstreamDiscarded(data) }
        assertTrue(recs.all { it.got.isEmpty() })
        shadowOf(t.looper).idle()
        val p = MediaPeriodId("p")
        val want = listOf(listOf("s", 4, p, i, l(5, u)), listOf("c", 4, p, i, l(5, 9)), listOf("x", 4, p, i, l(5, 9)),
            listOf("e", 4, p, i, l(5, 9), err, true), listOf("e", 4, p, i, listOf<Any?>(4, -1, null, 0, null, u, u), err, false),
            listOf("f", 4, p, l(7, u)), listOf("u", 4, p, l(5, 9)))
        recs.forEach { assertEquals(want, it.got) }
        t.quit()
    }

    // Both segment factory references build a segment with the given id and prev.
    @Test fun segmentFactoriesBuildSegments() {
        val prev = SemaphoreSegment(1, null, 0)
        for (f in listOf(SegmentFactoryCopy.createSegmentRef, SegmentFactoryFunction.createSegmentRef)) {
            // Both references, invoked with 2 and prev, build a segment whose id reads back as 2L
            // and whose prev is the same object.
            val s = f.invoke(2, prev) as SemaphoreSegment
            assertEquals(2L, s.id)
            assertSame(prev, s.prev)
        }
    }

    // Each ServiceProvider kind builds its own service.
    @Test fun serviceProviderKinds() {
        // Kind 0 gives the PlaybackEventStream instance, kind 1 the same
        // SharedPreferencesAsyncApi.h() object on every call, and kind 2 a DefaultValue.
        assertSame(PlaybackEventStream.getInstance(), ServiceProvider(0).invoke())
        assertSame(SharedPreferencesAsyncApi.h(), ServiceProvider(1).invoke())
        assertSame(ServiceProvider(1).invoke(), ServiceProvider(1).invoke())
        assertTrue(ServiceProvider(2).invoke() is DefaultValue)
    }

    // Every focus code is forwarded to Dart; only permanent loss abandons focus.
    @Test fun audioSessionFocusForwardsAndAbandonsOnLoss() {
        val am = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
        val sent = mutableListOf<Pair<String, Any>>()
        val l = AudioFocusListener(1, AudioSessionManager(am, req) { n, v -> sent += n to v })
        // -2, 1 and even 42 are forwarded without abandoning focus. Only -1 abandons, and it uses
        // the exact request given to AudioSessionManager.
        listOf(-2, 1, 42).forEach(l::onAudioFocusChange)
        assertNull(shadowOf(am).lastAbandonedAudioFocusRequest)
        l.onAudioFocusChange(-1)
        assertSame(req, shadowOf(am).lastAbandonedAudioFocusRequest)
        // Every code reaches the callback under the name onAudioFocusChanged, in the order it was
        // given.
        assertEquals(listOf(-2, 1, 42, -1).map { "onAudioFocusChanged" to it }, sent)
    }
}
