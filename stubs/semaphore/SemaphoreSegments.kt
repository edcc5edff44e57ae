// Stand-in for the kotlinx.coroutines file that owns createSegment; only its class is named.
package semaphore

class SemaphoreSegments
