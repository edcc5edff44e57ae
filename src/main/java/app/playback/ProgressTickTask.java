package app.playback;

import com.google.android.exoplayer2.Player;
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService;

/**
 * Kind 6 is the playback service's progress tick: while the service plays, it sends the current
 * position as a "playing" state and runs again one second later. When not playing it does nothing.
 */
public final class ProgressTickTask implements Runnable {
    public final int kind;
    public final Object target;

    public ProgressTickTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        SmartSchedulePlaybackService service = (SmartSchedulePlaybackService) this.target;
        Player player = service.player;
        if (!service.isPlaying() || player == null) {
            return;
        }
        service.getEventSink().sendPlaybackState("playing", player.getCurrentPosition(), player.getDuration(),
                service.getCurrentBlockId(), service.getBlockName(), service.getSourceName());
        service.getMainHandler().postDelayed(this, 1000);
    }
}
