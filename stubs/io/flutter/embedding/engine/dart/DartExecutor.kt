// Stand-in for Flutter's Dart executor. Its messenger plays the Dart side: a call sent on a
// channel reaches the handler set for that channel name on the same messenger, once the Dart
// entrypoint has been executed, and the reply comes back on the main looper. With no handler, or
// with no Dart running, the call is answered notImplemented.
package io.flutter.embedding.engine.dart

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    private var dartRunning = false
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger = object : BinaryMessenger {
        override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
            Handler(Looper.getMainLooper()).post {
                val reply = callback ?: IGNORED_REPLY
                val handler = handlers[channel]
                if (dartRunning && handler != null) handler.onMethodCall(call, reply) else reply.notImplemented()
            }
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        dartRunning = true
    }

    class DartEntrypoint private constructor() {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }

    private companion object {
        val IGNORED_REPLY = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
    }
}
