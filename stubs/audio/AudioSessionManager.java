// Stand-in for the audio_session plugin's manager: abandons the focus request it holds and sends
// events to the Dart side handed in.
package audio;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.function.BiConsumer;

public class AudioSessionManager {
    private final AudioManager audioManager;
    private final AudioFocusRequest focusRequest;
    private final BiConsumer<String, Object> dartSide;

    public AudioSessionManager(AudioManager audioManager, AudioFocusRequest focusRequest,
                               BiConsumer<String, Object> dartSide) {
        this.audioManager = audioManager;
        this.focusRequest = focusRequest;
        this.dartSide = dartSide;
    }

    public void abandonAudioFocus() {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    public void sendEvent(String name, Object value) {
        dartSide.accept(name, value);
    }
}
