// Stand-in for ExoPlayer's DrmSession.DrmSessionException: a cause and a playback error code.
package media.drm;

public final class DrmSessionException extends Exception {
    public final int errorCode;

    public DrmSessionException(Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }
}
