// Stand-in for the android_alarm_manager_plus plugin's alarm service: hands a fired alarm's intent
// to the background Dart callback, then releases the waiting thread.
package dev.fluttercommunity.plus.androidalarmmanager;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class AlarmService {
    public static Consumer<Intent> dartCallback;

    public static void executeAlarm(Intent intent, CountDownLatch latch) {
        if (dartCallback != null) {
            dartCallback.accept(intent);
        }
        if (latch != null) {
            latch.countDown();
        }
    }
}
