// Stand-in for ExoPlayer's Timeline: a timeline here is the position in its window of each period
// it holds, by period uid.
package media

import com.google.android.exoplayer2.Timeline.Period

open class Timeline(val periodPositionsUs: Map<Any, Long> = emptyMap()) {
    fun isEmpty(): Boolean = periodPositionsUs.isEmpty()

    fun getPeriodByUid(periodUid: Any, period: Period): Period {
        period.positionInWindowUs = periodPositionsUs.getValue(periodUid)
        return period
    }
}
