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
 * it has set, so that the cancel calls, which take no block id, can find them.
 */
class ExactAlarmManager(val context: Context) {

    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val playBlockIds = mutableSetOf<String>()
    val stopBlockIds = mutableSetOf<String>()

    companion object {
        @JvmStatic
        fun formatTime(millis: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
    }

    // Same action and request code as schedulePlayAlarm, so each is the same PendingIntent.
    fun cancelPlayAlarm() {
        playBlockIds.forEach { cancel("com.ralrotor.ralrotor_app.ACTION_PLAY_ALARM", it.hashCode()) }
        playBlockIds.clear()
    }

    fun cancelStopAlarm() {
        stopBlockIds.forEach { cancel("com.ralrotor.ralrotor_app.ACTION_STOP_ALARM", it.hashCode() + 1000000) }
        stopBlockIds.clear()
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
