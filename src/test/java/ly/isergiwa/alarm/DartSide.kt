package ly.isergiwa.alarm

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale

/** Plays the app's Dart side for the widget: a started "widget_engine" answering getWidgetData. */
object DartSide {
    fun startWidgetEngine(context: Context, data: Map<String, Any?>): FlutterEngine {
        val engine = FlutterEngine(context)
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        FlutterEngineCache.getInstance().put("widget_engine", engine)
        MethodChannel(engine.dartExecutor.binaryMessenger, "ly.isergiwa.alarm/widget")
            .setMethodCallHandler { call, result ->
                if (call.method == "getWidgetData") result.success(data) else result.notImplemented()
            }
        return engine
    }

    /** What the Dart side answers with the next prayer [minutesToNext] ahead and the last [minutesSinceLast] ago. */
    fun widgetData(nextTitle: String, minutesToNext: Double, lastTitle: String, minutesSinceLast: Double): Map<String, Any?> {
        val now = System.currentTimeMillis()
        val next = now + (minutesToNext * 60_000).toLong()
        val last = now - (minutesSinceLast * 60_000).toLong()
        val clock = SimpleDateFormat("HH:mm", Locale.ROOT)
        val arabic = Locale("ar")
        val day = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, arabic)
        val hijri = HijrahDate.now().format(DateTimeFormatter.ofPattern("d MMMM y", arabic))
        return mapOf(
            "nextPrayerTitle" to nextTitle, "nextPrayerMillis" to next, "nextPrayerTime" to clock.format(Date(next)),
            "lastPrayerTitle" to lastTitle, "lastPrayerMillis" to last, "lastPrayerTime" to clock.format(Date(last)),
            "dayAndHijri" to "$day $hijri", "nextOccasion" to "العيد بعد 10 أيام",
            "progressFraction" to minutesSinceLast / (minutesSinceLast + minutesToNext),
            "remainingTime" to "${minutesToNext.toInt()} min", "passedTime" to "${minutesSinceLast.toInt()} min"
        )
    }
}
