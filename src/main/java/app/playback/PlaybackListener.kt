package app.playback

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService

/**
 * PlaybackListener - Handles player events and error recovery
 *
 * This class is responsible for:
 * - Monitoring player state changes
 * - Handling playback errors with retry logic
 * - Managing playlist transitions
 * - Sending playback events through the service's event sink
 *
 * @param service The playback service instance
 * @param player The ExoPlayer instance
 */
class PlaybackListener(
    private val service: SmartSchedulePlaybackService,
    private val player: ExoPlayer
) : Player.Listener {

    /**
     * Called when the playing state changes
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // onIsPlayingChanged mirrors the flag into service.isPlaying before the state event and
        // notification updates below, which run after it.
        println("🎵 [SmartSchedulePlayback] Is playing: $isPlaying")
        service.isPlaying = isPlaying

        val state = if (isPlaying) "playing" else "paused"

        // 发送播放状态更新（包含 blockId、blockName 和 sourceName）
        service.eventSink.sendPlaybackState(
            status = state,
            position = player.currentPosition,
            duration = player.duration,
            blockId = service.currentBlockId,
            blockName = service.blockName,
            sourceName = service.sourceName
        )

        // 播放时投递任务，停止播放时移除该任务
        if (!isPlaying) {
            // Pausing drops any pending progressTickTask so it never runs while paused. Every
            // switch back to playing posts it once more.
            service.mainHandler.removeCallbacks(service.progressTickTask)
        } else {
            service.mainHandler.post(service.progressTickTask)
        }

        service.updateNotification()
        service.updatePlaybackState()
    }

    /**
     * Called when media item transitions
     */
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Reset timeout error count when moving to next item
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
            println("🔄 [SmartSchedulePlayback] Auto transition to next item, resetting error count")
            // The network retry count of onPlayerError starts over here. Only automatic
            // advances reset it here, because seeks such as seekToNextMediaItem report a different
            // reason.
            service.retryCount = 0
        }
    }

    /**
     * Called when the playback state changes
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        println("🎵 [SmartSchedulePlayback] Playback state: $playbackState")

        val state = when (playbackState) {
            Player.STATE_IDLE -> "idle"
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            // The playbackComplete event goes out before the generic "ended" state update below,
            // and any pending progressTickTask is cancelled with it.
            Player.STATE_ENDED -> {
                // ExoPlayer播放完成 - 发送播放完成事件
                service.eventSink.send(mapOf("type" to "playbackComplete", "blockId" to service.currentBlockId, "timestamp" to System.currentTimeMillis()))

                // 清理任何待处理的延迟任务
                service.mainHandler.removeCallbacks(service.progressTickTask)

                "ended"
            }
            else -> "unknown"
        }

        // 发送播放状态更新（包含 sourceName）
        service.eventSink.sendPlaybackState(
            status = state,
            position = player.currentPosition,
            duration = player.duration,
            blockId = service.currentBlockId,
            blockName = service.blockName,
            sourceName = service.sourceName
        )

        service.updateNotification()
        service.updatePlaybackState()
    }

    /**
     * Called when a player error occurs
     */
    override fun onPlayerError(error: PlaybackException) {
        println("❌ [SmartSchedulePlayback] Player error: ${error.message}")
        println("   Error type: ${error.errorCode}")

        val errorTime = System.currentTimeMillis()

        // Check if it's a network error
        val isNetworkError = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                           error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                           error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS

        // All network codes share one message. Any other unlisted code falls back to the exception
        // message, or to the fixed text when that is null.
        val reason = when {
            isNetworkError -> "网络连接失败"
            error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "音频文件不存在"
            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "不支持的音频格式"
            else -> error.message ?: "未知错误"
        }

        println("⚠️ [SmartSchedulePlayback] Error type: ${if (isNetworkError) "NETWORK" else "OTHER"}")
        println("   Retry count: ${service.retryCount} / ${service.maxRetries}")

        // Report the error event
        service.eventSink.sendError(error.errorCode.toString(), reason)

        // Handle network error with retry
        if (isNetworkError && service.retryCount < service.maxRetries) {
            // Incrementing first makes the wait grow linearly and never be zero. With
            // retryDelayMillis 2000 and maxRetries 3, the retries wait 2000, 4000 and 6000 ms.
            service.retryCount++

            val delayMs = service.retryDelayMillis * service.retryCount
            println("🔄 [SmartSchedulePlayback] Retrying in ${delayMs}ms (attempt ${service.retryCount}/${service.maxRetries})")

            // Retry after delay
            service.mainHandler.postDelayed({
                // service.player is read when the delay expires, so a player cleared in the
                // meantime makes the retry do nothing. After an error the player sits idle, so
                // prepare() is needed before it plays again.
                service.player?.prepare()
                service.player?.playWhenReady = true
            }, delayMs)
        } else if (service.retryCount >= service.maxRetries) {
            // Max retries reached
            println("⏭️ [SmartSchedulePlayback] Max retries reached, skipping to next item")
            // This branch also catches non-network errors while the count is at or above
            // maxRetries. Either way the count starts over for the next item.
            service.retryCount = 0

            // Try to play next item
            val player = service.player
            // When the service holds no player, the error is only reported.
            if (player != null) {
                if (player.hasNextMediaItem()) {
                    println("✅ [SmartSchedulePlayback] Moving to next media item")
                    // Seeking alone leaves the failed player idle, so prepare() reloads it before
                    // play().
                    player.seekToNextMediaItem()
                    player.prepare()
                    player.play()
                } else {
                    // No next item, stop playback
                    println("⚠️ [SmartSchedulePlayback] No more items, stopping playback")
                    service.handleStop(null)
                }
            }
        } else {
            // Non-network error - skip to next item
            println("⏭️ [SmartSchedulePlayback] Non-network error, skipping to next item")

            val player = service.player
            if (player != null) {
                if (player.hasNextMediaItem()) {
                    println("✅ [SmartSchedulePlayback] Moving to next media item")
                    player.seekToNextMediaItem()
                    player.prepare()
                    player.play()
                } else {
                    // No next item, stop playback
                    println("⚠️ [SmartSchedulePlayback] No more items, stopping playback")
                    service.handleStop(null)
                }
            }
        }
    }
}
