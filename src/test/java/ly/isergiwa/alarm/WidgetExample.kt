package ly.isergiwa.alarm

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import ly.isergiwa.alarm.databinding.IprayerWidgetBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, with Robolectric as the Android host: plays the app's Dart side, starts MainActivity,
 * adds one widget as a home screen does and prints what it shows. Not run by `mvn test`:
 * mvn -q test -Dtest=WidgetExample [-Dnext.title=العصر -Dnext.minutes=45 -Dlast.title=الظهر -Dlast.minutes=30]
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample : WidgetHost() {
    @Test
    fun start() {
        fun arg(name: String, default: String) = System.getProperty(name, default)
        dartAnswers(arg("next.minutes", "45").toDouble(), arg("last.minutes", "30").toDouble(),
            arg("next.title", "العصر"), arg("last.title", "الظهر"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("started ${activity.localClassName}")

        val widget = IprayerWidgetBinding.bind(shadowOf(manager).getViewFor(addWidgets()[0]))
        fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) ?: true
        for (view in listOf(widget.nextPrayerTitle, widget.nextPrayerTime, widget.dayAndHijri, widget.middleStatusText,
                widget.prayerProgress, widget.lastPrayerTitle, widget.lastPrayerTime, widget.nextOccasion)) {
            if (!shown(view)) continue
            val name = context.resources.getResourceEntryName(view.id)
            println("$name: " + if (view is ProgressBar) "${view.progress}%" else (view as TextView).text)
        }
    }
}
