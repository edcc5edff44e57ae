/*
 * Bridges a Flutter method channel to native file logging. On attach it keeps the application
 * context, handles the channel itself and sets up NativeLogWriter in its default directory. Calls
 * from Dart can then re-point the log directory, append tagged lines, ask for the current log file
 * path, or copy this process's logcat output into a given file. Detaching drops the handler and
 * the context, so a later "init" call fails with NO_CONTEXT.
 */
package app.playback

import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * 📝 原生日志写入插件
 *
 * 使用当天日期命名（格式：YYYY-MM-DD）
 */
class NativeLogPlugin : FlutterPlugin, MethodCallHandler {

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine; both are null outside that
     * span.
     */
    private var channel: MethodChannel? = null
    private var appContext: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.ralrotor.ralrotor_app/native_log")
        channel?.setMethodCallHandler(this)

        // 初始化日志文件（传入 null 使用默认目录）
        NativeLogWriter.init(appContext!!, null)

        Log.d("NativeLogPlugin", "✅ NativeLogPlugin 已初始化")
        // Written after init, so the line goes into the daily file init has just chosen, not only
        // to logcat.
        NativeLogWriter.write("NativeLogPlugin", "NativeLogPlugin 已初始化")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
        Log.d("NativeLogPlugin", "🛑 NativeLogPlugin 已清理")
    }

    /**
     * Each branch answers result once; an unknown method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                // A null or blank logDirPath makes NativeLogWriter fall back to its default
                // directory.
                val logDirPath = call.argument<String>("logDirPath")
                // The context is null only before attach or after detach; the call then fails with
                // NO_CONTEXT and the writer is not touched.
                appContext?.let {
                    NativeLogWriter.init(it, logDirPath)
                    result.success(true)
                } ?: result.error("NO_CONTEXT", "Context is null", null)
            }
            "log" -> {
                // Missing arguments get defaults, so a call with only a message still logs under
                // the tag Flutter.
                val tag = call.argument<String>("tag") ?: "Flutter"
                val message = call.argument<String>("message") ?: ""
                NativeLogWriter.write(tag, message)
                result.success(true)
            }
            "getLogFilePath" -> {
                // 🔥 确保日志文件已创建
                NativeLogWriter.ensureLogFile()
                // Null when the writer has no directory yet, because ensureLogFile then returns
                // early; Dart receives null.
                val path = NativeLogWriter.getLogFile()?.absolutePath
                result.success(path)
            }
            "dumpLogcat" -> {
                val filePath = call.argument<String>("filePath")
                // Rejects both null and whitespace-only paths before any process is started.
                if (filePath.isNullOrBlank()) {
                    result.error("INVALID_PATH", "filePath is required", null)
                } else {
                    // Runs on the calling thread, so the reply waits until the whole dump has been
                    // read and written.
                    val success = dumpLogcat(filePath)
                    result.success(success)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * 🔥 同步写入 logcat（app 相关日志）
     */
    private fun dumpLogcat(filePath: String): Boolean {
        // Returns true once the header and every line logcat printed are in the file. Any
        // exception, from starting the process to writing, is logged and returned as false rather
        // than thrown to the channel.
        return try {
            val logFile = File(filePath)
            // If this fails, the failure shows up when the file is opened, and it is caught below.
            logFile.parentFile?.mkdirs()

            // With pid 4321 the command is "logcat -d --pid=4321". Filtering by pid keeps out
            // other processes' entries, and -d makes logcat exit after printing its buffer instead
            // of following it.
            val pid = android.os.Process.myPid()

            // 使用 --pid 参数精确过滤当前进程的日志
            val command = arrayOf("logcat", "-d", "--pid=$pid")

            // 启动 logcat 进程
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()

            // 读取并直接写入文件（不需要过滤，PID 已经过滤了）
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            try {
                // printWriter truncates any existing file at filePath, so each dump replaces the
                // previous one.
                logFile.printWriter().use { writer ->
                    writer.println("=== Logcat Dump ===")
                    writer.println("Time: ${Date()}")
                    writer.println("PID: $pid")
                    writer.println("Command: ${command.joinToString(" ")}")
                    writer.println("----------------------------------------")
                    reader.use {
                        // Reads until logcat closes its output. Because stderr is merged into
                        // stdout, logcat's own error text also lands in the file.
                        reader.lineSequence().forEach { line ->
                            writer.println(line)
                        }
                    }
                }

                // 等待进程结束
                process.waitFor(5, TimeUnit.SECONDS)
            } finally {
                // Output has already been read to end of stream, so the wait normally returns at once.
                // Any process still running after 5 seconds is destroyed.
                // Also when the file cannot be opened or written: destroying the process closes the
                // pipe the reader reads.
                process.destroy()
            }

            // Reached whenever nothing above threw; the boolean from waitFor is not checked.
            Log.d("LogcatCollector", "✅ logcat 已写入: $filePath")
            NativeLogWriter.write("LogcatCollector", "logcat 已写入: $filePath")
            true
        } catch (e: Exception) {
            Log.e("LogcatCollector", "❌ logcat 写入失败: ${e.message}", e)
            NativeLogWriter.write("LogcatCollector", "logcat 写入失败: ${e.message}")
            false
        }
    }
}
