// Stand-in for a Flutter plugin's callback that answers a list to its pending MethodChannel result.
package listing

import io.flutter.plugin.common.MethodChannel

class ListResultSender(val result: MethodChannel.Result)
