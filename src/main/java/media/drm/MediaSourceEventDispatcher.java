package media.drm;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import dispatch.DispatchTask;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import source.ListenerAndHandler;
import source.LoadEventInfo;
import source.LoadErrorTask;
import source.LoadEventTask;
import source.MediaLoadData;
import source.MediaPeriodId;
import source.MediaSourceEventListener;
import source.UpstreamDiscardedTask;

import com.google.android.exoplayer2.util.Util;

/**
 * Sends each media-source event to every registered listener through that listener's handler.
 * Every list element must be a ListenerAndHandler, or the loops throw ClassCastException. The list
 * is copy-on-write, so a loop walks a snapshot, and listeners added or removed mid-dispatch
 * neither throw nor change that pass.
 */
public final class MediaSourceEventDispatcher {
    public final CopyOnWriteArrayList listeners;
    public final MediaPeriodId mediaPeriodId;
    public final int windowIndex;

    public MediaSourceEventDispatcher(CopyOnWriteArrayList listeners, int windowIndex, MediaPeriodId mediaPeriodId) {
        this.listeners = listeners;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }

    public void dispatchDownstreamFormatChanged(final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long mediaTimeMs) {
        // The end time is unset, because a format change happens at a single instant.
        notifyDownstreamFormatChanged(new MediaLoadData(C.DATA_TYPE_MEDIA, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaTimeMs), C.TIME_UNSET));
    }

    /**
     * An empty listener list makes every notify method return without posting anything.
     */
    public void notifyDownstreamFormatChanged(final MediaLoadData mediaLoadData) {
        DispatchTask task;
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Object listener = entry.listener;
            task = new DispatchTask(this, listener, mediaLoadData, 14);
            Util.postOrRun(entry.handler, task);
        }
    }

    public void dispatchLoadCanceled(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartMs, final long loadEndMs) {
        notifyLoadCanceled(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartMs), Util.usToMs(loadEndMs)));
    }

    public void notifyLoadCanceled(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        LoadEventTask task;
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Object listener = entry.listener;
            // LoadEventTask kind 2 is cancellation. Started uses 0 and completed uses 1.
            task = new LoadEventTask(this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 2);
            Util.postOrRun(entry.handler, task);
        }
    }

    public void dispatchLoadCompleted(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartMs, final long loadEndMs) {
        notifyLoadCompleted(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartMs), Util.usToMs(loadEndMs)));
    }

    public void notifyLoadCompleted(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        LoadEventTask task;
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Object listener = entry.listener;
            task = new LoadEventTask(this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 1);
            Util.postOrRun(entry.handler, task);
        }
    }

    public void dispatchLoadError(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartMs, final long loadEndMs, final IOException error, final boolean wasCanceled) {
        notifyLoadError(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartMs), Util.usToMs(loadEndMs)), error, wasCanceled);
    }

    public void dispatchLoadErrorDefault(final LoadEventInfo loadEventInfo, int dataType, final IOException error, final boolean wasCanceled) {
        // Without track details, the type and selection reason are unknown, with no format and
        // both times unset.
        dispatchLoadError(loadEventInfo, dataType, C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, error, wasCanceled);
    }

    public void notifyLoadError(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData, final IOException error, final boolean wasCanceled) {
        LoadErrorTask task;
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Object listener = entry.listener;
            task = new LoadErrorTask(this, listener, loadEventInfo, mediaLoadData, error, wasCanceled, 2);
            Util.postOrRun(entry.handler, task);
        }
    }

    public void dispatchLoadStarted(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartMs, final long loadEndMs) {
        notifyLoadStarted(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartMs), Util.usToMs(loadEndMs)));
    }

    public void notifyLoadStarted(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        LoadEventTask task;
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Object listener = entry.listener;
            task = new LoadEventTask(this, (MediaSourceEventListener) listener, loadEventInfo, mediaLoadData, 0);
            Util.postOrRun(entry.handler, task);
        }
    }

    public void dispatchUpstreamDiscarded(final MediaLoadData mediaLoadData) {
        final MediaPeriodId periodId = mediaPeriodId;
        // Throws NullPointerException when mediaPeriodId is null, before any listener is notified.
        periodId.getClass();
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            final Object listener = entry.listener;
            final UpstreamDiscardedTask task = new UpstreamDiscardedTask(this, listener, periodId, mediaLoadData, 7);
            Util.postOrRun(entry.handler, task);
        }
    }
}
