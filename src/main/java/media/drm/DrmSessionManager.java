package media.drm;

import analytics.PlayerId;

import android.os.Looper;

import androidx.media3.common.Format;

import session.ErrorStateSession;

public interface DrmSessionManager {
    void setPlayerId(Looper playbackLooper, PlayerId playerId);

    int getCryptoType(Format format);

    /**
     * The default manager returns null when the format carries no DRM data.
     */
    ErrorStateSession acquireSession(MediaSourceEventDispatcher eventDispatcher, Format format);

    /**
     * Both lifecycle hooks do nothing by default, so managers without resources need not override
     * them.
     */
    default void prepare() {
    }

    default void release() {
    }

    /**
     * Shared stateless instance.
     */
    public static final DefaultDrmSessionManager DEFAULT = new DefaultDrmSessionManager();
}
