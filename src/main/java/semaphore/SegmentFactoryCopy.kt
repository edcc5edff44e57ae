/*
 * Wraps a reference to SemaphoreSegments.createSegment as a two-argument function;
 * createSegmentRef is the shared instance.
 */
package semaphore

import functions.TwoArgFunction
import kotlin.jvm.internal.FunctionReferenceImpl

class SegmentFactoryCopy(
	arity: Int,
	owner: Class<*>,
	name: String,
	signature: String,
	flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags), TwoArgFunction {

	companion object {

		@JvmField
		val createSegmentRef = SegmentFactoryCopy(
			2, SemaphoreSegments::class.java, "createSegment",
			"createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1
		)
	}

	/**
	 * The id may be any Number and is widened to Long; the previous segment may be null.
	 */
	override operator fun invoke(id: Any?, prev: Any?): Any? =
		SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)
}
