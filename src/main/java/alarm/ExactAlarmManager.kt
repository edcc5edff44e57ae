package alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.ralrotor.ralrotor_app.AlarmReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the alarm service for AlarmPlaybackHandler, and the block ids whose play and stop alarms
 * it has set, kept in the app's SharedPreferences so that the cancel calls, which take no block id,
 * find them also from a later screen or process.
 */
class ExactAlarmManager(val context: Context) {

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val prefs = context.getSharedPreferences("exact_alarms", Context.MODE_PRIVATE)

    companion object {
        private const val PLAY_BLOCK_IDS = "play_block_ids"
        private const val STOP_BLOCK_IDS = "stop_block_ids"

        @JvmStatic
        fun formatTime(millis: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
    }

    fun recordPlayAlarm(blockId: String) = record(PLAY_BLOCK_IDS, blockId)

    fun recordStopAlarm(blockId: String) = record(STOP_BLOCK_IDS, blockId)

    // Same action and request code as schedulePlayAlarm and setAlarmClock, so each is the same PendingIntent.
    fun cancelPlayAlarm() = cancelAll(PLAY_BLOCK_IDS, "com.ralrotor.ralrotor_app.ACTION_PLAY_ALARM", 0)

    fun cancelStopAlarm() = cancelAll(STOP_BLOCK_IDS, "com.ralrotor.ralrotor_app.ACTION_STOP_ALARM", 1000000)

    private fun blockIds(key: String): Set<String> = prefs.getStringSet(key, null).orEmpty().toSet()

    private fun record(key: String, blockId: String) = prefs.edit().putStringSet(key, blockIds(key) + blockId).apply()

    private fun cancelAll(key: String, action: String, requestCodeOffset: Int) {
        blockIds(key).forEach { cancel(action, it.hashCode() + requestCodeOffset) }
        prefs.edit().remove(key).apply()
    }

    private fun cancel(action: String, requestCode: Int) {
        val intent = Intent(context, AlarmReceiver::class.java).setAction(action)
        PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let {
            alarmManager.cancel(it)
            it.cancel()
        }
    }
}
