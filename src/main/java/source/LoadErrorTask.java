/*
 * A Runnable that hands one load error, with its load info, media data, exception and cancel flag,
 * to a MediaSourceEventListener. The window index and period id come from the dispatcher at the
 * moment run is called.
 */
package source;

import java.io.IOException;

import media.drm.MediaSourceEventDispatcher;

/**
 * Kind 2 tells the listener of a load error, with the dispatcher's window index and period id.
 */
public final class LoadErrorTask implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    /**
     * Cast only in run, so any other listener type fails there with ClassCastException.
     */
    public final Object listener;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final IOException error;
    public final boolean wasCanceled;
    public final int kind;

    public LoadErrorTask(MediaSourceEventDispatcher dispatcher, Object listener, LoadEventInfo loadEventInfo,
               MediaLoadData mediaLoadData, IOException error, boolean wasCanceled, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = error;
        this.wasCanceled = wasCanceled;
        this.kind = kind;
    }

    /**
     * Every argument except the dispatcher's two fields was fixed at construction.
     */
    @Override
    public final void run() {
        ((MediaSourceEventListener) this.listener).onLoadError(this.dispatcher.windowIndex, this.dispatcher.mediaPeriodId,
                this.loadEventInfo, this.mediaLoadData, this.error, this.wasCanceled);
    }
}
