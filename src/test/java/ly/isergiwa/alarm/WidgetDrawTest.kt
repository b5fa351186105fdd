/*
 * Checks what one widget draws from the Dart side's answer: the default view with prayers, date,
 * occasion and progress, the Arabic countdown as the next prayer nears, the announcement when a
 * prayer has just begun, and the click intents on its views. The assertions compare the shown text
 * with the map that dartAnswers returned, so the expected times and dates are exactly the values
 * the widget was given. Countdown steps are driven by firing the scheduled minute alarm and then
 * idling the main looper, so that the posted Dart reply is handled before the views are read.
 */
package ly.isergiwa.alarm

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetDrawTest : WidgetHost() {
    /**
     * The widget keeps its saved state in "widget_state"; the tests read it to see what the widget
     * stored.
     */
    private val prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE)

    @Test
    fun defaultDrawShowsPrayersDateOccasionAndProgress() {
        val data = dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        val id = addWidgets()[0]
        assertEquals("العصر", text(id, R.id.next_prayer_title))
        assertEquals(data["nextPrayerTime"], text(id, R.id.next_prayer_time))
        assertEquals("الظهر", text(id, R.id.last_prayer_title))
        assertEquals(data["lastPrayerTime"], text(id, R.id.last_prayer_time))
        assertEquals(data["dayAndHijri"], text(id, R.id.day_and_hijri))
        assertEquals(data["nextOccasion"], text(id, R.id.next_occasion))
        // progressFraction is 30 / (30 + 45) = 0.4, which the bar is expected to show as 40.
        assertEquals(40, (view(id, R.id.prayer_progress) as ProgressBar).progress)
        assertFalse(shown(id, R.id.middle_status_text))
        assertTrue(shown(id, R.id.top_row) && shown(id, R.id.bottom_row))
    }

    @Test
    fun countdownShowsOnlyMinutesLeftInArabicFromTheMinuteAlarm() {
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        val id = addWidgets()[0]
        // The fractional cases expect the next whole minute: 0.5 reads as the singular "one
        // minute" and 1.5 as the dual "two minutes", while 5 and 10 use digits with the plural.
        val cases = listOf(5.0 to "بقي على العصر 5 دقائق", 0.5 to "بقي على العصر دقيقة",
            1.5 to "بقي على العصر دقيقتان", 10.0 to "بقي على العصر 10 دقائق")
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        for ((minutes, expected) in cases) {
            dartAnswers(minutesToNext = minutes, minutesSinceLast = 60.0)
            // The next iteration peeks again with !!, so the widget must schedule a new alarm
            // after each firing, or that call throws.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
            idle()
            assertEquals(expected, text(id, R.id.middle_status_text))
            assertTrue(shown(id, R.id.middle_status_text))
            assertFalse(shown(id, R.id.top_row) || shown(id, R.id.bottom_row) || shown(id, R.id.prayer_progress))
        }
        // The countdown title is expected to be saved under lastNextPrayerTitle.
        assertEquals("العصر", prefs.getString("lastNextPrayerTitle", null))
    }

    @Test
    fun prayerJustInShowsYellowAnnouncementAndTriggersAlarm() {
        dartAnswers(minutesToNext = 5.0, minutesSinceLast = 30.0, next = "الظهر", last = "الفجر")
        val id = addWidgets()[0]
        // 10 / 60 minutes is 10 seconds since الظهر, so that prayer has just begun and العصر is
        // next.
        dartAnswers(minutesToNext = 180.0, minutesSinceLast = 10 / 60.0, next = "العصر", last = "الظهر")
        val before = System.currentTimeMillis()
        iprayer_widget().forceRefreshAllWidgets(context)
        idle()
        assertEquals("حان الآن وقت الظهر", text(id, R.id.middle_status_text))
        // 0xFFFFFF00 is opaque yellow in ARGB; toInt gives the signed int that currentTextColor
        // returns.
        assertEquals(0xFFFFFF00.toInt(), (view(id, R.id.middle_status_text) as TextView).currentTextColor)
        // before is captured so that a timestamp at or after it proves this refresh wrote
        // lastPrayerShown.
        assertTrue(prefs.getLong("lastPrayerShown_$id", 0) >= before)
        assertTrue(shadowOf(context).broadcastIntents.any { it.action == "ly.isergiwa.alarm.ALARM_TRIGGERED" })
    }

    @Test
    fun clicksShowPassedAndRemainingTimesAndOpenTheApp() {
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        // Two widgets exist, so each click intent must carry this widget's id rather than just any
        // id.
        val id = addWidgets(2)[0]
        view(id, R.id.last_prayer_time).performClick()
        view(id, R.id.next_prayer_time).performClick()
        val sent = shadowOf(context).broadcastIntents.takeLast(2)
        assertEquals(listOf("ly.isergiwa.alarm.widget.SHOW_PASSED", "ly.isergiwa.alarm.widget.SHOW_REMAINING"), sent.map { it.action })
        assertTrue(sent.all { it.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == id })
        view(id, R.id.day_and_hijri).performClick()
        val open = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // The activity started from the click intent is set up and must not finish straight away.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, open).setup().get().isFinishing)
    }
}
