package media.drm;

import crypto.CryptoConfig;

import app.dispatch.Util2;

public abstract class DeviceFlags implements CryptoConfig {
    /**
     * Set once when the class loads. The comparisons are exact and case-sensitive.
     */
    public static final boolean isFireTv;

    // True only on Amazon devices with model AFTM or AFTB.
    static {
        isFireTv = "Amazon".equals(Util2.MANUFACTURER) && ("AFTM".equals(Util2.MODEL) || "AFTB".equals(Util2.MODEL));
    }
}
