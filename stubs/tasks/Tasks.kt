// Stand-ins for a worker pool's job, job owner, worker and pool. The pool hands its queued jobs to
// idle workers, starting each through DispatchRunnable kind 23.
package tasks

import app.dispatch.DispatchRunnable
import support.Box

class Job(val action: Runnable, val owner: Box?, private val id: Any?) {
    fun id(): Any? = id
}

class JobOwner(private val persistent: Boolean) {
    fun isPersistent(): Boolean = persistent
}

class Worker(val onJobStarted: Runnable) {
    var currentJob: Job? = null
}

class WorkerPool {
    val idleWorkers = LinkedHashSet<Worker>()
    val busyWorkers = HashSet<Worker>()
    val jobsById = HashMap<Any, Job>()
    val queue = ArrayDeque<Job>()

    fun dispatch(worker: Worker) {
        if (queue.isEmpty() || !idleWorkers.remove(worker)) return
        busyWorkers.add(worker)
        DispatchRunnable(worker, 23, queue.removeFirst()).run()
    }
}
