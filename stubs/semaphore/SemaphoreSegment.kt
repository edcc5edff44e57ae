// Stand-in for kotlinx.coroutines' SemaphoreSegment: one segment of a semaphore's waiting queue.
package semaphore

class SemaphoreSegment(val id: Long, val prev: SemaphoreSegment?, pointers: Int)
