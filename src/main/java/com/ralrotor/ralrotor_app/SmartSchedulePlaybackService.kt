/*
 * Plays a scheduled block's list of audio URLs with ExoPlayer inside a started Android service,
 * driven by intent actions that onStartCommand dispatches to handlePlay, handlePause, handleResume
 * and handleStop. Those handlers coordinate audio focus, foreground status, the media notification
 * and the MediaSession state, and they persist the block id and position in SharedPreferences.
 * State such as isPlaying, hasAudioFocus and foregroundRestorePending is public so helper objects
 * built with this service can read and change it. onCreate must run first to build the player,
 * session and audio manager. A pause arms a 90-second timer that a later resume or onDestroy
 * cancels.
 */
package com.ralrotor.ralrotor_app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

import app.playback.AudioFocusListener
import app.playback.ForegroundDowngradeTask
import app.playback.MediaSessionCallback
import app.playback.PlaybackEventStream
import app.playback.PlaybackListener
import app.playback.ProgressTickTask
import app.playback.PlatformCompat
import app.playback.ServiceProvider

/**
 * 全日智排播放服务 - 独立的音频播放服务
 */
class SmartSchedulePlaybackService : Service() {
    
    companion object {
        // 单例引用，供外部直接访问
        @Volatile
        @JvmField
        var instance: SmartSchedulePlaybackService? = null
    }
    
    /**
     * lazy runs the ServiceProvider(0) initializer once, on the first read of lazyHolder.value,
     * and then keeps that result.
     */
    val lazyHolder = lazy(ServiceProvider(0))
    /**
     * Each read casts the cached lazy value to PlaybackEventStream. The first read also triggers
     * its creation.
     */
    val eventSink: PlaybackEventStream
        get() = lazyHolder.value as PlaybackEventStream
    @JvmField
    var player: ExoPlayer? = null
    /**
     * The session's token is attached to the notification's MediaStyle, and updatePlaybackState
     * publishes through it. It becomes null again in onDestroy.
     */
    var mediaSession: MediaSessionCompat? = null
    
    /**
     * startForeground and notify share this id, so every rebuilt notification replaces the
     * foreground one instead of adding a second.
     */
    private val notificationId = 1001
    
    // 音频焦点
    var audioManager: AudioManager? = null
    var audioFocusRequest: AudioFocusRequest? = null
    /**
     * This flag guards both requestAudioFocus and releaseAudioFocus, so repeating either call is a
     * no-op.
     */
    var hasAudioFocus = false
    
    // 当前播放状态
    var currentBlockId: String? = null
    var blockName: String? = null
    var sourceName: String? = null
    /**
     * isPlaying chooses the pause or play button, the ongoing flag and the session state, and
     * handlePlay reads it for duplicate detection. Within this class it is only written in
     * handleStop.
     */
    var isPlaying = false
    var retryCount = 0
    /**
     * When true, handleResume calls startForeground again. Every startForeground call in this
     * class clears it.
     */
    @JvmField
    var foregroundRestorePending = false

    // 智能重试配置
    val maxRetries = 3
    val retryDelayMillis = 2000L

    // 播放进度定时上报
    val mainHandler = Handler(Looper.getMainLooper())
    val progressTickTask = ProgressTickTask(6, this)

    // 暂停超时定时器
    val pauseTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * The task is posted 90 seconds after a pause and removed by handleResume and onDestroy.
     */
    val pauseTimeoutTask = ForegroundDowngradeTask(this, 0)

    // 音频焦点监听器
    @Suppress("DEPRECATION")
    val audioFocusListener = AudioFocusListener(0, this)
    
