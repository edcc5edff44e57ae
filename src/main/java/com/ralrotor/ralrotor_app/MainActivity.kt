/*
 * Hosts the Flutter engine and wires up its native side. configureFlutterEngine adds three
 * plugins. It then binds one MethodChannel for each entry of METHOD_CHANNELS to an
 * AlarmPlaybackHandler that gets this activity and the entry's index. Last, it binds the playback
 * event channel to the shared PlaybackEventStream. The other methods read battery-optimization and
 * exact-alarm state, or open the system screens that change them; exactAlarmManager is built on
 * first use.
 */
package com.ralrotor.ralrotor_app

import alarm.ExactAlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.playback.AlarmPlaybackHandler
import app.playback.NativeLogPlugin
import app.playback.PlaybackEventStream
import app.playback.ScreenStatePlugin
import app.playback.WakeLockPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * The Flutter screen's host: registers the plugins and the native channels on its engine.
 */
class MainActivity : FlutterActivity() {

    companion object {
        // Index i is the channel of AlarmPlaybackHandler type i.
        val METHOD_CHANNELS = listOf("alarm", "battery", "playback", "exact_alarm", "alarm_clock")
        const val CHANNEL_PREFIX = "com.ralrotor.ralrotor_app/"
        const val PLAYBACK_EVENTS = CHANNEL_PREFIX + "playback_events"
    }

    /**
     * lazy puts off the constructor's getSystemService and getSharedPreferences calls until first
     * use, because an Activity has no base context while its fields are being initialized.
     */
    val exactAlarmManager by lazy { ExactAlarmManager(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(NativeLogPlugin())
        flutterEngine.plugins.add(ScreenStatePlugin())
        flutterEngine.plugins.add(WakeLockPlugin())

        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The index becomes the handler type, so "battery" gets type 1 and "alarm_clock" gets type
        // 4; reordering the list changes what each channel does.
        METHOD_CHANNELS.forEachIndexed { type, name ->
            MethodChannel(messenger, CHANNEL_PREFIX + name).setMethodCallHandler(AlarmPlaybackHandler(this, type))
        }
        EventChannel(messenger, PLAYBACK_EVENTS).setStreamHandler(PlaybackEventStream.getInstance())
    }

    fun isIgnoringBatteryOptimizations(): Boolean =
        (getSystemService(POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(packageName)

    fun requestIgnoreBatteryOptimizations() {
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    // Exact alarms need no grant before S.
    fun canScheduleExactAlarms(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || exactAlarmManager.alarmManager.canScheduleExactAlarms()

    /**
     * Below S there is no such screen and canScheduleExactAlarms already answers true, so nothing
     * is opened.
     */
    fun requestScheduleExactAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        }
    }
}
