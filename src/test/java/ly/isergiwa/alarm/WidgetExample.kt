package ly.isergiwa.alarm

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import ly.isergiwa.alarm.databinding.IprayerWidgetBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start, with Robolectric as the Android host: plays the app's Dart side, starts MainActivity,
 * adds one widget as a home screen does and prints what it shows. Not run by `mvn test`:
 * mvn -q test -Dtest=WidgetExample [-Dnext.title=العصر -Dnext.minutes=45 -Dlast.title=الظهر -Dlast.minutes=30]
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        fun arg(name: String, default: String) = System.getProperty(name, default)
        DartSide.startWidgetEngine(context, DartSide.widgetData(
            arg("next.title", "العصر"), arg("next.minutes", "45").toDouble(),
            arg("last.title", "الظهر"), arg("last.minutes", "30").toDouble()
        ))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.localClassName}")

        val manager = AppWidgetManager.getInstance(context)
        val id = shadowOf(manager).createWidgets(iprayer_widget::class.java, R.layout.iprayer_widget, 1)[0]
        ShadowLooper.idleMainLooper()
        val widget = IprayerWidgetBinding.bind(shadowOf(manager).getViewFor(id))
        fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) ?: true
        for (view in listOf(widget.nextPrayerTitle, widget.nextPrayerTime, widget.dayAndHijri, widget.middleStatusText,
                widget.prayerProgress, widget.lastPrayerTitle, widget.lastPrayerTime, widget.nextOccasion)) {
            if (!shown(view)) continue
            val name = context.resources.getResourceEntryName(view.id)
            println("$name: " + if (view is ProgressBar) "${view.progress}%" else (view as TextView).text)
        }
    }
}
