package ly.isergiwa.alarm

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetDrawTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    @After
    fun clearEngines() {
        FlutterEngineCache.getInstance().put("widget_engine", null)
    }

    private fun addWidget(data: Map<String, Any?>): View {
        DartSide.startWidgetEngine(context, data)
        val id = shadowOf(manager).createWidgets(iprayer_widget::class.java, R.layout.iprayer_widget, 1)[0]
        ShadowLooper.idleMainLooper()
        return shadowOf(manager).getViewFor(id)
    }

    @Test
    fun defaultDrawShowsPrayersDateOccasionAndProgress() {
        val data = DartSide.widgetData("العصر", 45.0, "الظهر", 30.0)
        val view = addWidget(data)
        fun text(id: Int) = view.findViewById<TextView>(id)!!.text.toString()
        assertEquals("العصر", text(R.id.next_prayer_title))
        assertEquals(data["nextPrayerTime"], text(R.id.next_prayer_time))
        assertEquals("الظهر", text(R.id.last_prayer_title))
        assertEquals(data["lastPrayerTime"], text(R.id.last_prayer_time))
        assertEquals(data["dayAndHijri"], text(R.id.day_and_hijri))
        assertEquals(data["nextOccasion"], text(R.id.next_occasion))
        assertEquals(40, view.findViewById<ProgressBar>(R.id.prayer_progress)!!.progress)
        assertEquals(View.GONE, view.findViewById<View>(R.id.middle_status_text)!!.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.top_row)!!.visibility)
    }
}
