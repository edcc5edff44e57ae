/*
 * Appends timestamped, tagged lines to one log file per calendar day, inside a directory chosen by
 * init. This singleton object holds the shared state: init sets the directory, ensureLogFile
 * derives the day's file from it, and write calls ensureLogFile before every append. A change of
 * date therefore moves writing to a new file. Until init has set a directory, write and
 * ensureLogFile do nothing and getLogFile returns null.
 */
package app.playback

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 📝 原生日志写入器
 *
 * 使用当天日期命名（格式：YYYY-MM-DD）
 */
object NativeLogWriter {

    /**
     * The current day's file; ensureLogFile replaces it when the date-based name changes.
     */
    private var logFile: File? = null
    private var logDir: File? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())

    /**
     * 初始化日志目录
     * @param context Android Context
     * @param customDir 自定义日志目录（可为 null，使用默认目录）
     */
    fun init(context: Context, customDir: String?) {
        try {
            // A blank string falls back to the default directory, the same as null.
            val dir = if (customDir != null && customDir.isNotBlank()) {
                File(customDir)
            } else {
                // 默认目录：/data/data/<package>/app_flutter/log/
                File(context.filesDir.parentFile, "app_flutter/log")
            }

            if (!dir.exists()) {
                // The mkdirs result is not checked; a directory that could not be made surfaces
                // later as a caught failure in createNewFile or write.
                dir.mkdirs()
            }

            logDir = dir
            ensureLogFile()

            Log.d("NativeLogWriter", "✅ 原生日志初始化完成: ${logFile?.absolutePath}")
            write("NativeLogWriter", "原生日志初始化完成, 目录: ${dir.absolutePath}")
        } catch (e: Exception) {
            Log.e("NativeLogWriter", "❌ 初始化原生日志失败: ${e.message}", e)
        }
    }

    /**
     * 🔥 确保日志文件存在，并根据日期自动切换文件（文件名为当天日期）
     */
    internal fun ensureLogFile() {
        try {
            val dir = logDir ?: return

            // 根据当前日期确定文件：native_2024-01-01.log
            val dateStr = dateFormat.format(Date())
            val targetFile = File(dir, "native_$dateStr.log")

            // Comparing paths switches files only when no file is chosen yet or today's name
            // differs from the held one, as happens on the first write after midnight.
            if (logFile == null || logFile!!.absolutePath != targetFile.absolutePath) {
                // 日期变化或文件不存在：创建或切换
                logFile = targetFile
                if (!targetFile.exists()) {
                    targetFile.createNewFile()
                }
            }
        } catch (e: Exception) {
            Log.e("NativeLogWriter", "❌ 创建日志文件失败: ${e.message}", e)
        }
    }

    /**
     * 写入日志
     * @param tag 日志标签
     * @param message 日志内容
     */
    fun write(tag: String?, message: String) {
        try {
            ensureLogFile()
            // Still null when there is no directory or file creation failed; the line is then
            // dropped.
            val file = logFile ?: return
            val timestamp = timeFormat.format(Date())
            val line = "[$timestamp] [$tag] $message\n"

            // Opens in append mode and closes after each line, so each line is flushed to the file
            // before write returns.
            FileWriter(file, true).use { writer ->
                writer.append(line)
                writer.flush()
            }
        } catch (e: Exception) {
            Log.e("NativeLogWriter", "❌ 写入原生日志失败: ${e.message}", e)
        }
    }

    /**
     * 获取当前日志文件
     */
    fun getLogFile(): File? = logFile
}
