package com.google.android.exoplayer2.source;

import java.io.IOException;

import media.drm.MediaSourceEventDispatcher;

import source.LoadEventInfo;
import source.MediaLoadData;
import source.MediaSourceEventListener;

/**
 * Kind 2 tells the listener of a load error, with the dispatcher's window index and period id.
 */
public final class h_2 implements Runnable {
    public final MediaSourceEventDispatcher dispatcher;
    public final Object listener;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    public final IOException error;
    public final boolean wasCanceled;
    public final int kind;

    public h_2(MediaSourceEventDispatcher dispatcher, Object listener, LoadEventInfo loadEventInfo,
               MediaLoadData mediaLoadData, IOException error, boolean wasCanceled, int i) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = error;
        this.wasCanceled = wasCanceled;
        this.kind = i;
    }

    @Override
    public final void run() {
        ((MediaSourceEventListener) this.listener).onLoadError(this.dispatcher.windowIndex, this.dispatcher.mediaPeriodId,
                this.loadEventInfo, this.mediaLoadData, this.error, this.wasCanceled);
    }
}
