/*
 * A DrmSessionManager that supports no DRM. Clear content passes with no crypto and no session.
 * Content carrying DRM init data is reported as unsupported and gets a session that is already in
 * the error state. Setting the player id, prepare and release need no work.
 */
package media.drm;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.drm.DrmSession.DrmSessionException;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

public final class DefaultDrmSessionManager implements DrmSessionManager {
    /**
     * Nothing is stored, because no session ever uses the playback looper or player id.
     */
    @Override
    public final void setPlayerId(Looper playbackLooper, PlayerId playerId) {
    }

    @Override
    public final int getCryptoType(Format format) {
        // Content with DRM data is unsupported; clear content needs no crypto.
        return format.drmInitData != null ? C.CRYPTO_TYPE_UNSUPPORTED : C.CRYPTO_TYPE_NONE;
    }

    @Override
    public final ErrorStateDrmSession acquireSession(MediaSourceEventDispatcher eventDispatcher, Format format) {
        if (format.drmInitData == null) {
            // A null session tells the caller the format is clear and plays without DRM.
            return null;
        }
        // DRM content always gets a session already in error: unsupported DRM scheme.
        return new ErrorStateDrmSession(new DrmSessionException(new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME), PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED));
    }
}
