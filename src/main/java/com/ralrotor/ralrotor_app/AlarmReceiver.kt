package com.ralrotor.ralrotor_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Turns the alarms that AlarmPlaybackHandler sets into commands for the playback service. The
 * alarms carry snake_case extras; the service reads camelCase ones for play and block_id for stop.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val command = Intent(context, SmartSchedulePlaybackService::class.java)
        when (intent.action) {
            "com.ralrotor.ralrotor_app.ACTION_PLAY_ALARM" -> {
                command.action = "ACTION_PLAY"
                command.putExtra("blockId", intent.getStringExtra("block_id"))
                command.putExtra("blockName", intent.getStringExtra("block_name"))
                command.putExtra("sourceName", intent.getStringExtra("source_name"))
                command.putStringArrayListExtra("urls", intent.getStringArrayListExtra("urls"))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(command)
                } else {
                    context.startService(command)
                }
            }
            "com.ralrotor.ralrotor_app.ACTION_STOP_ALARM" -> {
                command.action = "ACTION_STOP"
                command.putExtra("block_id", intent.getStringExtra("block_id"))
                context.startService(command)
            }
        }
    }
}
