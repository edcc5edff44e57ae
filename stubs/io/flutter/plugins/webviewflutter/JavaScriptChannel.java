// Stand-in for the webview_flutter plugin's JavaScript channel: delivers a page's message to the
// Dart side handed in.
package io.flutter.plugins.webviewflutter;

import java.util.function.Consumer;

public class JavaScriptChannel {
    private final Consumer<String> dartSide;

    public JavaScriptChannel(Consumer<String> dartSide) {
        this.dartSide = dartSide;
    }

    public static void deliverMessage(JavaScriptChannel channel, String message) {
        channel.dartSide.accept(message);
    }
}
