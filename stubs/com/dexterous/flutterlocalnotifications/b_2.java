// Stand-in for two static helpers of the flutter_local_notifications plugin.
package com.dexterous.flutterlocalnotifications;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class b_2 {
    /** Abandons the audio focus that this request holds. */
    public static void y(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }

    /** Its caller uses no result and hands in nothing, so there is nothing for it to do here. */
    public static void q() {
    }
}
