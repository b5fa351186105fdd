// Stand-in for Flutter's method channel: named calls sent through a BinaryMessenger.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) =
        messenger.send(name, MethodCall(method, arguments), callback)

    /** Plays the Dart side's handler of this channel. */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
