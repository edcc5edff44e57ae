package app.dispatch

/**
 * Holds the value that DispatchRunnable kind 0 hands to an IntListener.
 */
class ValueSource(private val value: Int) {
    fun currentValue(): Int = value
}
