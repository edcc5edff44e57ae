/*
 * Robolectric tests of MainActivity's alarm-related channels, called through DartSide; each
 * channel name selects an AlarmPlaybackHandler type by its index in METHOD_CHANNELS.
 * ShadowAlarmManager shows each alarm that is set, along with the saved intent and request code of
 * its PendingIntent. The tests can therefore read back exactly what would be delivered. The last
 * test hands those intents to AlarmReceiver to check the service commands it starts.
 */
package com.ralrotor.ralrotor_app

import android.app.AlarmManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pkg = "package:com.ralrotor.ralrotor_app"
    /**
     * DartSide.start gives a pair: first the activity, used to read the activities it starts, and
     * second the channel caller.
     */
    private val started = DartSide.start()
    private val activity = started.first
    private val dart = started.second
    private val manager = app.getSystemService(AlarmManager::class.java)!!
    private val am = shadowOf(manager)
    private fun alarms() = am.scheduledAlarms
    /**
     * The Intent inside an alarm's PendingIntent, holding the extras that will be broadcast.
     */
    private fun saved(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent
    private fun x(m: String, a: Map<String, Any?>? = null) = dart.call("exact_alarm", m, a).value
    /**
     * The call passes camelCase keys; the tests expect the alarm intent to carry them as
     * snake_case extras.
     */
    private fun play(id: String, t: Long) = x("schedulePlayAlarm", mapOf("blockId" to id, "blockName" to "N$id",
        "sourceName" to "S$id", "urls" to listOf("u/$id", "v"), "triggerTimeMillis" to t))
    private fun stop(id: String, t: Long) = x("scheduleStopAlarm", mapOf("blockId" to id, "triggerTimeMillis" to t))
    /**
     * Takes the next started activity, so each request call must be checked once, in order.
     */
    private fun opened(action: String) = shadowOf(activity).nextStartedActivity.let { assertEquals(action, it.action); assertEquals(pkg, it.dataString) }

    // Types 0 and 1: battery and exact-alarm state and settings screens; SDK version only on type 1.
    @Test
    fun alarmAndBatteryChannels() {
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        // Both channel names, with each state on and off, must give the same answers.
        for (ch in listOf("alarm", "battery")) for (on in listOf(true, false)) {
            pm.setIgnoringBatteryOptimizations(app.packageName, on)
            setCanScheduleExactAlarms(on)
            assertEquals(on, dart.call(ch, "isIgnoringBatteryOptimizations").value)
            assertEquals(on, dart.call(ch, "canScheduleExactAlarms").value)
            assertEquals(true, dart.call(ch, "requestIgnoreBatteryOptimizations").value)
            opened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            assertEquals(true, dart.call(ch, "requestScheduleExactAlarmPermission").value)
            opened(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            assertTrue(dart.call(ch, "nope").notImplemented)
        }
        assertEquals(35, dart.call("battery", "getAndroidSdkVersion").value)
        // Only the battery channel answers getAndroidSdkVersion.
        assertTrue(dart.call("alarm", "getAndroidSdkVersion").notImplemented)
    }

    // Type 3: exact RTC_WAKEUP play/stop alarms with snake_case extras and request codes hash / hash+1000000.
    @Test
    fun exactAlarmChannelSchedulesAlarms() {
        setCanScheduleExactAlarms(true)
        assertEquals(true, x("canScheduleExactAlarms"))
        x("requestExactAlarmPermission")
        opened(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        assertEquals(true, play("b1", 5000L))
        assertEquals(true, play("b2", 6000L))
        assertEquals(true, stop("b1", 7000L))
        // Three distinct block and kind pairs, so three alarms with none replaced.
        assertEquals(listOf(5000L, 6000L, 7000L), alarms().map { it.triggerAtTime }.sorted())
        for (a in alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type)
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.windowLengthMs)
            assertTrue(a.allowWhileIdle)
            val i = saved(a)
            val id = i.getStringExtra("block_id")!!
            assertEquals(AlarmReceiver::class.java.name, i.component!!.className)
            // alarm_time repeats the trigger time inside the intent.
            assertEquals(a.triggerAtTime, i.getLongExtra("alarm_time", 0))
            if (i.action!!.endsWith("PLAY_ALARM")) {
                // The request codes match ExactAlarmManager's cancel lookup: the block id's hash
                // for play and the hash plus 1000000 for stop, so the stop and play alarms of the
                // same id never share a code.
                assertEquals(id.hashCode(), shadowOf(a.operation).requestCode)
                assertEquals(listOf("N$id", "S$id"), listOf(i.getStringExtra("block_name"), i.getStringExtra("source_name")))
                assertEquals(listOf("u/$id", "v"), i.getStringArrayListExtra("urls"))
            } else {
                assertEquals("com.ralrotor.ralrotor_app.ACTION_STOP_ALARM", i.action)
                assertEquals("b1".hashCode() + 1000000, shadowOf(a.operation).requestCode)
            }
        }
    }

    // Refusal sets nothing; rescheduling a block replaces its alarm; each cancel removes only its own alarms.
    @Test
    fun exactAlarmRefusalReplaceAndCancel() {
        setCanScheduleExactAlarms(false)
        // Without the permission, every schedule call answers false and no alarm is set.
        assertEquals(listOf(false, false, false), listOf(x("canScheduleExactAlarms"), play("a", 1L), stop("a", 2L)))
        assertTrue(alarms().isEmpty())
        setCanScheduleExactAlarms(true)
        fun all() { play("a", 1L); play("b", 2L); play("a", 3L); stop("a", 4L); stop("b", 5L) }
        all()
        // Play a at 3 replaces play a at 1 because both use the same action and request code,
        // which leaves four alarms: 2, 3, 4 and 5.
        assertEquals(listOf(2L, 3L, 4L, 5L), alarms().map { it.triggerAtTime }.sorted())
        x("cancelPlayAlarm")
        // cancelPlayAlarm removes both recorded play ids and leaves the stop alarms in place.
        assertEquals(listOf(4L, 5L), alarms().map { it.triggerAtTime }.sorted())
        x("cancelStopAlarm")
        assertTrue(alarms().isEmpty())
        all()
        // cancelAllAlarms clears the play and stop alarms together.
        x("cancelAllAlarms")
        assertTrue(alarms().isEmpty())
    }

    // Block ids outlive the screen: a new MainActivity's cancelAllAlarms cancels the play, stop and alarm-clock
    // alarms that an earlier, destroyed one set.
    @Test
    fun cancelAllAlarmsFromReopenedApp() {
        setCanScheduleExactAlarms(true)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second activity with its own engine and channels, separate from the one set up for the
        // field.
        val firstDart = DartSide(first.get().flutterEngine.dartExecutor.binaryMessenger)
        firstDart.call("exact_alarm", "schedulePlayAlarm", mapOf("blockId" to "p", "triggerTimeMillis" to 1L))
        firstDart.call("exact_alarm", "scheduleStopAlarm", mapOf("blockId" to "p", "triggerTimeMillis" to 2L))
        firstDart.call("alarm_clock", "setAlarmClock", mapOf("blockId" to "c", "triggerTime" to 3L))
        assertEquals(3, alarms().size)
        first.destroy()
        // Canceling from a fresh activity removes all three alarms, so the ids it uses outlive the
        // destroyed activity's objects.
        DartSide.start().second.call("exact_alarm", "cancelAllAlarms")
        assertTrue(alarms().isEmpty())
        // Canceling also clears the alarm clock that was set on the alarm_clock channel.
        assertNull(manager.nextAlarmClock)
    }

    // Type 4: setAlarmClock sets an alarm clock whose show intent opens the launcher activity.
    @Test
    fun alarmClockChannel() {
        assertEquals(true, dart.call("alarm_clock", "setAlarmClock", mapOf("blockId" to "c", "blockName" to "C", "triggerTime" to 9000L)).value)
        val info = manager.nextAlarmClock
        assertEquals(9000L, info.triggerTime)
        // The show intent is an activity PendingIntent that targets MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(info.showIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(info.showIntent).isActivity)
        // The alarm clock's operation is the only scheduled alarm, and it carries the block id.
        assertEquals("c", saved(alarms().single()).getStringExtra("block_id"))
    }

    // AlarmReceiver turns fired play and stop alarms into ACTION_PLAY / ACTION_STOP service commands.
    @Test
    fun firedAlarmsCommandPlaybackService() {
        setCanScheduleExactAlarms(true)
        play("p", 1L)
        stop("p", 2L)
        // Sorting by trigger time puts the play alarm at 1 first and the stop alarm at 2 second.
        val (p, s) = alarms().sortedBy { it.triggerAtTime }.map { saved(it) }
        AlarmReceiver().onReceive(app, p)
        val c = shadowOf(app).nextStartedService
        assertEquals(SmartSchedulePlaybackService::class.java.name, c.component!!.className)
        assertEquals("ACTION_PLAY", c.action)
        // The receiver renames the snake_case extras to camelCase for the play command.
        assertEquals(listOf("p", "Np", "Sp"), listOf("blockId", "blockName", "sourceName").map { c.getStringExtra(it) })
        assertEquals(listOf("u/p", "v"), c.getStringArrayListExtra("urls"))
        AlarmReceiver().onReceive(app, s)
        // The stop command keeps the snake_case block_id key.
        shadowOf(app).nextStartedService.let { assertEquals("ACTION_STOP", it.action); assertEquals("p", it.getStringExtra("block_id")) }
    }
}
