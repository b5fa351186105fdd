// Stand-in for Flutter's binary messenger: carries method calls between the app and the Dart side.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?)

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
