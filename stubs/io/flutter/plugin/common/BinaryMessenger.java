// Stand-in for Flutter's messenger: keeps the handler each channel sets (a MethodCallHandler or a
// StreamHandler) under the channel's name, where the Dart side (a test) finds it.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.TreeMap;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new TreeMap<>();

    public void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public Object getHandler(String channel) {
        return handlers.get(channel);
    }

    public Map<String, Object> getHandlers() {
        return handlers;
    }
}
