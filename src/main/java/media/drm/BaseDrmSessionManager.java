/*
 * Abstract base for DrmSessionManager implementations; it adds no members of its own.
 */
package media.drm;

public abstract class BaseDrmSessionManager implements DrmSessionManager {
}
