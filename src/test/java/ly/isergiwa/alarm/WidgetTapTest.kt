/*
 * Checks the widget's tap actions. SHOW_REMAINING and SHOW_PASSED put the Dart side's
 * remainingTime or passedTime into the middle text for one second before the default view returns.
 * The passed time still shows after the engine is removed. RESTORE_WIDGET redraws its widget from
 * the current answer. Each action is addressed to one widget through the EXTRA_APPWIDGET_ID that
 * toWidget adds.
 */
package ly.isergiwa.alarm

import io.flutter.embedding.engine.FlutterEngineCache
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTapTest : WidgetHost() {
    @Test
    fun tapShowsTimeFromDartSideThenKeptTimeWithoutEngineAndDefaultViewReturns() {
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        val id = addWidgets()[0]
        broadcast(toWidget("ly.isergiwa.alarm.widget.SHOW_REMAINING", id))
        // "45 min" is the remainingTime that dartAnswers built from 45.0.
        assertEquals("45 min", text(id, R.id.middle_status_text))
        assertFalse(shown(id, R.id.top_row))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(shown(id, R.id.top_row))
        assertFalse(shown(id, R.id.middle_status_text))

        broadcast(toWidget("ly.isergiwa.alarm.widget.SHOW_PASSED", id))
        assertEquals("30 min", text(id, R.id.middle_status_text))
        // With the engine gone the next tap gets no answer, yet "30 min" is still expected, so the
        // widget must keep the passed time it last received.
        FlutterEngineCache.getInstance().put("widget_engine", null)
        broadcast(toWidget("ly.isergiwa.alarm.widget.SHOW_PASSED", id))
        assertEquals("30 min", text(id, R.id.middle_status_text))
    }

    @Test
    fun restoreRedrawsItsWidget() {
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        val id = addWidgets()[0]
        // The new answer names المغرب, so the restore is expected to fetch from the Dart side
        // again rather than reuse the first draw.
        dartAnswers(minutesToNext = 100.0, minutesSinceLast = 30.0, next = "المغرب")
        broadcast(toWidget("ly.isergiwa.alarm.widget.RESTORE_WIDGET", id))
        assertEquals("المغرب", text(id, R.id.next_prayer_title))
    }
}
