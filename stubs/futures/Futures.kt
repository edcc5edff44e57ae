// Stand-ins for the two Guava futures of ExoPlayer's Util.transformFutureAsync: the input future it
// transforms and the output future it hands back. Each is a plain JDK CompletableFuture.
package futures

import java.util.concurrent.CompletableFuture

class InputFuture : CompletableFuture<Any?>()

class OutputFuture : CompletableFuture<Any?>()
