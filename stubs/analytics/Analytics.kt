// Stand-ins for ExoPlayer's analytics collector (AnalyticsHub), the event it sends, and the event
// time (EventStamp). Events go to the listener handed in.
package analytics

import com.google.android.exoplayer2.source.MediaPeriodId

class AnalyticsHub(private val listener: (EventStamp, Int, Any?) -> Unit) {
    val periodQueue = PeriodQueue()

    class PeriodQueue {
        var readingPeriodId: Any? = null
    }

    fun eventStampFor(periodId: MediaPeriodId?) = EventStamp(periodId)

    fun sendEvent(eventStamp: EventStamp, eventFlag: Int, event: Any?) = listener(eventStamp, eventFlag, event)
}

class AnalyticsEvent(val kind: Int)

class EventStamp(val periodId: MediaPeriodId?)
