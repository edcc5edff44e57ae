/*
 * Runs the playback service under Robolectric, driven by calls on the playback channel and watched
 * through playback_events, the notification, the media session and the audio manager shadow. Each
 * channel call makes the app start the service with an intent. The test fetches that intent with
 * nextStartedService and hands it to the service itself. The player works on its own threads, so
 * until polls while advancing the main looper, and events posted there are seen only after idling
 * it.
 */
package com.ralrotor.ralrotor_app

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.session.ISessionCallback
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import app.playback.ForegroundDowngradeTask
import app.playback.PlaybackListener
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.time.Duration

/** Playback jobs: the "playback" channel, the service's intents, player, focus, session and notification. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule val tmp = TemporaryFolder()
    val app = RuntimeEnvironment.getApplication()
    lateinit var dart: DartSide
    lateinit var ev: DartSide.Events
    /**
     * Every service built through svc lands here so tearDown destroys it. A test that destroys one
     * early removes it first, so it is not destroyed twice.
     */
    val ctls = mutableListOf<ServiceController<SmartSchedulePlaybackService>>()
    val main get() = shadowOf(Looper.getMainLooper())
    val args = mapOf("blockId" to "b1", "blockName" to "N", "sourceName" to "S")
    @Before fun setUp() { dart = DartSide.start().second; ev = dart.listen("playback_events") }
    @After fun tearDown() { ctls.forEach { it.destroy() }; dart.cancel("playback_events") }
    fun wav(n: String, secs: Int = 14400): String {
        // Data bytes for mono 16-bit 44100 Hz audio: 44100 × 2 = 88200 per second. The default
        // 14400 s gives 1,270,080,000, which still fits the header's signed 32-bit fields; secs =
        // 2 gives 176400.
        val d = 88200 * secs
        val f = File(tmp.root, n)
        RandomAccessFile(f, "rw").use {
            it.write(ByteBuffer.allocate(44).order(LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + d)
                .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(d).array())
            it.setLength(44L + d)
        }
        return Uri.fromFile(f).toString()
    }
    fun svc(i: Intent? = null) = Robolectric.buildService(SmartSchedulePlaybackService::class.java, i).also { ctls += it }.create()
    /**
     * The channel call only sends the start intent; building the service and delivering that
     * intent with start id 1 is left to the test.
     */
    fun start(vararg urls: String): SmartSchedulePlaybackService {
        dart.call("playback", "startPlayback", args + ("urls" to urls.toList()))
        return svc(shadowOf(app).nextStartedService).startCommand(0, 1).get()
    }
    fun cmd(s: SmartSchedulePlaybackService, m: String, a: Map<String, Any?>? = null) {
        // Same route as start, but for a service that already exists, with start id 2.
        dart.call("playback", m, a); s.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    }
    fun until(ok: () -> Boolean) {
        // Gives up after 10 s of real time. Each round advances the main looper 10 ms and sleeps
        // 10 ms so player threads can progress. The final assertTrue turns a timeout into a
        // failure.
        val end = System.nanoTime() + 10_000_000_000
        while (!ok() && System.nanoTime() < end) { main.idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
        assertTrue(ok())
    }
    fun acts() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001).actions
    /**
     * Replays the intent saved in action i's pending intent, as a tap on that button would deliver
     * it.
     */
    fun act(i: Int, s: SmartSchedulePlaybackService) = s.onStartCommand(shadowOf(acts()[i].actionIntent).savedIntent, 0, 3)
    fun state() = (dart.call("playback", "getCurrentState").value as Map<*, *>?)?.get("state")
    fun errs() = ev.ofType("error").map { it["errorCode"] to it["errorMessage"] }
    // Focus, foreground, ordered items, event, session state, saved block.
    @Test fun startPlaybackPlaysListInForegroundAndSavesBlock() {
        val a = wav("a"); val b = wav("b")
        val s = start(a, b)
        until { s.isPlaying }
        // A second startPlayback for the same block while it plays leaves the playlist as first
        // given, a then b.
        cmd(s, "startPlayback", args + ("urls" to listOf(a)))
        assertEquals(listOf(a, b), (0..1).map { s.player!!.getMediaItemAt(it).localConfiguration!!.uri.toString() })
        assertTrue(s.hasAudioFocus)
        assertEquals(1001, shadowOf(s).lastForegroundNotificationId)
        assertEquals(listOf("暂停", "停止"), acts().map { it.title })
        assertEquals(STATE_PLAYING, s.mediaSession!!.controller.playbackState!!.state)
        main.idle()
        val e = ev.ofType("playbackState").first { it["state"] == "playing" }
        assertEquals(listOf("b1", "N", "S"), listOf(e["blockId"], e["blockName"], e["sourceName"]))
        // A fresh service created without an intent still reports b1, so the block survived
        // destroying the first one.
        ctls.removeAt(0).destroy()
        assertEquals("b1", svc().get().currentBlockId)
    }
    // Pause/resume/stop intents, 90 s foreground downgrade and restore, getCurrentState.
    @Test fun pauseResumeStopThroughChannel() {
        val s = start(wav("a"))
        until { s.isPlaying }
        assertEquals("playing", state())
        cmd(s, "pausePlayback")
        assertEquals("播放", acts()[0].title)
        assertEquals("ready", state())
        cmd(s, "resumePlayback")
        assertEquals("暂停", acts()[0].title)
        cmd(s, "pausePlayback")
        // Nothing happens at 89999 ms after pausing, and the downgrade comes at exactly 90000 ms.
        // The notification stays posted while the service is out of the foreground.
        main.idleFor(Duration.ofMillis(89999))
        assertFalse(s.foregroundRestorePending)
        main.idleFor(Duration.ofMillis(1))
        assertTrue(shadowOf(s).isForegroundStopped && s.foregroundRestorePending)
        assertFalse(shadowOf(s).notificationShouldRemoved)
        // Resuming after the downgrade brings the service back to the foreground and clears the
        // pending flag.
        cmd(s, "resumePlayback")
        assertTrue(s.player!!.playWhenReady && !s.foregroundRestorePending && !shadowOf(s).isForegroundStopped)
        cmd(s, "stopPlayback")
        assertTrue(!s.isPlaying && !s.hasAudioFocus && shadowOf(s).isStoppedBySelf && shadowOf(s).notificationShouldRemoved)
        assertFalse(app.getSharedPreferences("smart_schedule_playback", 0).contains("current_block_id"))
        ctls.removeAt(0).destroy()
        assertNull(state())
    }
    // An empty URL list reports EMPTY_PLAYLIST and stops the service.
    @Test fun emptyListReportsErrorAndStops() {
        val s = start()
        main.idle()
        assertEquals("EMPTY_PLAYLIST", errs().single().first)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }
    // 2005 skips, end sends playbackComplete, 3003 on the last item stops; kind 1 re-prepares.
    @Test fun playerErrorsSkipOrStopAndEndCompletes() {
        // The first URL names a missing file, so 2005 is reported and playback moves on to the
        // 2-second WAV, whose end sends playbackComplete.
        val s = start(Uri.fromFile(File(tmp.root, "no.wav")).toString(), wav("a", 2))
        until { ev.ofType("playbackComplete").isNotEmpty() }
        assertEquals(listOf("2005" to "音频文件不存在"), errs())
        assertEquals("b1", ev.ofType("playbackComplete")[0]["blockId"])
        // Text under an .mp3 name is the only item, so its 3003 error has nothing to skip to and
        // the service stops itself.
        val t = File(tmp.root, "x.mp3").apply { writeText("not audio") }
        cmd(s, "startPlayback", args + ("urls" to listOf(Uri.fromFile(t).toString())))
        until { shadowOf(s).isStoppedBySelf }
        assertEquals("3003" to "不支持的音频格式", errs().last())
        assertNull(s.currentBlockId)
        // ForegroundDowngradeTask kind 1 prepares the player again and sets it to play, leaving it
        // buffering.
        ForegroundDowngradeTask(s, 1).run()
        assertTrue(s.player!!.playbackState == Player.STATE_BUFFERING && s.player!!.playWhenReady)
    }
    // Focus codes -3, -2, 1, -1 (2 ignored) through the request's listener.
    @Test fun audioFocusChangesDuckPauseResumeRelease() {
        val s = start(wav("a"))
        until { s.isPlaying }
        val am = shadowOf(app.getSystemService(AudioManager::class.java))
        val f = am.lastAudioFocusRequest.listener
        // -3 lowers the volume to 0.3 while playing on. -2 pauses but keeps focus. 1 restores full
        // volume and play. -1 pauses and abandons the very request that was made.
        f.onAudioFocusChange(-3)
        assertTrue(s.player!!.volume == 0.3f && s.isPlaying)
        f.onAudioFocusChange(-2)
        assertTrue(!s.isPlaying && s.hasAudioFocus)
        f.onAudioFocusChange(1)
        assertTrue(s.player!!.volume == 1f && s.isPlaying)
        f.onAudioFocusChange(-1)
        assertTrue(!s.isPlaying && !s.hasAudioFocus)
        assertSame(am.lastAudioFocusRequest.audioFocusRequest, am.lastAbandonedAudioFocusRequest)
        // Five codes are sent but only four named events arrive, so code 2 sends none.
        f.onAudioFocusChange(2)
        main.idle()
        assertEquals(listOf("loss_transient_can_duck", "loss_transient", "gain", "loss"), ev.ofType("audioFocusChange").map { it["focusChange"] })
    }
    // Session callbacks (the binder the system calls) and notification actions.
    @Test fun sessionControlsAndNotificationActionsReachService() {
        val s = start(wav("a"))
        until { s.isPlaying }
        val p = s.player!!
        // Reads the session's binder stub by field name so the test can call it as the system
        // would. Each call is posted, hence main.idle after it.
        val cb = ReflectionHelpers.getField<ISessionCallback>(s.mediaSession!!.mediaSession, "mCbStub")
        act(0, s)
        assertFalse(p.playWhenReady)
        cb.onSeekTo("c", 0, 0, 5000); main.idle()
        assertEquals(5000, p.currentPosition)
        cb.onPlay("c", 0, 0); main.idle()
        assertTrue(p.playWhenReady)
        cb.onPause("c", 0, 0); main.idle()
        assertFalse(p.playWhenReady)
        act(0, s)
        assertTrue(p.playWhenReady)
        // Action 1 stops playback: the block is cleared and the service stops itself. A later
        // startPlayback still reuses the same player object p.
        act(1, s)
        assertTrue(s.currentBlockId == null && shadowOf(s).isStoppedBySelf)
        cmd(s, "startPlayback", args + ("urls" to listOf(wav("b"))))
        assertTrue(s.currentBlockId == "b1" && p.playWhenReady)
        cb.onStop("c", 0, 0); main.idle()
        assertNull(s.currentBlockId)
    }
    // The player's isPlaying change starts a "playing" event each second; the change to false ends it.
    @Test fun progressTicksEverySecondWhilePlaying() {
        // A service created without an intent already has a player, so its listener can be driven
        // by hand.
        val s = svc().get()
        val l = PlaybackListener(s, s.player!!)
        fun ticks() = ev.ofType("playbackState").count { it["state"] == "playing" }
        l.onIsPlayingChanged(true); main.idle()
        main.idleFor(Duration.ofMillis(999))
        // Two playing events by 999 ms and a third at 1000 ms show the one-second period. Three
        // more seconds after the change to false add none.
        assertEquals(2, ticks())
        main.idleFor(Duration.ofMillis(1))
        assertEquals(3, ticks())
        l.onIsPlayingChanged(false); main.idleFor(Duration.ofSeconds(3))
        assertEquals(3, ticks())
    }
    // Network codes retry after 2, 4, 6 s, then skip; only auto transitions reset the count.
    @Test fun networkErrorsRetryAfterGrowingDelaysThenSkip() {
        val s = svc().get()
        val p = s.player!!
        p.setMediaItems(listOf(MediaItem.fromUri("a"), MediaItem.fromUri("b")))
        val l = PlaybackListener(s, p)
        // Each error schedules a retry whose delay grows by 2000 ms per attempt: 2000, 4000, then
        // 6000. Each delay is checked against the time of the last task scheduled on the main
        // looper.
        for ((code, delay) in listOf(2001 to 2000L, 2002 to 4000L, 2004 to 6000L)) {
            l.onPlayerError(PlaybackException("x", null, code))
            assertEquals(SystemClock.uptimeMillis() + delay, main.lastScheduledTaskTime.toMillis())
        }
        main.idle()
        assertEquals(List(3) { "网络连接失败" }, errs().map { it.second })
        // A fourth network error gets no retry: the player skips to item 1 and the count goes back
        // to 0.
        l.onPlayerError(PlaybackException("x", null, 2001))
        assertEquals(1, p.currentMediaItemIndex)
        assertEquals(0, s.retryCount)
        s.retryCount = 2
        // A seek transition keeps the count; only an automatic one resets it.
        l.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
        assertEquals(2, s.retryCount)
        l.onMediaItemTransition(null, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO)
        assertEquals(0, s.retryCount)
    }
    // A stop for another block is ignored, one for the current block stops.
    @Test fun stopMatchesBlockId() {
        val s = svc().get()
        s.currentBlockId = "b1"
        // b2 leaves b1 in place, then b1 clears it.
        for ((id, left) in listOf("b2" to "b1", "b1" to null)) {
            s.onStartCommand(Intent(app, SmartSchedulePlaybackService::class.java).setAction("ACTION_STOP").putExtra("block_id", id), 0, 1)
            assertEquals(left, s.currentBlockId)
        }
    }
}