    /**
     * Builds the player, session and audio manager, creates the notification channel, then reads
     * back the last saved block id.
     */
    override fun onCreate() {
        super.onCreate()
        println("✅ [SmartSchedulePlayback] onCreate()")
        
        // 保存单例引用
        instance = this
        
        // 初始化 ExoPlayer
        player = ExoPlayer.Builder(this).build().apply {
            // The listener gets both the service and the player it observes.
            addListener(PlaybackListener(this@SmartSchedulePlaybackService, this))
        }
        println("✅ [SmartSchedulePlayback] ExoPlayer initialized")
        
        // 初始化 MediaSession
        mediaSession = MediaSessionCompat(this, "SmartSchedulePlayback").apply {
            setCallback(MediaSessionCallback(this@SmartSchedulePlaybackService), null)
            // The session is activated here, before any notification embeds its token.
            isActive = true
        }
        println("✅ [SmartSchedulePlayback] MediaSession initialized")
        
        // 初始化 AudioManager
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        println("✅ [SmartSchedulePlayback] AudioManager initialized")
        
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = PlatformCompat.createPlaybackChannel().apply {
                PlatformCompat.setChannelDescription(this)
                PlatformCompat.disableBadge(this)
            }
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            println("✅ [SmartSchedulePlayback] Notification channel created")
        }
        
        // 从 SharedPreferences 恢复状态
        val prefs = getSharedPreferences("smart_schedule_playback", Context.MODE_PRIVATE)
        currentBlockId = prefs.getString("current_block_id", null)
        val positionMs = prefs.getLong("current_position", 0)
        println("📂 [SmartSchedulePlayback] State restored: blockId=$currentBlockId, position=$positionMs")
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        println("📨 [SmartSchedulePlayback] onStartCommand: $action")
        
        when (action) {
            "ACTION_PLAY" -> {
                // A missing extra falls back to a default. Missing urls become an empty list,
                // which handlePlay then rejects.
                val blockId = intent?.getStringExtra("blockId") ?: ""
                val blockName = intent?.getStringExtra("blockName") ?: "未命名计划"
                val sourceName = intent?.getStringExtra("sourceName") ?: "未知内容"
                val urls = intent?.getStringArrayListExtra("urls") ?: arrayListOf()
                handlePlay(blockId, blockName, sourceName, urls)
            }
            "ACTION_PAUSE" -> handlePause()
            "ACTION_RESUME" -> handleResume()
            "ACTION_STOP" -> {
                // Stop reads the key "block_id", not "blockId". The notification's stop button
                // sends no extras, so it arrives here as null and forces a stop.
                val blockId = intent?.getStringExtra("block_id")
                handleStop(blockId)
            }
        }
        
