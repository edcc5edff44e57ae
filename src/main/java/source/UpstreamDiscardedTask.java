/*
 * A Runnable that tells a MediaSourceEventListener that upstream data was discarded. The window
 * index is read from the dispatcher when run, while the period id is the one given to the
 * constructor.
 */
package source;

import com.google.android.exoplayer2.source.MediaPeriodId;

import media.drm.MediaSourceEventDispatcher;

/**
 * Kind 7 tells the listener that upstream data was discarded, with the dispatcher's window index
 * and the period id handed in.
 */
public final class UpstreamDiscardedTask implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    public final Object listener;
    /**
     * Used instead of dispatcher.mediaPeriodId, so the event names this period even if the
     * dispatcher's period id changes before run.
     */
    public final MediaPeriodId mediaPeriodId;
    public final MediaLoadData mediaLoadData;
    public final int kind;

    public UpstreamDiscardedTask(MediaSourceEventDispatcher dispatcher, Object listener, MediaPeriodId mediaPeriodId,
                                 MediaLoadData mediaLoadData, int kind) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.mediaPeriodId = mediaPeriodId;
        this.mediaLoadData = mediaLoadData;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((MediaSourceEventListener) this.listener).onUpstreamDiscarded(this.dispatcher.windowIndex, this.mediaPeriodId, this.mediaLoadData);
    }
}
