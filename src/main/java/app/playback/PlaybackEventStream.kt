/*
 * Serves one process-wide stream of playback events to Flutter. The EventChannel calls onListen
 * and onCancel to set or clear the sink. The helpers package playback state, audio focus changes
 * and errors as maps tagged by a "type" key. Every event goes through send, which posts it to the
 * main looper instead of handling it on the caller's thread.
 */
package app.playback

import app.dispatch.DispatchRunnable
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel

/**
 * 🎵 播放事件流
 *
 * 通过 EventChannel 通信：
 * Native → Flutter
 * - 播放状态变化
 * - 音频焦点变化
 * - 错误事件
 */
class PlaybackEventStream private constructor() : EventChannel.StreamHandler {

    // EventSink 引用（用于发送事件到 Flutter）
    var eventSink: EventChannel.EventSink? = null
    /**
     * Bound to the main looper, so posted work runs there whichever thread calls send.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Volatile lets callers that find an instance skip the lock. The second null check inside
        // the lock stops two first callers from creating two instances.
        @Volatile
        private var instance: PlaybackEventStream? = null

        fun getInstance(): PlaybackEventStream {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = PlaybackEventStream()
                    }
                }
            }
            return instance!!
        }
    }

    // ==================== EventChannel.StreamHandler 实现 ====================

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        println("✅ [PlaybackEventStream] EventChannel connected")
        // Replaces any previous sink, so only the latest listener is held.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        println("⚠️ [PlaybackEventStream] EventChannel disconnected")
        // Cleared so the stream holds no sink from a closed channel.
        eventSink = null
    }

    // ==================== 发送事件到 Flutter ====================

    /**
     * 发送播放状态变化
     */
    fun sendPlaybackState(
        status: String,
        position: Long,
        duration: Long,
        blockId: String?,
        blockName: String?,
        sourceName: String?
    ) {
        // Null block and source fields stay in the map as null values. The timestamp is taken when
        // the map is built, before it is posted.
        val event = mapOf(
            "type" to "playbackState",
            "state" to status,
            "position" to position,
            "duration" to duration,
            "blockId" to blockId,
            "blockName" to blockName,
            "sourceName" to sourceName,
            "timestamp" to System.currentTimeMillis()
        )
        send(event)
    }

    /**
     * 发送音频焦点变化
     */
    fun sendAudioFocusChange(focusChange: String) {
        val event = mapOf(
            "type" to "audioFocusChange",
            "focusChange" to focusChange,
            "timestamp" to System.currentTimeMillis()
        )
        send(event)
    }

    /**
     * 发送错误事件
     */
    fun sendError(errorCode: String, errorMessage: String?) {
        val event = mapOf(
            "type" to "error",
            "errorCode" to errorCode,
            "errorMessage" to errorMessage,
            "timestamp" to System.currentTimeMillis()
        )
        send(event)
    }

    // ==================== 内部方法 ====================

    /**
     * 发送事件（主线程）
     * 注意：EventChannel 必须在主线程发送事件
     */
    fun send(event: Map<String, Any?>) {
        // Posts a DispatchRunnable built from this stream, the value 19 and the event. Runnables
        // posted from one thread run in post order, so events sent from one thread keep their call
        // order.
        mainHandler.post(DispatchRunnable(this, 19, event))
    }
}
