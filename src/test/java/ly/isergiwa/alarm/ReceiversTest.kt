/*
 * Checks the app's broadcast receivers through WidgetHost: a boot broadcast caches the engine
 * "my_engine_id", a time change asks the Dart side to reschedule prayers, and unlocking redraws
 * only the widgets not refreshed recently. Calls the app makes on "ly.isergiwa.alarm/channel" are
 * caught by a handler the test sets on that engine's messenger and recorded by method name. The
 * handler answers success so each call completes.
 */
package ly.isergiwa.alarm

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiversTest : WidgetHost() {
    @Test
    fun bootCachesEngineAndTimeChangeReschedulesPrayers() {
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val engine = FlutterEngineCache.getInstance()["my_engine_id"]
        assertNotNull(engine)
        val calls = mutableListOf<String>()
        // The handler is set after boot, so only calls caused by the later broadcasts are
        // recorded.
        MethodChannel(engine!!.dartExecutor.binaryMessenger, "ly.isergiwa.alarm/channel")
            .setMethodCallHandler { call, result -> calls += call.method; result.success(null) }

        // Screen-on is sent explicitly to MyBroadcastReceiver and must not call the Dart side at
        // all.
        broadcast(Intent(Intent.ACTION_SCREEN_ON).setClass(context, MyBroadcastReceiver::class.java))
        assertEquals(emptyList<String>(), calls)
        broadcast(Intent(Intent.ACTION_TIME_CHANGED))
        assertEquals(listOf("reschedulePrayers"), calls)
    }

    @Test
    fun unlockRedrawsOnlyWidgetsNotShownInTheLastTwoAndAHalfSeconds() {
        dartAnswers(minutesToNext = 45.0, minutesSinceLast = 30.0)
        val (recent, stale) = addWidgets(2)
        val now = System.currentTimeMillis()
        // Each widget's last-shown time is stored under lastPrayerShown_<id>: recent gets now and
        // stale gets 3_000 ms earlier, past the 2_500 ms limit, so only stale qualifies for a
        // redraw.
        context.getSharedPreferences("widget_state", Context.MODE_PRIVATE).edit()
            .putLong("lastPrayerShown_$recent", now).putLong("lastPrayerShown_$stale", now - 3_000).commit()
        // The new answer names المغرب, so a redrawn widget shows it while a skipped one keeps
        // العصر.
        dartAnswers(minutesToNext = 100.0, minutesSinceLast = 30.0, next = "المغرب")
        broadcast(Intent(Intent.ACTION_USER_PRESENT))
        assertEquals("العصر", text(recent, R.id.next_prayer_title))
        assertEquals("المغرب", text(stale, R.id.next_prayer_title))
    }
}
