// Stand-in for ExoPlayer's MediaSourceEventListener.EventDispatcher.ListenerAndHandler.
package source;

import android.os.Handler;

public final class ListenerAndHandler {
    public final Handler handler;
    /**
     * Object here; ExoPlayer types it MediaSourceEventListener.
     */
    public final Object listener;

    public ListenerAndHandler(Handler handler, Object listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
