package media.drm;

import analytics.PlayerId;

import android.os.Looper;

import androidx.media3.common.Format;

import session.ErrorStateSession;

public final class DefaultDrmSessionManager implements DrmSessionManager {
    @Override
    public final void setPlayerId(Looper playbackLooper, PlayerId playerId) {
    }

    @Override
    public final int getCryptoType(Format format) {
        // 1 marks content with DRM data and 0 marks clear content.
        return format.drmInitData != null ? 1 : 0;
    }

    @Override
    public final ErrorStateSession acquireSession(MediaSourceEventDispatcher eventDispatcher, Format format) {
        // Clear content needs no session.
        if (format.drmInitData == null) {
            return null;
        }
        // DRM content always gets a session already in error, with code 6001, unsupported DRM
        // scheme.
        return new ErrorStateSession(new DrmSessionException(new UnsupportedDrmException(), 6001));
    }
}
