/*
 * Static helpers that each wrap one Android framework call: autofill flags, notification channel
 * setup, the sRGB color space, audio focus request builders, language ranges and receiver
 * registration. Callers keep those calls in one place. The class is abstract and holds only static
 * methods, so it is never instantiated.
 */
package app.playback;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

public abstract class PlatformCompat {

    public static void markImportantForAutofill(FlutterView flutterView) {
        flutterView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Turns off the launcher badge for this channel. It must be set before the channel is created
     * with NotificationManager, because the system ignores later changes to that setting.
     */
    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createPlaybackChannel() {
        // Low importance, so playback notifications make no sound.
        return new NotificationChannel("smart_schedule_playback", "全日智播", NotificationManager.IMPORTANCE_LOW);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // A request for focus of unknown duration.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Parses a range such as "en-US"; a malformed tag makes the constructor throw
     * IllegalArgumentException.
     */
    public static Locale.LanguageRange createLanguageRange(String tag) {
        return new Locale.LanguageRange(tag);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("全日智播自动播放通知");
    }

    public static void registerReceiverCompat(Context context, ScreenStateReceiver receiver, IntentFilter filter) {
        // Other apps cannot send broadcasts to this receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Marks the structure as holding text, so autofill services offer text values for this view.
     */
    public static void setAutofillTypeText(ViewStructure structure) {
        structure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }
}
