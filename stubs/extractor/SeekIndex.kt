// Stand-in for ExoPlayer's SeekMap: a duration and whether seeking is possible.
package extractor

open class SeekIndex(private val durationUs: Long, private val seekable: Boolean) {
    fun getDurationUs(): Long = durationUs

    fun isSeekable(): Boolean = seekable
}
