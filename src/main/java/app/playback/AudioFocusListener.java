/*
 * Receives audio focus changes and routes them by kind to one of two targets. Kind 0 drives the
 * playback service: it pauses, resumes or ducks the player and sends a text code for the change
 * through the service's event sink. Every other kind hands the change to an audio session manager,
 * which gives up focus on a permanent loss and receives the raw code as an event. The target is
 * cast on each call, so it must match the kind given at construction or a ClassCastException
 * follows.
 */
package app.playback;

import android.media.AudioManager;

import audio.AudioSessionManager;

import com.google.android.exoplayer2.Player;
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Selects the branch in onAudioFocusChange: 0 for the playback service, any other value for
     * the session manager.
     */
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (this.kind) {
            case 0:
                SmartSchedulePlaybackService service = (SmartSchedulePlaybackService) this.target;
                // Other codes are ignored.
                if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // The nested checks test duck, transient loss, permanent loss and gain in
                    // turn, and each handled case returns, so at most one branch runs per change.
                    if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        if (focusChange != AudioManager.AUDIOFOCUS_LOSS) {
                            // Gain restores full volume before resuming, so playback that was
                            // ducked to 0.3 comes back at 1.0.
                            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                                System.out.println("🔊 [SmartSchedulePlayback] Audio focus gained");
                                Player player = service.player;
                                if (player != null) {
                                    player.setVolume(1.0f);
                                }
                                service.handleResume();
                                service.getEventSink().sendAudioFocusChange("gain");
                                return;
                            }
                            return;
                        }
                        System.out.println("🔇 [SmartSchedulePlayback] Audio focus lost");
                        service.handlePause();
                        // A permanent loss also releases focus, while a transient loss only pauses
                        // and keeps the focus request.
                        service.releaseAudioFocus();
                        service.getEventSink().sendAudioFocusChange("loss");
                        return;
                    }
                    System.out.println("🔇 [SmartSchedulePlayback] Audio focus lost transient");
                    service.handlePause();
                    service.getEventSink().sendAudioFocusChange("loss_transient");
                    return;
                }
                System.out.println("🔉 [SmartSchedulePlayback] Audio focus duck");
                Player player = service.player;
                if (player != null) {
                    // Ducking lowers the volume without pausing; a later gain sets it back to 1.0.
                    player.setVolume(0.3f);
                }
                service.getEventSink().sendAudioFocusChange("loss_transient_can_duck");
                return;
            default:
                AudioSessionManager handler = (AudioSessionManager) this.target;
                // Only a permanent loss abandons focus here, but every code, that one included, is
                // still sent on as an event.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    handler.abandonAudioFocus();
                }
                handler.sendEvent("onAudioFocusChanged", focusChange);
                return;
        }
    }
}
