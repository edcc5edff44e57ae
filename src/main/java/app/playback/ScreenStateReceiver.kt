/*
 * Receives screen-on, screen-off and user-present broadcasts, logs each one, and forwards it as a
 * small map to the Flutter event sink it holds. The owner sets eventSink, registers the receiver,
 * sets registered, and later calls unregister. Unregister removes the receiver from its context
 * and drops the sink.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.plugin.common.EventChannel

/**
 * 📡 屏幕状态监听器
 *
 * 监听系统屏幕状态变化事件，并通过 EventChannel 发送到 Flutter 层
 *
 * 监听的事件：
 * - SCREEN_ON: 屏幕亮起
 * - SCREEN_OFF: 屏幕熄灭
 * - USER_PRESENT: 用户解锁完成
 */
class ScreenStateReceiver(
    val context: Context
) : BroadcastReceiver() {

    /**
     * Set by the owner before registration; events sent while it is null are still logged but
     * reach no listener.
     */
    var eventSink: EventChannel.EventSink? = null
    /**
     * Guards unregister, since Context throws when asked to unregister a receiver that is not
     * registered.
     */
    var registered = false

    /**
     * 接收屏幕状态变化广播
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, sends nothing.
        when (intent?.action) {
            Intent.ACTION_SCREEN_ON -> {
                Log.d("ScreenStateReceiver", "📱 屏幕已解锁（SCREEN_ON）")
                NativeLogWriter.write("ScreenStateReceiver", "屏幕已解锁（SCREEN_ON）")
                sendEvent("screen_on")
            }

            Intent.ACTION_SCREEN_OFF -> {
                Log.d("ScreenStateReceiver", "🔒 屏幕已锁定（SCREEN_OFF）")
                NativeLogWriter.write("ScreenStateReceiver", "屏幕已锁定（SCREEN_OFF）")
                sendEvent("screen_off")
            }

            Intent.ACTION_USER_PRESENT -> {
                Log.d("ScreenStateReceiver", "👤 用户解锁完成（USER_PRESENT）")
                NativeLogWriter.write("ScreenStateReceiver", "用户解锁完成（USER_PRESENT）")
                sendEvent("user_present")
            }
        }
    }

    /**
     * 发送事件到 Flutter
     * @param eventType 事件类型：screen_on, screen_off, user_present, monitoring_started
     */
    fun sendEvent(eventType: String) {
        // Each event carries only its type and the send time, for example type screen_off with the
        // current epoch milliseconds.
        val event = mapOf(
            "type" to eventType,
            "timestamp" to System.currentTimeMillis()
        )

        // Called from onReceive and onListen, both of which run on the main thread, where Flutter
        // expects sink calls.
        eventSink?.success(event)
        Log.d("ScreenStateReceiver", "📤 发送事件: $eventType")
        NativeLogWriter.write("ScreenStateReceiver", "发送事件: $eventType")
    }

    /**
     * 注销监听器
     */
    fun unregister() {
        if (registered) {
            try {
                // If this throws, registered stays true and the sink is kept, so a later call
                // tries again.
                context.unregisterReceiver(this)
                registered = false
                eventSink = null

                Log.d("ScreenStateReceiver", "🛑 屏幕状态监听已停止")
                NativeLogWriter.write("ScreenStateReceiver", "屏幕状态监听已停止")
            } catch (e: Exception) {
                Log.e("ScreenStateReceiver", "❌ 停止监听失败: ${e.message}", e)
                NativeLogWriter.write("ScreenStateReceiver", "停止监听失败: ${e.message}")
            }
        }
    }
}
