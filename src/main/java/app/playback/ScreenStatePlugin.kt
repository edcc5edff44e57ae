/*
 * Exposes screen-on, screen-off and unlock broadcasts to Flutter. A method channel answers control
 * calls and a screen-state query. An event channel's listen and cancel callbacks register and
 * unregister a ScreenStateReceiver, which pushes each broadcast to the stream. All of these paths
 * share the application context captured on attach. Detaching unregisters any live receiver before
 * dropping it.
 */
package app.playback

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 📡 屏幕状态检测插件
 *
 * 监听：
 * 1. SCREEN_ON - 屏幕亮起
 * 2. SCREEN_OFF - 屏幕熄灭
 * 3. USER_PRESENT - 用户解锁完成
 */
class ScreenStatePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var appContext: Context? = null
    /**
     * The receiver created by the latest onListen; cleared on cancel or detach.
     */
    private var receiver: ScreenStateReceiver? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext

        // 方法通道：控制监听启动/停止
        methodChannel = MethodChannel(binding.binaryMessenger, "com.ralrotor.ralrotor_app/screen_state")
        methodChannel?.setMethodCallHandler(this)

        // 事件通道：发送屏幕状态变化事件
        eventChannel = EventChannel(binding.binaryMessenger, "com.ralrotor.ralrotor_app/screen_state_events")
        eventChannel?.setStreamHandler(this)

        Log.d("ScreenStatePlugin", "✅ 插件已初始化")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null

        eventChannel?.setStreamHandler(null)
        eventChannel = null

        // Unregisters before dropping the reference, so the system stops delivering broadcasts to
        // a receiver the plugin no longer holds.
        receiver?.unregister()
        receiver = null

        appContext = null

        Log.d("ScreenStatePlugin", "🛑 插件已清理")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startMonitoring" -> {
                result.success(true)
            }

            "stopMonitoring" -> {
                // Stops broadcasts but keeps the receiver object; unregister does nothing when it
                // is not registered.
                receiver?.unregister()
                result.success(true)
            }

            "isScreenOn" -> {
                // Stays true when there is no context or PowerManager, or when the query throws.
                var isOn = true
                try {
                    val pm = appContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    // isInteractive is true while the device is in its interactive, screen-on
                    // state.
                    isOn = pm?.isInteractive ?: true
                } catch (e: Exception) {
                    Log.e("ScreenStatePlugin", "❌ 检查屏幕状态失败: ${e.message}", e)
                }
                result.success(isOn)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    // ==================== EventChannel.StreamHandler 实现 ====================

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Without a sink or a context nothing is registered, and the stream gets no events.
        if (events == null || appContext == null) return

        receiver = ScreenStateReceiver(appContext!!)

        if (receiver?.registered == true) {
            Log.w("ScreenStateReceiver", "已经在监听中，跳过")
            NativeLogWriter.write("ScreenStateReceiver", "已经在监听中，跳过")
        } else {
            // The sink is attached before registration, so the first broadcast and the
            // monitoring_started event can reach Flutter.
            receiver?.eventSink = events

            try {
                // Covers screen on, screen off and unlock; screen on and off broadcasts reach only
                // receivers registered at runtime from code.
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_USER_PRESENT)
                }

                // Android 8.0 and later go through PlatformCompat.registerReceiverCompat; earlier
                // versions use the plain Context call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PlatformCompat.registerReceiverCompat(receiver!!.context, receiver!!, filter)
                } else {
                    receiver!!.context.registerReceiver(receiver, filter)
                }

                // Set only after registration succeeded, so unregister never tries to remove a
                // receiver that was not accepted.
                receiver!!.registered = true
                Log.d("ScreenStateReceiver", "✅ 屏幕状态监听已启动")
                NativeLogWriter.write("ScreenStateReceiver", "屏幕状态监听已启动")
                receiver!!.sendEvent("monitoring_started")

            } catch (e: Exception) {
                Log.e("ScreenStateReceiver", "❌ 启动监听失败: ${e.message}", e)
                NativeLogWriter.write("ScreenStateReceiver", "启动监听失败: ${e.message}")
                // A failed start reaches Flutter as a START_ERROR on the stream instead of being
                // thrown.
                events.error("START_ERROR", "启动监听失败: ${e.message}", null)
            }
        }

        Log.d("ScreenStatePlugin", "📡 开始发送事件流")
    }

    override fun onCancel(arguments: Any?) {
        // Cancel and detach both unregister and then drop the receiver, so after either one
        // nothing stays registered.
        receiver?.unregister()
        receiver = null

        Log.d("ScreenStatePlugin", "🛑 停止发送事件流")
    }
}
