package app.playback;

import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService;

/**
 * Maps media-session transport controls onto the playback service.
 */
public final class MediaSessionCallback extends MediaSessionCompat.Callback {
    public final SmartSchedulePlaybackService service;

    public MediaSessionCallback(SmartSchedulePlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onPause() {
        System.out.println((Object) "🎮 [SmartSchedulePlayback] MediaSession: onPause");
        SmartSchedulePlaybackService instance = SmartSchedulePlaybackService.instance;
        this.service.handlePause();
    }

    @Override
    public final void onPlay() {
        System.out.println((Object) "🎮 [SmartSchedulePlayback] MediaSession: onPlay");
        SmartSchedulePlaybackService instance = SmartSchedulePlaybackService.instance;
        this.service.handleResume();
    }

    @Override
    public final void onSeekTo(long pos) {
        String msg = "🎮 [SmartSchedulePlayback] MediaSession: onSeekTo " + pos;
        System.out.println((Object) msg);
        Player player = this.service.player;
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public final void onStop() {
        System.out.println((Object) "🎮 [SmartSchedulePlayback] MediaSession: onStop");
        SmartSchedulePlaybackService service = this.service;
        SmartSchedulePlaybackService instance = SmartSchedulePlaybackService.instance;
        // A stop from the media session passes null to stopPlayback.
        service.handleStop(null);
    }
}
