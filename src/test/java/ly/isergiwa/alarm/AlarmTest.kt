/*
 * Tests the widget's alarm behaviour through WidgetHost: a minute alarm scheduled on enable and
 * cancelled on disable, the prayer announcement on the ALARM_TRIGGERED broadcast, and the
 * accelerometer listening that cancels the adhan notification. Each test sets the Dart side's
 * answer with dartAnswers before adding widgets or broadcasting, because the widget draws from
 * whatever that cached engine answers at the time. Time moves only through
 * ShadowLooper.idleMainLooper, so the delayed redraw and the end of the adhan lock are checked by
 * advancing the main looper by exact seconds.
 */
package ly.isergiwa.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.hardware.Sensor
import android.hardware.SensorManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AlarmTest : WidgetHost() {
    /**
     * This is the action the widget receives as its alarm; the tests broadcast it directly instead
     * of firing the scheduled alarm.
     */
    private val alarmTriggered = "ly.isergiwa.alarm.ALARM_TRIGGERED"

    @Test
    fun minuteAlarmScheduledOnEnableForNextWholeMinuteAndGoneOnDisable() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Taken before enabling so that the expected trigger can be the next minute after this
        // time or after the broadcast; both are accepted in case the clock crosses a minute
        // boundary in between.
        val before = System.currentTimeMillis()
        broadcast(toWidget(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // Rounds strictly up to the next whole minute: 125_000 gives (2 + 1) * 60_000 = 180_000,
        // and exactly 120_000 also gives 180_000.
        val nextMinute = { time: Long -> (time / 60_000 + 1) * 60_000 }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        // WINDOW_EXACT means the alarm was set with an exact-time call, not an inexact window.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(alarm.triggerAtMs in setOf(nextMinute(before), nextMinute(System.currentTimeMillis())))

        broadcast(toWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // Disabling the last widget is expected to cancel the alarm, leaving none scheduled.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun alarmAnnouncesSavedTitleOnEveryWidgetThenRedrawsThemAfterAMinute() {
        // This answer is read while the widgets are added, so the title saved then is المغرب; the
        // next answer names العصر, which only a later redraw may show.
        dartAnswers(minutesToNext = 5.0, minutesSinceLast = 30.0, next = "المغرب")
        val ids = addWidgets(2)
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        broadcast(toWidget(alarmTriggered))
        // After 59 seconds the announcement of the saved title is still up; the extra second at
        // the end completes the minute after which every widget is redrawn from the current
        // answer.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        for (id in ids) assertEquals("حان الآن وقت المغرب", text(id, R.id.middle_status_text))
        for (id in ids) assertFalse(shown(id, R.id.top_row))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        for (id in ids) assertEquals("العصر", text(id, R.id.next_prayer_title))
        for (id in ids) assertTrue(shown(id, R.id.top_row))
    }

    @Test
    fun phoneFaceDownCancelsAdhanNotificationAndListeningStopsOnFlipOrWhenTheAdhanLockEnds() {
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        sensors.addSensor(accelerometer)
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        // Posts a notification under the widget's alarm notification id, so the test can see
        // whether face-down cancels it.
        notifications.notify(iprayer_widget.ALARM_NOTIFICATION_ID,
            Notification.Builder(context, "adhan").setSmallIcon(android.R.drawable.ic_lock_idle_alarm).build())
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        addWidgets()
        broadcast(toWidget(alarmTriggered))
        // Sends a reading with gravity only on the z axis; a negative z means the screen is facing
        // down.
        fun tilt(z: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build())

        // At -5 the phone is not yet counted as face down, so the notification stays and one
        // listener remains registered.
        tilt(-5f)
        assertNotNull(shadowOf(notifications).getNotification(1234))
        assertEquals(1, sensors.listeners.size)
        // At -9.8, full gravity away from the screen, the phone counts as face down: the
        // notification is cancelled and the listener is removed.
        tilt(-9.8f)
        assertNull(shadowOf(notifications).getNotification(1234))
        assertEquals(0, sensors.listeners.size)

        // A new alarm registers the listener again; with no flip for 60 seconds it is removed,
        // which marks the end of the adhan lock.
        broadcast(toWidget(alarmTriggered))
        assertEquals(1, sensors.listeners.size)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(0, sensors.listeners.size)
    }
}
