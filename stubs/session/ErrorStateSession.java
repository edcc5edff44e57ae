// Stand-in for ExoPlayer's ErrorStateDrmSession: a DRM session that is already in error.
package session;

import media.drm.DrmSessionException;

public final class ErrorStateSession {
    private final DrmSessionException error;

    public ErrorStateSession(DrmSessionException error) {
        this.error = error;
    }

    public DrmSessionException getError() {
        return error;
    }
}
