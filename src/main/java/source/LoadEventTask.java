/*
 * A Runnable that reports one step of a load to a MediaSourceEventListener, with the step chosen
 * by kind when run. All three calls take the same arguments, and the window index and period id
 * are read from the dispatcher at run time.
 */
package source;

import media.drm.MediaSourceEventDispatcher;

/**
 * Tells the listener of a load event, with the dispatcher's window index and period id: kind 0 is
 * started, 1 completed and 2 canceled.
 */
public final class LoadEventTask implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    /**
     * Typed as the listener interface rather than Object, so the compiler checks the listener's
     * type instead of a cast at run time.
     */
    public final MediaSourceEventListener listener;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final int kind;

    public LoadEventTask(MediaSourceEventDispatcher dispatcher, MediaSourceEventListener listener,
                         LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MediaSourceEventDispatcher dispatcher = this.dispatcher;
        switch (this.kind) {
            case 0:
                this.listener.onLoadStarted(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadEventInfo, this.mediaLoadData);
                return;
            case 1:
                this.listener.onLoadCompleted(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadEventInfo, this.mediaLoadData);
                return;
            // Any kind other than 0 or 1, such as 2 or 5, reports a cancel; no kind value is
            // rejected.
            default:
                this.listener.onLoadCanceled(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadEventInfo, this.mediaLoadData);
                return;
        }
    }
}
