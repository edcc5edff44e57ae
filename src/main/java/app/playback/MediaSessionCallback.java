/*
 * Forwards media session transport controls to the playback service. Play and pause go to its
 * resume and pause handlers and stop goes to its stop handler, so controller commands follow the
 * same paths as the app's own. A seek goes straight to the player.
 */
package app.playback;

import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService;

public final class MediaSessionCallback extends MediaSessionCompat.Callback {
    public final SmartSchedulePlaybackService service;

    public MediaSessionCallback(SmartSchedulePlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onPause() {
        System.out.println("🎮 [SmartSchedulePlayback] MediaSession: onPause");
        this.service.handlePause();
    }

    @Override
    public final void onPlay() {
        System.out.println("🎮 [SmartSchedulePlayback] MediaSession: onPlay");
        this.service.handleResume();
    }

    @Override
    public final void onSeekTo(long pos) {
        System.out.println("🎮 [SmartSchedulePlayback] MediaSession: onSeekTo " + pos);
        Player player = this.service.player;
        // Seeks are dropped while the service has no player; pos is passed through as the
        // millisecond position that Player.seekTo expects.
        if (player != null) {
            player.seekTo(pos);
        }
    }

    @Override
    public final void onStop() {
        System.out.println("🎮 [SmartSchedulePlayback] MediaSession: onStop");
        // A stop from the media session passes null to handleStop.
        this.service.handleStop(null);
    }
}
