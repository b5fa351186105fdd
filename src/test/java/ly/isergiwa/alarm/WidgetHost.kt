package ly.isergiwa.alarm

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Plays the home screen for the tests: adds widgets, sends broadcasts as the system does, reads what they show. */
abstract class WidgetHost {
    protected val context = RuntimeEnvironment.getApplication()
    protected val manager: AppWidgetManager = AppWidgetManager.getInstance(context)

    @After
    fun clearEngines() {
        FlutterEngineCache.getInstance().put("widget_engine", null)
        FlutterEngineCache.getInstance().put("my_engine_id", null)
    }

    /** Plays the Dart side answering getWidgetData with the next and last prayer that many minutes away. */
    protected fun dartAnswers(minutesToNext: Double, minutesSinceLast: Double, next: String = "العصر", last: String = "الظهر") =
        DartSide.widgetData(next, minutesToNext, last, minutesSinceLast).also { DartSide.startWidgetEngine(context, it) }

    protected fun addWidgets(count: Int = 1): IntArray =
        shadowOf(manager).createWidgets(iprayer_widget::class.java, R.layout.iprayer_widget, count).also { idle() }

    protected fun toWidget(action: String, widgetId: Int? = null): Intent =
        Intent(action).setClass(context, iprayer_widget::class.java)
            .apply { widgetId?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }

    protected fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        idle()
    }

    protected fun idle() = ShadowLooper.idleMainLooper()

    protected fun view(widgetId: Int, viewId: Int): View = shadowOf(manager).getViewFor(widgetId).findViewById(viewId)!!

    protected fun text(widgetId: Int, viewId: Int) = (view(widgetId, viewId) as TextView).text.toString()

    protected fun shown(widgetId: Int, viewId: Int) = view(widgetId, viewId).visibility == View.VISIBLE
}
