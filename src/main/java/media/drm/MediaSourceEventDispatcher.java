/*
 * Fans media source load and format events out to registered listeners, each on its own handler.
 * Each dispatch method converts its microsecond times to milliseconds with Util.usToMs, wraps the
 * track details in a MediaLoadData and calls the matching notify method. The notify method posts
 * one task per listener through Util.postOrRun, so each callback runs on that listener's handler,
 * or inline when the caller is already on it. The window index and period id are fixed at
 * construction, and tasks read them through the dispatcher reference they receive.
 */
package media.drm;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import com.google.android.exoplayer2.source.MediaPeriodId;
import com.google.android.exoplayer2.util.Util;

import dispatch.DispatchTask;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import source.ListenerAndHandler;
import source.LoadEventInfo;
import source.LoadErrorTask;
import source.LoadEventTask;
import source.MediaLoadData;
import source.MediaSourceEventListener;
import source.UpstreamDiscardedTask;

public final class MediaSourceEventDispatcher {
    /**
     * Entries are read as ListenerAndHandler. The copy-on-write list lets listeners be added or
     * removed while a notify loop walks its own snapshot.
     */
    public final CopyOnWriteArrayList listeners;
    public final MediaPeriodId mediaPeriodId;
    public final int windowIndex;

    public MediaSourceEventDispatcher(CopyOnWriteArrayList listeners, int windowIndex, MediaPeriodId mediaPeriodId) {
        this.listeners = listeners;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }

    /**
     * Example: a mediaTimeUs of 2500000 becomes a start time of 2500 ms.
     */
    public void dispatchDownstreamFormatChanged(final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long mediaTimeUs) {
        // The end time is unset, because a format change happens at a single instant.
        notifyDownstreamFormatChanged(new MediaLoadData(C.DATA_TYPE_MEDIA, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(mediaTimeUs), C.TIME_UNSET));
    }

    public void notifyDownstreamFormatChanged(final MediaLoadData mediaLoadData) {
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            // Every listener's task gets the same MediaLoadData object rather than a copy.
            Util.postOrRun(entry.handler, new DispatchTask(this, entry.listener, mediaLoadData, 14));
        }
    }

    /**
     * Example: a loadStartUs of 1000000 and a loadEndUs of 3000000 become 1000 ms and 3000 ms;
     * Util.usToMs leaves C.TIME_UNSET unchanged.
     */
    public void dispatchLoadCanceled(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartUs, final long loadEndUs) {
        notifyLoadCanceled(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartUs), Util.usToMs(loadEndUs)));
    }

    public void notifyLoadCanceled(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            // The cast runs in this loop, so a listener of another type throws ClassCastException
            // here, before its task is posted.
            Util.postOrRun(entry.handler, new LoadEventTask(this, (MediaSourceEventListener) entry.listener, loadEventInfo, mediaLoadData, 2));
        }
    }

    public void dispatchLoadCompleted(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartUs, final long loadEndUs) {
        notifyLoadCompleted(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartUs), Util.usToMs(loadEndUs)));
    }

    public void notifyLoadCompleted(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Util.postOrRun(entry.handler, new LoadEventTask(this, (MediaSourceEventListener) entry.listener, loadEventInfo, mediaLoadData, 1));
        }
    }

    public void dispatchLoadError(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartUs, final long loadEndUs, final IOException error, final boolean wasCanceled) {
        notifyLoadError(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartUs), Util.usToMs(loadEndUs)), error, wasCanceled);
    }

    public void dispatchLoadErrorDefault(final LoadEventInfo loadEventInfo, int dataType, final IOException error, final boolean wasCanceled) {
        // Without track details, the type and selection reason are unknown, with no format and
        // both times unset.
        dispatchLoadError(loadEventInfo, dataType, C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null, C.TIME_UNSET, C.TIME_UNSET, error, wasCanceled);
    }

    /**
     * The error and wasCanceled values pass unchanged into each listener's task.
     */
    public void notifyLoadError(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData, final IOException error, final boolean wasCanceled) {
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Util.postOrRun(entry.handler, new LoadErrorTask(this, entry.listener, loadEventInfo, mediaLoadData, error, wasCanceled, 2));
        }
    }

    public void dispatchLoadStarted(final LoadEventInfo loadEventInfo, final int dataType, final int trackType, final Format trackFormat, final int trackSelectionReason, final Object trackSelectionData, final long loadStartUs, final long loadEndUs) {
        notifyLoadStarted(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, trackSelectionReason, trackSelectionData, Util.usToMs(loadStartUs), Util.usToMs(loadEndUs)));
    }

    public void notifyLoadStarted(final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Util.postOrRun(entry.handler, new LoadEventTask(this, (MediaSourceEventListener) entry.listener, loadEventInfo, mediaLoadData, 0));
        }
    }

    public void dispatchUpstreamDiscarded(final MediaLoadData mediaLoadData) {
        final MediaPeriodId periodId = mediaPeriodId;
        // Fails fast: this throws NullPointerException when the dispatcher was built without a
        // period id, before any task is posted.
        periodId.getClass();
        for (ListenerAndHandler entry : (CopyOnWriteArrayList<ListenerAndHandler>) listeners) {
            Util.postOrRun(entry.handler, new UpstreamDiscardedTask(this, entry.listener, periodId, mediaLoadData, 7));
        }
    }
}
