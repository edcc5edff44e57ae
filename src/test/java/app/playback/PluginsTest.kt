/*
 * Robolectric tests that drive the native_log, screen_state and wake_lock plugins through a real
 * MainActivity engine. They call the plugins through DartSide on the engine's binary messenger, as
 * the Dart code would. Each test ends by destroying the activity, which detaches the plugins, and
 * then checks the behaviour afterwards: the plugin answers NO_CONTEXT, stops sending screen events
 * or releases the wake lock.
 */
package app.playback

import android.content.Intent
import android.os.PowerManager
import android.os.Process
import com.ralrotor.ralrotor_app.DartSide
import com.ralrotor.ralrotor_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartSide(ctl.get().flutterEngine.dartExecutor.binaryMessenger)
    /**
     * Today's log file name; the assertions below require the plugin to write exactly this name
     * into the log directory.
     */
    private val day = "native_" + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) + ".log"
    private fun types(e: DartSide.Events) = e.events.map { (it as Map<*, *>)["type"] }
    /**
     * Broadcasts reach their receivers only when the main looper idles, so each send ends with
     * idleMain.
     */
    private fun send(vararg a: String) { a.forEach { app.sendBroadcast(Intent(it)) }; DartSide.idleMain() }
    private val off = Intent.ACTION_SCREEN_OFF

    // native_log: init dirs, timestamped day-file lines, logcat dump, bad paths, NO_CONTEXT after detach.
    @Test
    fun nativeLog() {
        val dir = tmp.root
        assertEquals(true, dart.call("native_log", "init", mapOf("logDirPath" to dir.path)).value)
        dart.call("native_log", "log", mapOf("tag" to "T", "message" to "hi"))
        // With no tag, the line is written under Flutter.
        dart.call("native_log", "log", mapOf("message" to "m"))
        val f = File(dir, day)
        assertEquals(f.absolutePath, dart.call("native_log", "getLogFilePath").value)
        val lines = f.readLines()
        // The tagged line is second to last: the time to milliseconds, then [T], then the message.
        assertTrue(Regex("""\[\d\d:\d\d:\d\d\.\d{3}] \[T] hi""").matches(lines[lines.size - 2]))
        assertTrue(lines.last().endsWith("] [Flutter] m"))
        // The d directory does not exist yet, so dumpLogcat has to create it.
        val dump = File(dir, "d/dump.txt")
        assertEquals(true, dart.call("native_log", "dumpLogcat", mapOf("filePath" to dump.path)).value)
        val d = dump.readLines()
        // Indexes 0, 2 and 3 hold fixed header lines; index 1 is left unchecked.
        assertEquals(listOf("=== Logcat Dump ===", "PID: ${Process.myPid()}", "Command: logcat -d --pid=${Process.myPid()}"),
            listOf(d[0], d[2], d[3]))
        assertEquals("-".repeat(40), d.last())
        // A blank or missing filePath is refused with INVALID_PATH.
        for (p in listOf(" ", null)) assertEquals("INVALID_PATH", dart.call("native_log", "dumpLogcat", mapOf("filePath" to p)).errorCode)
        assertTrue(dart.call("native_log", "nope").notImplemented)
        // A missing or blank logDirPath falls back to app_flutter/log beside the files directory.
        for (p in listOf(null, "  ")) {
            dart.call("native_log", "init", mapOf("logDirPath" to p))
            assertEquals(File(app.filesDir.parentFile, "app_flutter/log/$day").absolutePath, dart.call("native_log", "getLogFilePath").value)
        }
        // The handler is taken before destroy, so it can be called directly once the plugin has
        // been detached.
        val h = dart.messenger.getHandler(DartSide.PREFIX + "native_log") as MethodChannel.MethodCallHandler
        ctl.destroy()
        val a = DartSide.Answer().also { h.onMethodCall(io.flutter.plugin.common.MethodCall("init", null), it) }
        assertEquals("NO_CONTEXT", a.errorCode)
    }

    // screen_state: broadcasts reach the stream while listening; stop/cancel (repeated) end it; relisten restarts it.
    @Test
    fun screenState() {
        val e = dart.listen("screen_state_events")
        send(off, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)
        assertEquals(listOf("monitoring_started", "screen_off", "screen_on", "user_present"), types(e))
        repeat(2) { assertEquals(true, dart.call("screen_state", "stopMonitoring").value) }
        send(off)
        dart.cancel("screen_state_events")
        // The screen_off sent after stop is not recorded, so the count stays at the four events
        // from before.
        assertEquals(4, e.events.size)
        // A new listen starts monitoring again, beginning with monitoring_started.
        val e2 = dart.listen("screen_state_events")
        send(off)
        // A second cancel is harmless, and the screen_off sent afterwards is not recorded.
        repeat(2) { dart.cancel("screen_state_events") }
        send(off)
        assertEquals(listOf("monitoring_started", "screen_off"), types(e2))
        val e3 = dart.listen("screen_state_events")
        ctl.destroy()
        send(off)
        // After destroy the broadcast is not delivered, which leaves only monitoring_started.
        assertEquals(1, e3.events.size)
    }

    // isScreenOn follows the PowerManager's interactive state.
    @Test
    fun isScreenOn() {
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        assertEquals(true, dart.call("screen_state", "isScreenOn").value)
        pm.setIsInteractive(false)
        assertEquals(false, dart.call("screen_state", "isScreenOn").value)
    }

    // wake_lock: one partial lock, not reference counted, released by release and by engine detach.
    @Test
    fun wakeLock() {
        dart.call("wake_lock", "acquire")
        val lock = ShadowPowerManager.getLatestWakeLock()
        dart.call("wake_lock", "acquire")
        // A second acquire reuses the same lock object instead of creating a new one.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        // mFlags is read by reflection to confirm that the lock is a partial one.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(lock, "mFlags"))
        assertEquals(true, dart.call("wake_lock", "isHeld").value)
        dart.call("wake_lock", "release")
        assertFalse(lock.isHeld)
        assertEquals(false, dart.call("wake_lock", "isHeld").value)
        dart.call("wake_lock", "acquire")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        ctl.destroy()
        // Destroying the activity releases a held lock without any release call.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
