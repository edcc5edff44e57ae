// Stand-in for WorkManager's TimeLimiter: when a run's time is up, it stops the work through the
// callback handed in.
package androidx.work.impl.background.greedy

import androidx.work.impl.StartStopToken

class TimeLimiter(private val stopWork: (StartStopToken) -> Unit) {
    companion object {
        fun onTimeout(limiter: TimeLimiter?, token: StartStopToken?) = limiter!!.stopWork(token!!)
    }
}
