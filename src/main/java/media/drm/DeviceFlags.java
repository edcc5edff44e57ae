package media.drm;

import com.google.android.exoplayer2.decoder.CryptoConfig;

import com.google.android.exoplayer2.util.Util;

public abstract class DeviceFlags implements CryptoConfig {
    /**
     * Set once when the class loads. The comparisons are exact and case-sensitive.
     */
    public static final boolean isFireTv;

    // True only on Amazon devices with model AFTM or AFTB.
    static {
        isFireTv = "Amazon".equals(Util.MANUFACTURER) && ("AFTM".equals(Util.MODEL) || "AFTB".equals(Util.MODEL));
    }
}
