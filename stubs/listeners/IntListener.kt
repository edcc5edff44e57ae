// Stand-in for a media library's listener of one int value.
package listeners

fun interface IntListener {
    fun onValue(value: Int)
}
