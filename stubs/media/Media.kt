// Stand-ins for ExoPlayer's Timeline.Period, Timeline and VideoSize: a timeline here is the
// position in its window of each period it holds, by period uid.
package media

class Period {
    var positionInWindowUs = 0L
}

open class Timeline(val periodPositionsUs: Map<Any, Long> = emptyMap()) {
    fun isEmpty(): Boolean = periodPositionsUs.isEmpty()

    fun getPeriodByUid(periodUid: Any, period: Period): Period {
        period.positionInWindowUs = periodPositionsUs.getValue(periodUid)
        return period
    }
}

class VideoDimensions(val width: Int, val height: Int)
