/*
 * Bridges Flutter method channels to native Android alarm, battery-optimization and
 * background-playback features, with one handler instance per channel. onMethodCall routes each
 * call to one of four handler methods according to handlerType, and each of those switches on the
 * method name. The handlers turn channel arguments into Intents for SmartSchedulePlaybackService
 * or into AlarmReceiver broadcasts that AlarmManager fires later. They reach the AlarmManager and
 * Context through activity.exactAlarmManager. Play and stop alarms are keyed by request codes
 * derived from blockId, so scheduling the same block again replaces its earlier alarm instead of
 * adding one.
 */
package app.playback

import alarm.ExactAlarmManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.google.android.exoplayer2.Player
import com.ralrotor.ralrotor_app.AlarmReceiver
import com.ralrotor.ralrotor_app.MainActivity
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 闹钟、电池、以及播放服务相关的方法通道处理器逻辑
 * handlerType 决定本实例处理哪一个通道。
 */
class AlarmPlaybackHandler(
    @JvmField val activity: MainActivity,
    @JvmField val handlerType: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Dispatch is fixed by handlerType at construction. 0 and 1 both use the alarm/battery
     * handler, and only 1 also answers getAndroidSdkVersion. 2 is playback and 3 is exact-alarm
     * scheduling. Every other value, including negative ones, falls through to the setAlarmClock
     * handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerType) {
            0 -> handleAlarmBatteryCall(call, result, false)
            1 -> handleAlarmBatteryCall(call, result, true)
            2 -> handlePlaybackCall(call, result)
            3 -> handleExactAlarmCall(call, result)
            else -> handleAlarmClockCall(call, result)
        }
    }

    // 1. 闹钟与电池通道 (Alarm & Battery)
    fun handleAlarmBatteryCall(call: MethodCall, result: MethodChannel.Result, includeSdkVersion: Boolean) {
        // Most branches delegate to MainActivity and answer true right after the request call.
        // That true only means the request was issued, not that the user granted it, so Dart must
        // query again to learn the outcome.
        when (call.method) {
            "isIgnoringBatteryOptimizations" -> {
                result.success(activity.isIgnoringBatteryOptimizations())
            }
            "requestIgnoreBatteryOptimizations" -> {
                activity.requestIgnoreBatteryOptimizations()
                result.success(true)
            }
            "getAndroidSdkVersion" -> {
                // 只有带 SDK 版本查询的通道才支持此方法
                if (includeSdkVersion) {
                    // Answers with the raw API level as an Int, for example 31 on Android 12.
                    result.success(Build.VERSION.SDK_INT)
                } else {
                    result.notImplemented()
                }
            }
            "canScheduleExactAlarms" -> {
                result.success(activity.canScheduleExactAlarms())
            }
            "requestScheduleExactAlarmPermission" -> {
                activity.requestScheduleExactAlarmPermission()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    // 2. 背景后台播放器通道 (Playback Service)
    fun handlePlaybackCall(call: MethodCall, result: MethodChannel.Result) {
        // Playback commands are sent to the service as Intents with an action string rather than
        // by calling it directly. Only getCurrentState reads the live service object.
        when (call.method) {
            "startPlayback" -> {
                // Missing arguments fall back to defaults, so startPlayback never fails on absent
                // fields. A missing urls list becomes an empty list and is still sent to the
                // service.
                val blockId = call.argument<String>("blockId") ?: ""
                val blockName = call.argument<String>("blockName") ?: "未命名计划"
                val sourceName = call.argument<String>("sourceName") ?: "未知内容"
                val urls = call.argument<List<String>>("urls") ?: emptyList()

                val intent = Intent(activity, SmartSchedulePlaybackService::class.java).apply {
                    action = "ACTION_PLAY"
                    putExtra("blockId", blockId)
                    putExtra("blockName", blockName)
                    putExtra("sourceName", sourceName)
                    // The list is copied into an ArrayList because putStringArrayListExtra only
                    // accepts ArrayList, not a generic List.
                    putStringArrayListExtra("urls", ArrayList(urls))
                }
                // From Android O onward a service started while the app may be in the background
                // has to be started as a foreground service, and that service must then promote
                // itself with startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(intent)
                } else {
                    activity.startService(intent)
                }
                result.success(true)
            }
            "stopPlayback" -> {
                val intent = Intent(activity, SmartSchedulePlaybackService::class.java).apply {
                    action = "ACTION_STOP"
                }
                // Stop, pause and resume reuse the same service component and differ only in the
                // action string, which the service is expected to switch on.
                activity.startService(intent)
                result.success(true)
            }
            "pausePlayback" -> {
                val intent = Intent(activity, SmartSchedulePlaybackService::class.java).apply {
                    action = "ACTION_PAUSE"
                }
                activity.startService(intent)
                result.success(true)
            }
            "resumePlayback" -> {
                val intent = Intent(activity, SmartSchedulePlaybackService::class.java).apply {
                    action = "ACTION_RESUME"
                }
                activity.startService(intent)
                result.success(true)
            }
            "getCurrentState" -> {
                // If the service has no instance or no player, the let block is skipped and Dart
                // receives null instead of a map.
                val service = SmartSchedulePlaybackService.instance
                val stateMap = service?.player?.let { exoPlayer ->
                    val state = when {
                        // The order matters: isPlaying is checked before the READY state, so a
                        // ready player that is actively playing reports "playing" and not "ready".
                        exoPlayer.isPlaying -> "playing"
                        exoPlayer.playbackState == Player.STATE_BUFFERING -> "buffering"
                        exoPlayer.playbackState == Player.STATE_READY -> "ready"
                        else -> "idle"
                    }
                    mapOf(
                        "isPlaying" to exoPlayer.isPlaying,
                        "state" to state,
                        "position" to exoPlayer.currentPosition,
                        "duration" to exoPlayer.duration,
                        "blockId" to service.currentBlockId,
                        "blockName" to service.blockName,
                        "sourceName" to service.sourceName
                    )
                }
                result.success(stateMap)
            }
            else -> result.notImplemented()
        }
    }

    // 3. 精确闹钟调度通道 (Exact Alarm Schedule)
    fun handleExactAlarmCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "canScheduleExactAlarms" -> {
                val exactAlarmManager = activity.exactAlarmManager
                // Before Android 12 (S), exact alarms need no user grant, so the answer is always
                // true there.
                val canSchedule = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    exactAlarmManager.alarmManager.canScheduleExactAlarms()
                } else {
                    true
                }
                result.success(canSchedule)
            }

            "requestExactAlarmPermission" -> {
                // 打开精确闹钟权限设置页面
                val context = activity.exactAlarmManager.context
                try {
                    // On versions below S nothing is opened, yet the call still answers null just
                    // as it does on success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val intent = Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                } catch (e: Exception) {
                    // If the exact-alarm settings screen cannot be started, the app details page
                    // is opened instead. NEW_TASK is needed because the context used here may not
                    // be an Activity.
                    Log.w("ExactAlarmManager", "Failed to open exact alarm settings, opening app settings instead", e)
                    // Fallback: 打开应用详情页
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:${context.packageName}")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
                result.success(null)
            }

            "schedulePlayAlarm" -> {
                val blockId = call.argument<String>("blockId") ?: ""
                val blockName = call.argument<String>("blockName") ?: ""
                val sourceName = call.argument<String>("sourceName") ?: ""
                val urls = call.argument<List<String>>("urls") ?: emptyList()
                // A missing trigger time becomes 0, an instant long past, and AlarmManager fires
                // past RTC alarms right away.
                val triggerTime = call.argument<Long>("triggerTimeMillis") ?: 0L
                val exactAlarmManager = activity.exactAlarmManager

                val urlList = ArrayList(urls)
                println("⏰ [ExactAlarmManager] 设置播放闹钟")
                println("   blockId: $blockId")
                println("   blockName: $blockName")
                println("   sourceName: $sourceName")
                println("   urls: ${urlList.size} 个音频")
                println("   触发时间: ${ExactAlarmManager.formatTime(triggerTime)}")

                val alarmManager = exactAlarmManager.alarmManager
                // On Android 12 and later the handler checks the permission up front and answers
                // false without building any Intent. Otherwise setExactAndAllowWhileIdle would
                // throw.
                val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    println("❌ [ExactAlarmManager] 没有精确闹钟权限")
                    false
                } else {
                    val thisContext = exactAlarmManager.context
                    val alarmIntent = Intent(thisContext, AlarmReceiver::class.java).apply {
                        action = "com.ralrotor.ralrotor_app.ACTION_PLAY_ALARM"
                        putExtra("block_id", blockId)
                        putExtra("block_name", blockName)
                        putExtra("source_name", sourceName)
                        putStringArrayListExtra("urls", urlList)
                        putExtra("alarm_time", triggerTime)
                    }

                    // The request code comes from the blockId hash, so each block has one
                    // play-alarm slot. Combined with FLAG_UPDATE_CURRENT, scheduling the same
                    // block again updates the extras and replaces the earlier alarm. Different
                    // blockIds whose hashes collide would share one slot.
                    val requestCode = blockId.hashCode()
                    // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT because Android 12
                    // requires a mutability flag, while updating the extras is still allowed when
                    // the PendingIntent is fetched.
                    val pendingIntent = PendingIntent.getBroadcast(
                        thisContext, requestCode, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    try {
                        val now = System.currentTimeMillis()
                        // The delay is only logged. For example, a trigger 90000 ms after now logs
                        // 90000ms (90.0 seconds), and a past trigger gives a negative delay.
                        val delay = triggerTime - now
                        // The Format type lets a Long timestamp be passed straight to format(),
                        // which DateFormat accepts as a Number of epoch milliseconds.
                        val format: Format = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
                        Log.i("ExactAlarmManager", "⏰ 准备设置播放闹钟")
                        Log.i("ExactAlarmManager", "   当前时间: $now (${format.format(now)})")
                        Log.i("ExactAlarmManager", "   触发时间: $triggerTime (${format.format(triggerTime)})")
                        Log.i("ExactAlarmManager", "   延迟: ${delay}ms (${delay / 1000.0}秒)")
                        Log.i("ExactAlarmManager", "   Request Code: $requestCode (blockId: $blockId)")
                        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device. The
                        // AllowWhileIdle variant still fires while the device is in Doze.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                        // Recording runs only after scheduling returned without throwing, so a
                        // failed schedule is never recorded and the call answers false instead.
                        exactAlarmManager.recordPlayAlarm(blockId)
                        Log.i("ExactAlarmManager", "   使用: setExactAndAllowWhileIdle")
                        Log.i("ExactAlarmManager", "✅ 播放闹钟设置成功")
                        true
                    } catch (e: Exception) {
                        Log.e("ExactAlarmManager", "❌ 设置播放闹钟失败: ${e.message}", e)
                        false
                    }
                }
                result.success(success)
            }

            "scheduleStopAlarm" -> {
                val blockId = call.argument<String>("blockId") ?: ""
                // The stop alarm carries only the block id and time, with no urls or names.
                // AlarmReceiver tells it apart from a play alarm by its action.
                val triggerTime = call.argument<Long>("triggerTimeMillis") ?: 0L
                val exactAlarmManager = activity.exactAlarmManager

                Log.i("ExactAlarmManager", "⏰ 设置停止闹钟")
                Log.i("ExactAlarmManager", "   blockId: $blockId")
                Log.i("ExactAlarmManager", "   触发时间: ${ExactAlarmManager.formatTime(triggerTime)}")

                val alarmManager = exactAlarmManager.alarmManager
                // Uses the same permission gate as the play alarm: without the grant on Android 12
                // and later, the handler answers false and schedules nothing.
                val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    Log.e("ExactAlarmManager", "❌ 没有精确闹钟权限")
                    false
                } else {
                    val thisContext = exactAlarmManager.context
                    val alarmIntent = Intent(thisContext, AlarmReceiver::class.java).apply {
                        action = "com.ralrotor.ralrotor_app.ACTION_STOP_ALARM"
                        putExtra("block_id", blockId)
                        putExtra("alarm_time", triggerTime)
                    }

                    // 停止闹钟的请求码与播放闹钟错开
                    val requestCode = blockId.hashCode() + 1000000
                    // The code is the blockId hash plus 1000000, and Int addition wraps on
                    // overflow. For example, a hash of 42 gives a play code of 42 and a stop code
                    // of 1000042, so both alarms for one block can coexist.
                    val pendingIntent = PendingIntent.getBroadcast(
                        thisContext, requestCode, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    try {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
                        exactAlarmManager.recordStopAlarm(blockId)
                        Log.i("ExactAlarmManager", "✅ 停止闹钟设置成功")
                        Log.i("ExactAlarmManager", "   Request Code: $requestCode (blockId: $blockId)")
                        true
                    } catch (e: Exception) {
                        Log.e("ExactAlarmManager", "❌ 设置停止闹钟失败: ${e.message}", e)
                        false
                    }
                }
                result.success(success)
            }

            "cancelPlayAlarm" -> {
                // The cancel methods take no arguments, so which alarm gets cancelled is decided
                // entirely by state inside ExactAlarmManager.
                activity.exactAlarmManager.cancelPlayAlarm()
                result.success(null)
            }

            "cancelStopAlarm" -> {
                activity.exactAlarmManager.cancelStopAlarm()
                result.success(null)
            }

            "cancelAllAlarms" -> {
                val exactAlarmManager = activity.exactAlarmManager
                Log.i("ExactAlarmManager", "🔕 取消所有闹钟")
                // Play is cancelled before stop, and the call always answers null whether or not
                // anything was scheduled.
                exactAlarmManager.cancelPlayAlarm()
                exactAlarmManager.cancelStopAlarm()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    // 4. setAlarmClock 降级方案通道
    fun handleAlarmClockCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAlarmClock" -> {
                val blockId = call.argument<String>("blockId") ?: ""
                val blockName = call.argument<String>("blockName") ?: ""
                // This channel reads the key "triggerTime", while the exact-alarm channel reads
                // "triggerTimeMillis". A Dart caller using the wrong key gets 0.
                val triggerTime = call.argument<Long>("triggerTime") ?: 0L
                val exactAlarmManager = activity.exactAlarmManager

                // Get context from ExactAlarmManager
                val thisContext = exactAlarmManager.context
                // Unlike the exact-alarm path, this one checks no permission up front. Any failure
                // surfaces only through the catch below as a false result.
                Log.i("ExactAlarmManager", "⏰ [V4.3.24] 使用 setAlarmClock 设置闹钟（降级方案）")
                Log.i("ExactAlarmManager", "   blockId: $blockId")
                Log.i("ExactAlarmManager", "   blockName: $blockName")
                Log.i("ExactAlarmManager", "   触发时间: ${ExactAlarmManager.formatTime(triggerTime)}")
                val success = try {
                    // Create intent to launch the app
                    val showIntent = PendingIntent.getActivity(
                        thisContext, 0,
                        thisContext.packageManager.getLaunchIntentForPackage(thisContext.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // Create broadcast intent for the alarm
                    val alarmIntent = Intent(thisContext, AlarmReceiver::class.java).apply {
                        // The action and block_id extra match the exact play alarm's, and the
                        // request code below is computed the same way. Both paths therefore share
                        // one PendingIntent slot per block, and either can replace the other's
                        // alarm. This intent carries no urls or source name.
                        action = "com.ralrotor.ralrotor_app.ACTION_PLAY_ALARM"
                        putExtra("block_id", blockId)
                        putExtra("block_name", blockName)
                        putExtra("alarm_time", triggerTime)
                    }

                    val requestCode = blockId.hashCode()
                    val pendingIntent = PendingIntent.getBroadcast(
                        thisContext, requestCode, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // Get AlarmClockInfo
                    val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTime, showIntent)

                    // Set alarm clock
                    exactAlarmManager.alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                    // setAlarmClock also shows the alarm to the user: the showIntent is what the
                    // system opens when the user taps the alarm, and it launches the app's main
                    // entry. The play alarm is recorded just as in schedulePlayAlarm, so the same
                    // cancel calls apply to it.
                    exactAlarmManager.recordPlayAlarm(blockId)

                    Log.i("ExactAlarmManager", "✅ [V4.3.24] setAlarmClock 设置成功")
                    Log.i("ExactAlarmManager", "   状态栏将显示闹钟图标")
                    Log.i("ExactAlarmManager", "   Request Code: $requestCode")
                    true
                } catch (e: Exception) {
                    // Any exception is logged and turned into false, so Dart always gets a Boolean
                    // from this call instead of a platform error.
                    Log.e("ExactAlarmManager", "❌ [V4.3.24] setAlarmClock 设置失败: ${e.message}", e)
                    false
                }
                result.success(success)
            }

            else -> result.notImplemented()
        }
    }
}
