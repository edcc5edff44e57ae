package app.playback;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

/**
 * Static helpers that wrap platform calls, each passing a fixed framework constant.
 */
public abstract class PlatformCompat {

    public static void markImportantForAutofill(FlutterView flutterView) {
        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        flutterView.setImportantForAutofill(1);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel createPlaybackChannel() {
        // Importance 2 is IMPORTANCE_LOW, so playback notifications make no sound.
        return new NotificationChannel("smart_schedule_playback", "全日智播", 2);
    }

    public static ColorSpace srgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // 1 is AUDIOFOCUS_GAIN, a request for focus of unknown duration.
        return new AudioFocusRequest.Builder(1);
    }

    public static Locale.LanguageRange createLanguageRange(String tag) {
        return new Locale.LanguageRange(tag);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("全日智播自动播放通知");
    }

    public static void registerReceiverCompat(Context context, ScreenStateReceiver receiver, IntentFilter filter) {
        // Flag 4 is RECEIVER_NOT_EXPORTED, so other apps cannot send broadcasts to this receiver.
        context.registerReceiver(receiver, filter, 4);
    }

    public static void setAutofillTypeText(ViewStructure structure) {
        // 1 is View.AUTOFILL_TYPE_TEXT.
        structure.setAutofillType(1);
    }
}
