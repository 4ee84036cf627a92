// Stand-in for Flutter's engine (its embedding is served by no registry here): method channels
// without the codec; the messenger plays the Dart side's part and no more.
package io.flutter.plugin.common

/** Keeps the handler each channel set; a call sent on a channel goes to that handler. */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A call from Dart: with no handler on the channel, Dart gets not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

/**
 * Arguments that are not a map give null here, while Flutter's MethodCall throws
 * ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
