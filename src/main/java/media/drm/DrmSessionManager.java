/*
 * Contract for DRM session managers: callers set the player id, then query the crypto type and
 * acquire a session for each format. Prepare and release default to no-ops. DEFAULT is a shared
 * instance that rejects all DRM content.
 */
package media.drm;

import android.os.Looper;

import androidx.media3.common.Format;

import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;

public interface DrmSessionManager {
    void setPlayerId(Looper playbackLooper, PlayerId playerId);

    int getCryptoType(Format format);

    ErrorStateDrmSession acquireSession(MediaSourceEventDispatcher eventDispatcher, Format format);

    default void prepare() {
    }

    default void release() {
    }

    public static final DefaultDrmSessionManager DEFAULT = new DefaultDrmSessionManager();
}
