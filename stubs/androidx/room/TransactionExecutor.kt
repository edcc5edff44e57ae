// Stand-in for Room's TransactionExecutor: runs its commands one after another on the executor
// handed in, each through DispatchRunnable kind 1, which schedules the next when it ends.
package androidx.room

import app.dispatch.DispatchRunnable
import java.util.concurrent.Executor

class TransactionExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(DispatchRunnable(command, 1, this))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.removeFirstOrNull()
        active?.let { executor.execute(it) }
    }
}
