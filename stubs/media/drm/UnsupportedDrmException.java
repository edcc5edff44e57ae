// Stand-in for ExoPlayer's UnsupportedDrmException: the device supports no DRM scheme here.
package media.drm;

public final class UnsupportedDrmException extends Exception {
}
