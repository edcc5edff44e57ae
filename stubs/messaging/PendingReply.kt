// Stand-in for a Flutter plugin's pending reply: the MethodChannel result it answers.
package messaging

import io.flutter.plugin.common.MethodChannel

class PendingReply(val result: MethodChannel.Result)
