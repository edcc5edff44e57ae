/*
 * Checks that the launcher intent opens MainActivity, then calls one method on each method channel
 * and listens on each event channel. It asserts that exactly these ten channels are registered and
 * that each first answer is as expected.
 */
package com.ralrotor.ralrotor_app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start: MainActivity launches and every channel answers as the Dart side reaches it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startRegistersEveryChannelAndEachAnswers() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val (_, dart) = DartSide.start()
        // linkedMapOf keeps insertion order for the printed lines. screen_state_events must send
        // exactly one event on listen for single() to pass, while playback_events keeps its whole
        // list.
        val answers = linkedMapOf(
            "alarm" to dart.call("alarm", "getAndroidSdkVersion").notImplemented,
            "battery" to dart.call("battery", "getAndroidSdkVersion").value,
            "playback" to dart.call("playback", "getCurrentState").value,
            "exact_alarm" to dart.call("exact_alarm", "canScheduleExactAlarms").value,
            "alarm_clock" to dart.call("alarm_clock", "setAlarmClock", mapOf("blockId" to "b", "triggerTime" to 1L)).value,
            "native_log" to dart.call("native_log", "getLogFilePath").value,
            "screen_state" to dart.call("screen_state", "isScreenOn").value,
            "wake_lock" to dart.call("wake_lock", "isHeld").value,
            "screen_state_events" to dart.listen("screen_state_events").events.single(),
            "playback_events" to dart.listen("playback_events").events
        )
        // Compares as sets with the messenger's handler keys, so adding or dropping a channel in
        // the app fails here until this map changes too.
        assertEquals(answers.keys.map { DartSide.PREFIX + it }.toSet(), dart.messenger.handlers.keys)
        answers.forEach { (channel, answer) -> println("${DartSide.PREFIX}$channel -> $answer") }

        // alarm answers getAndroidSdkVersion with notImplemented, while battery returns 35 for the
        // same method.
        assertEquals(true, answers["alarm"])
        assertEquals(35, answers["battery"])
        assertNull(answers["playback"])
        assertEquals(true, answers["alarm_clock"])
        assertTrue((answers["native_log"] as String).endsWith(".log"))
        assertEquals(false, answers["wake_lock"])
        assertEquals("monitoring_started", (answers["screen_state_events"] as Map<*, *>)["type"])
        // exact_alarm is only checked to answer at all, not for a particular value.
        assertNotNull(answers["exact_alarm"])
    }
}
