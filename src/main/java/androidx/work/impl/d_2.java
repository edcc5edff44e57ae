package androidx.work.impl;

import media.drm.MediaSourceEventDispatcher;

import source.MediaLoadData;
import source.MediaPeriodId;
import source.MediaSourceEventListener;

/**
 * Kind 7 tells the listener that upstream data was discarded, with the dispatcher's window index
 * and the period id handed in.
 */
public final class d_2 implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    public final Object listener;
    public final MediaPeriodId mediaPeriodId;
    public final MediaLoadData mediaLoadData;
    public final int kind;

    public d_2(MediaSourceEventDispatcher dispatcher, Object listener, MediaPeriodId mediaPeriodId,
               MediaLoadData mediaLoadData, int i) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.mediaPeriodId = mediaPeriodId;
        this.mediaLoadData = mediaLoadData;
        this.kind = i;
    }

    @Override
    public final void run() {
        ((MediaSourceEventListener) this.listener).onUpstreamDiscarded(this.dispatcher.windowIndex, this.mediaPeriodId, this.mediaLoadData);
    }
}
