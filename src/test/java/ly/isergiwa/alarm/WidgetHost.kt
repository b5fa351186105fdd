/*
 * The subclasses share one application context and AppWidgetManager. dartAnswers must come before
 * addWidgets or a broadcast, because its handler answers getWidgetData from the map it captured;
 * calling it again replaces the engine under the same id. Each step that posts work is followed by
 * idle, so Dart replies, which DartExecutor posts to the main looper, are handled before views are
 * read. clearEngines empties the process-wide engine cache after each test so one test's engine
 * can't answer the next.
 */
package ly.isergiwa.alarm

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Plays the home screen and the Dart side: adds widgets, sends broadcasts as the system does, reads what they show. */
abstract class WidgetHost {
    protected val context = RuntimeEnvironment.getApplication()
    protected val manager: AppWidgetManager = AppWidgetManager.getInstance(context)

    @After
    fun clearEngines() {
        // A null engine removes whatever is cached under that id.
        FlutterEngineCache.getInstance().put("widget_engine", null)
        FlutterEngineCache.getInstance().put("my_engine_id", null)
    }

    /**
     * Plays the app's Dart side: caches a started "widget_engine" whose handler answers getWidgetData
     * with the next prayer [minutesToNext] ahead and the last [minutesSinceLast] ago; returns that answer.
     */
    protected fun dartAnswers(minutesToNext: Double, minutesSinceLast: Double, next: String = "العصر", last: String = "الظهر"): Map<String, Any?> {
        val now = System.currentTimeMillis()
        // Minutes become milliseconds: 45.0 gives 2_700_000 ms ahead; toLong drops any fraction of
        // a millisecond.
        val nextMillis = now + (minutesToNext * 60_000).toLong()
        val lastMillis = now - (minutesSinceLast * 60_000).toLong()
        // Locale.ROOT keeps Western digits, and HH is the 24-hour clock, formatted in the default
        // time zone.
        val clock = SimpleDateFormat("HH:mm", Locale.ROOT)
        val arabic = Locale("ar")
        val day = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, arabic)
        // HijrahDate follows the Umm al-Qura calendar; the Arabic locale gives the month its
        // Arabic name.
        val hijri = HijrahDate.now().format(DateTimeFormatter.ofPattern("d MMMM y", arabic))
        // progressFraction for 30 passed and 45 to go is 30 / 75 = 0.4; the min strings truncate
        // with toInt, so 1.5 becomes "1 min".
        val data = mapOf(
            "nextPrayerTitle" to next, "nextPrayerMillis" to nextMillis, "nextPrayerTime" to clock.format(Date(nextMillis)),
            "lastPrayerTitle" to last, "lastPrayerMillis" to lastMillis, "lastPrayerTime" to clock.format(Date(lastMillis)),
            "dayAndHijri" to "$day $hijri", "nextOccasion" to "العيد بعد 10 أيام",
            "progressFraction" to minutesSinceLast / (minutesSinceLast + minutesToNext),
            "remainingTime" to "${minutesToNext.toInt()} min", "passedTime" to "${minutesSinceLast.toInt()} min"
        )
        val engine = FlutterEngine(context)
        // Without this call the messenger answers every call notImplemented, even with a handler
        // set.
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        FlutterEngineCache.getInstance().put("widget_engine", engine)
        // Only getWidgetData is answered; any other method on this channel gets notImplemented.
        MethodChannel(engine.dartExecutor.binaryMessenger, "ly.isergiwa.alarm/widget").setMethodCallHandler { call, result ->
            if (call.method == "getWidgetData") result.success(data) else result.notImplemented()
        }
        return data
    }

    protected fun addWidgets(count: Int = 1): IntArray =
        shadowOf(manager).createWidgets(iprayer_widget::class.java, R.layout.iprayer_widget, count).also { idle() }

    /**
     * EXTRA_APPWIDGET_ID is added only when a widget id is given.
     */
    protected fun toWidget(action: String, widgetId: Int? = null): Intent =
        Intent(action).setClass(context, iprayer_widget::class.java)
            .apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }

    protected fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        idle()
    }

    /**
     * With no duration, only tasks already due run; delayed tasks need an explicit idleMainLooper
     * duration.
     */
    protected fun idle() = ShadowLooper.idleMainLooper()

    /**
     * !! throws if the widget's layout has no view with that id.
     */
    protected fun view(widgetId: Int, viewId: Int): View = shadowOf(manager).getViewFor(widgetId).findViewById(viewId)!!

    protected fun text(widgetId: Int, viewId: Int) = (view(widgetId, viewId) as TextView).text.toString()

    /**
     * Checks only the view's own visibility, not whether a parent hides it.
     */
    protected fun shown(widgetId: Int, viewId: Int) = view(widgetId, viewId).visibility == View.VISIBLE
}
