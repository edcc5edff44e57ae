/*
 * A Runnable that reports one downstream format change to a listener; the window index and period
 * id are read from the dispatcher when run, not captured when the task is built.
 */
package dispatch;

import media.drm.MediaSourceEventDispatcher;

import source.MediaLoadData;
import source.MediaSourceEventListener;

/**
 * Kind 14 tells the listener of a downstream format change, with the dispatcher's window index and
 * period id.
 */
public final class DispatchTask implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    /**
     * Typed Object and cast in run, so a listener that is not a MediaSourceEventListener throws
     * ClassCastException only when the task runs.
     */
    public final Object listener;
    public final MediaLoadData mediaLoadData;
    public final int kind;

    public DispatchTask(MediaSourceEventDispatcher dispatcher, Object listener, MediaLoadData mediaLoadData, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((MediaSourceEventListener) this.listener).onDownstreamFormatChanged(
                this.dispatcher.windowIndex, this.dispatcher.mediaPeriodId, this.mediaLoadData);
    }
}
