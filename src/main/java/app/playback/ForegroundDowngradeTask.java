/*
 * Runs one of two jobs on the playback service, chosen by kind: kind 0 demotes the service from
 * the foreground, and any other kind prepares and restarts its player. Both read the service's
 * state only when run, so they act on whatever the player and flag hold at that moment.
 */
package app.playback;

import android.app.Service;

import com.google.android.exoplayer2.Player;
import com.ralrotor.ralrotor_app.SmartSchedulePlaybackService;

public final class ForegroundDowngradeTask implements Runnable {
    public final int kind;
    public final SmartSchedulePlaybackService service;

    public ForegroundDowngradeTask(SmartSchedulePlaybackService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    // Kind 0 takes the service out of the foreground once; any other kind retries playback.
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                System.out.println("⏱️ [SmartSchedulePlayback] 暂停超过90秒，降级前台服务");
                // The flag guards against demoting twice: it is set right after stopForeground,
                // and while it stays true later runs do nothing.
                if (!service.foregroundRestorePending) {
                    // The notification stays shown after the service leaves the foreground.
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                    service.foregroundRestorePending = true;
                    System.out.println("⬇️ [SmartSchedulePlayback] 前台服务已降级（保留通知）");
                    return;
                }
                return;
            default:
                Player player = this.service.player;
                // With no player there is nothing to retry, so the task ends without logging.
                if (player != null) {
                    System.out.println("🔄 [SmartSchedulePlayback] Retrying playback...");
                    player.prepare();
                    player.play();
                    return;
                }
                return;
        }
    }
}