        // With START_STICKY the system may restart the service with a null intent. action is then
        // null, no branch matches, and nothing plays.
        return START_STICKY
    }
    
    /**
     * Callbacks are removed before the player is released, so neither task runs against a released
     * player.
     */
    override fun onDestroy() {
        super.onDestroy()
        println("🛑 [SmartSchedulePlayback] onDestroy()")
        
        // 清理单例引用
        instance = null
        
        // 清理进度上报任务
        mainHandler.removeCallbacks(progressTickTask)
        
        // 清理暂停超时任务
        pauseTimeoutHandler.removeCallbacks(pauseTimeoutTask)
        
        // 保存状态
        saveState()
        
        // 释放音频焦点
        releaseAudioFocus()
        
        // 释放资源
        player?.release()
        player = null
        mediaSession?.release()
        mediaSession = null
    }
    
    // ==================== 播放控制 ====================
    
    /**
     * 开始播放
     */
    private fun handlePlay(blockId: String, name: String, sourceName: String, urls: ArrayList<String>) {
        println("▶️ [SmartSchedulePlayback] handlePlay: $blockId - $name")
        println("   URLs: ${urls.size} 个音频")
        
        // 1. 先检查播放列表
        if (urls.isEmpty()) {
            println("❌ [SmartSchedulePlayback] Empty playlist, cannot start playback")
            eventSink.sendError("EMPTY_PLAYLIST", "播放列表为空，无法开始播放")
            stopSelf()
            return
        }
        
        // 2. 如果已经在播放相同内容，忽略重复请求
        if (isPlaying && currentBlockId == blockId) {
            println("⚠️ [SmartSchedulePlayback] Already playing this block, ignoring duplicate request")
            return
        }
        
        // 3. 如果已经在播放不同内容，先停止
        if (isPlaying) {
            println("⚠️ [SmartSchedulePlayback] Already playing different content, stopping first")
            player?.stop()
            releaseAudioFocus()
        }
        
        // 4. 确认内容有效后再更新状态
        currentBlockId = blockId
        this.blockName = name
        this.sourceName = sourceName
        retryCount = 0
        
        // 请求音频焦点
        if (!requestAudioFocus()) {
            println("❌ [SmartSchedulePlayback] Failed to get audio focus")
            eventSink.sendError("AUDIO_FOCUS_FAILED", "无法获取音频焦点")
            stopSelf()
            return
        }
        
        // 启动前台服务（系统要求）
        startForeground(notificationId, buildNotification())
        foregroundRestorePending = false
        println("✅ [SmartSchedulePlayback] Foreground service started")
        
        // 加载播放列表
        println("✅ [SmartSchedulePlayback] Loading ${urls.size} URLs")
        
        println("📥 [SmartSchedulePlayback] Loading ${urls.size} items")
        // Each URL becomes one MediaItem in the same order, with capacity sized to the list.
        val items = ArrayList<MediaItem>(urls.size)
        urls.forEach { originalUrl ->
            // 直接使用原始 URL
            items.add(MediaItem.fromUri(originalUrl))
        }
        
        // setMediaItems replaces any previous queue. prepare must come before play to start
        // loading.
        player?.apply {
            setMediaItems(items)
            prepare()
            play()
        }
        
        // 保存状态
        saveState()
    }
    
    /**
     * 暂停播放
     */
    fun handlePause() {
        println("⏸️ [SmartSchedulePlayback] handlePause")
        player?.pause()
        updateNotification()
        updatePlaybackState()
        
        // 启动90秒暂停超时定时器
        pauseTimeoutHandler.removeCallbacks(pauseTimeoutTask)
        pauseTimeoutHandler.postDelayed(pauseTimeoutTask, 90000)
        println("⏱️ [SmartSchedulePlayback] 暂停定时器已启动（90秒后降级）")
    }
    
    /**
     * 继续播放
     */
    fun handleResume() {
        println("▶️ [SmartSchedulePlayback] handleResume")
        
        // 检查是否需要请求音频焦点
        if (!hasAudioFocus && !requestAudioFocus()) {
            println("❌ [SmartSchedulePlayback] Failed to get audio focus")
            return
        }
        
        player?.play()
        updateNotification()
        updatePlaybackState()
        
        // 取消暂停超时定时器
        pauseTimeoutHandler.removeCallbacks(pauseTimeoutTask)
        println("⏱️ [SmartSchedulePlayback] 暂停定时器已取消")
        
        // 如果前台服务被降级，重新启动
        if (foregroundRestorePending) {
            startForeground(notificationId, buildNotification())
            foregroundRestorePending = false
            println("⬆️ [SmartSchedulePlayback] 前台服务已恢复")
        }
    }
    
    /**
     * 停止播放
     * 
     * @param stopBlockId 要停止的计划ID，如果为null则强制停止
     */
    fun handleStop(stopBlockId: String?) {
        println("⏹️ [SmartSchedulePlayback] handleStop")
        println("   stopBlockId: $stopBlockId")
        println("   currentBlockId: $currentBlockId")
        
        // 验证 blockId 是否匹配（防止误停止其他计划的闹钟）
        if (stopBlockId != null && stopBlockId != currentBlockId) {
            println("⚠️ [SmartSchedulePlayback] 停止闹钟的 blockId ($stopBlockId) 与当前播放的 blockId ($currentBlockId) 不匹配，忽略停止请求")
            return
        }
        
        println("✅ [SmartSchedulePlayback] blockId 匹配或无条件停止，执行停止操作")
        player?.stop()
        releaseAudioFocus()
        
        currentBlockId = null
        blockName = null
        sourceName = null
        isPlaying = false
        
        saveState()
        
        // true also removes the notification. stopSelf then leads to onDestroy, which saves and
        // releases again.
        @Suppress("DEPRECATION")
        stopForeground(true)
        stopSelf()
    }
    
    // ==================== 音频焦点管理 ====================
    
    /**
     * 请求音频焦点
     */
    fun requestAudioFocus(): Boolean {
        if (hasAudioFocus) return true
        
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            
            audioFocusRequest = PlatformCompat.createAudioFocusRequestBuilder()
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(audioFocusListener)
                .build()
            
            // The request object is kept so releaseAudioFocus can abandon exactly this request.
            audioManager?.requestAudioFocus(audioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
        
        // If audioManager is null, result is null, which is not equal to GRANTED, so focus counts
        // as denied.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        println("🔊 [SmartSchedulePlayback] Audio focus ${if (hasAudioFocus) "granted" else "denied"}")
        return hasAudioFocus
    }
    
    /**
     * 释放音频焦点
     */
    fun releaseAudioFocus() {
        // Without held focus there is nothing to abandon. On API 26+ a null audioFocusRequest is
        // skipped.
        if (!hasAudioFocus) return
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager?.abandonAudioFocusRequest(it)
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(audioFocusListener)
        }
        
        hasAudioFocus = false
        println("🔇 [SmartSchedulePlayback] Audio focus released")
    }
    
    // ==================== 状态管理 ====================

    
    /**
     * 更新通知
     */
    fun updateNotification() {
        // notify with the foreground id rebuilds the visible notification in place, picking up the
        // current isPlaying and names.
        val notification = buildNotification()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notificationId, notification)
    }
    
    /**
     * 构建通知
     */
    fun buildNotification(): Notification {
        // The title and text fall back to fixed strings once handleStop has cleared the names.
        val title = blockName ?: "全日智播"
        val text = sourceName ?: "正在播放"
        
        // 创建点击通知后打开应用的 Intent
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        
        // 根据播放状态创建对应的控制按钮
        val actions = mutableListOf<NotificationCompat.Action>()
        
        // The list always holds exactly two actions, play or pause first and stop second, which
        // the compact-view indexes rely on.
        if (isPlaying) {
            // 播放中：显示暂停按钮
            actions.add(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_pause,
                    "暂停",
                    createActionPendingIntent("ACTION_PAUSE")
                )
            )
        } else {
            // 暂停中：显示播放按钮
            actions.add(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_play,
                    "播放",
                    createActionPendingIntent("ACTION_RESUME")
                )
            )
        }
        
        // 停止按钮（播放和暂停状态都显示）
        actions.add(
            NotificationCompat.Action(
                android.R.drawable.ic_delete,
                "停止",
                createActionPendingIntent("ACTION_STOP")
            )
        )
        
        // The channel id string is the same one used for the SharedPreferences file name.
        return NotificationCompat.Builder(this, "smart_schedule_playback")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(contentIntent)
            .apply { actions.forEach { addAction(it) } }
            .setStyle(
                MediaStyle()
                    .setMediaSession(mediaSession?.sessionToken)
                    .setShowActionsInCompactView(0, 1)  // 显示第1个和第2个按钮（对应数组中的位置）
            )
            .setOngoing(isPlaying)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
    
    /**
     * 创建操作按钮的 PendingIntent
     */
    fun createActionPendingIntent(action: String): PendingIntent {
        // The intent targets this service, so each button press arrives through onStartCommand
        // with this action and no extras.
        val intent = Intent(this, SmartSchedulePlaybackService::class.java).apply {
            this.action = action
        }
        // The request code comes from the action string. Each action maps to a stable
        // PendingIntent, and FLAG_UPDATE_CURRENT updates it in place rather than duplicating it.
        return PendingIntent.getService(
            this,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
    
    /**
     * 更新播放状态
     */
    fun updatePlaybackState() {
        // Any non-playing state is reported as paused. After handleStop this method is not called,
        // so the last state stays.
        val state = if (isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }
        
        // Position is 0 without a player. The speed is fixed at 1.0 regardless of the real player
        // speed.
        val position = player?.currentPosition ?: 0
        
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_SEEK_TO
                )
                .build()
        )
    }
    
    /**
     * 保存状态
     */
    fun saveState() {
        // apply writes asynchronously. A null block id from handleStop is stored as null, which
        // removes the key, so onCreate reads its null default.
        getSharedPreferences("smart_schedule_playback", Context.MODE_PRIVATE).edit().apply {
            putString("current_block_id", currentBlockId)
            putLong("current_position", player?.currentPosition ?: 0)
            apply()
        }
        println("💾 [SmartSchedulePlayback] State saved: blockId=$currentBlockId, position=${player?.currentPosition}")
    }
}
