/*
 * Reacts to boot and to system date, time or timezone changes by asking the Dart side, over a
 * method channel, to reschedule prayers. It reuses the Flutter engine cached under a fixed id, or,
 * when none is cached and a context is present, starts one with the default Dart entrypoint and
 * caches it so later broadcasts reuse it.
 */
package ly.isergiwa.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

class MyBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val CHANNEL = "ly.isergiwa.alarm/channel"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        Log.d("MyBroadcastReceiver", "Received: $action")
        // A null intent yields a null action, which is not in the list, so it is ignored.
        if (action in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED
            )
        ) {
            // Try to get the Flutter engine from cache (or create it)
            val engine = FlutterEngineCache.getInstance()["my_engine_id"]
                ?: context?.applicationContext?.let { ctx ->
                    FlutterEngine(ctx).also {
                        it.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
                        // Caching under the same id that is looked up above keeps repeated
                        // broadcasts from starting extra engines.
                        FlutterEngineCache.getInstance().put("my_engine_id", it)
                    }
                }

            // With no cached engine and a null context, no message is sent, but the log below
            // still runs.
            engine?.dartExecutor?.binaryMessenger?.let { messenger ->
                val ch = MethodChannel(messenger, CHANNEL)
                ch.invokeMethod("reschedulePrayers", null)
            }
            Log.d("MyBroadcastReceiver", "Boot/date/time change detected, Flutter notified")
        }

    }
}
