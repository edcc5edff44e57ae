// Stand-in for ExoPlayer's MediaPeriodId: a period's uid, and the ad group it plays (-1 for content).
package source

data class MediaPeriodId(val periodUid: Any, val adGroupIndex: Int = -1) {
    fun isAd(): Boolean = adGroupIndex != -1
}
