// Stand-in for WorkManager's ConstraintTracker: tells each listener of the state it tracks.
package androidx.work.impl.constraints.trackers

class ConstraintTracker<T>(var state: T) {
    fun interface Listener<T> {
        fun onConstraintChanged(newValue: T)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun notifyListeners(listeners: List<*>?, tracker: ConstraintTracker<*>?) =
            listeners!!.forEach { (it as Listener<Any?>).onConstraintChanged(tracker!!.state) }
    }
}
