/*
 * Lets a test act as the Dart end of the app's channels. call, listen and cancel look up the
 * handler registered under PREFIX plus a channel name and invoke it directly with recording
 * objects. start must run first, since it launches MainActivity and supplies the messenger these
 * lookups read. Anything a handler posts to the main looper waits until the test idles it.
 */
package com.ralrotor.ralrotor_app

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Dart side of the tests: reaches the app's channels through the stand-in messenger. */
class DartSide(val messenger: BinaryMessenger) {

    /**
     * Keeps whichever reply came; only the error code survives, and the message and details are
     * dropped.
     */
    class Answer : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
        override fun notImplemented() { notImplemented = true }
    }

    class Events : EventChannel.EventSink {
        val events = mutableListOf<Any?>()
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
        override fun endOfStream() {}
        /**
         * Matches only map events whose "type" entry equals the given string, so error codes
         * stored as strings never show up here.
         */
        fun ofType(type: String) = events.filterIsInstance<Map<*, *>>().filter { it["type"] == type }
    }

    /**
     * The cast fails when the name has no method handler. The fields stay unset if the handler
     * replies after onMethodCall returns.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer()
        (messenger.getHandler(PREFIX + channel) as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, arguments), answer)
        return answer
    }

    fun listen(channel: String): Events {
        val sink = Events()
        (messenger.getHandler(PREFIX + channel) as EventChannel.StreamHandler).onListen(null, sink)
        return sink
    }

    fun cancel(channel: String) = (messenger.getHandler(PREFIX + channel) as EventChannel.StreamHandler).onCancel(null)

    companion object {
        const val PREFIX = "com.ralrotor.ralrotor_app/"

        fun start(): Pair<MainActivity, DartSide> {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity to DartSide(activity.flutterEngine.dartExecutor.binaryMessenger)
        }

        fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
    }
}
