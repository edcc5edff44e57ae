/*
 * Lets Flutter code hold one partial wake lock through a method channel, so the CPU keeps running
 * while the screen may turn off. Attaching to the engine stores the application context and
 * registers this handler. Detaching releases any held lock and clears the channel and context. The
 * "acquire" and "release" calls go to private helpers that catch and log every exception
 * themselves, so the channel replies true even when acquiring or releasing failed.
 */
package app.playback

import android.os.PowerManager
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * WakeLockPlugin - 原生 WakeLock 管理
 *
 * 使用 PARTIAL_WAKE_LOCK 保持 CPU 运行
 */
class WakeLockPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null
    /**
     * Holds at most one lock object, and it is replaced only when none exists or the old one is no
     * longer held.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var appContext: android.content.Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.ralrotor.ralrotor_app/wake_lock")
        channel?.setMethodCallHandler(this)
        Log.d("WakeLockPlugin", "✅ WakeLockPlugin 已初始化")
        NativeLogWriter.write("WakeLockPlugin", "WakeLockPlugin 已初始化")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Releases the lock before the channel and context are dropped, so the lock does not stay
        // held after the engine detaches.
        releaseWakeLock()
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
        Log.d("WakeLockPlugin", "🛑 WakeLockPlugin 已清理")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "acquire" -> {
                acquireWakeLock()
                result.success(true)
            }
            "release" -> {
                releaseWakeLock()
                result.success(true)
            }
            "isHeld" -> {
                // Replies false when no lock has been created yet.
                result.success(wakeLock?.isHeld ?: false)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * 获取 WakeLock
     * PARTIAL_WAKE_LOCK: 仅保持 CPU 运行，允许屏幕关闭
     */
    private fun acquireWakeLock() {
        try {
            // Before attach or after detach this returns without a lock, yet the caller still
            // receives true.
            val context = appContext ?: return
            if (wakeLock == null || !wakeLock!!.isHeld) {
                val powerManager = context.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ralrotor:playback"
                )
                // With reference counting off, one release frees the lock no matter how many times
                // it was acquired.
                wakeLock?.setReferenceCounted(false)
                wakeLock?.acquire()
                Log.d("WakeLockPlugin", "🔋 WakeLock 已获取")
                NativeLogWriter.write("WakeLockPlugin", "WakeLock 已获取")
            }
        } catch (e: Exception) {
            Log.e("WakeLockPlugin", "❌ 获取 WakeLock 失败: ${e.message}", e)
            NativeLogWriter.write("WakeLockPlugin", "获取 WakeLock 失败: ${e.message}")
        }
    }

    /**
     * 释放 WakeLock
     */
    private fun releaseWakeLock() {
        try {
            // Does nothing when no lock exists or it is already free, so repeated "release" calls
            // just reply true.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("WakeLockPlugin", "🔋 WakeLock 已释放")
                NativeLogWriter.write("WakeLockPlugin", "WakeLock 已释放")
            }
        } catch (e: Exception) {
            Log.e("WakeLockPlugin", "❌ 释放 WakeLock 失败: ${e.message}", e)
            NativeLogWriter.write("WakeLockPlugin", "释放 WakeLock 失败: ${e.message}")
        }
    }
}
