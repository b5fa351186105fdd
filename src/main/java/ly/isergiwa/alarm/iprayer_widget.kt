/*
 * Drives a home-screen prayer-time widget whose content comes from a cached Flutter engine over a
 * method channel. Each refresh asks the Dart side for getWidgetData and picks one of three
 * layouts: an announcement in the minute a prayer starts, a countdown message in the last ten
 * minutes before the next prayer, or the full layout with times, date, occasion and progress. A
 * self-rescheduling exact alarm rebroadcasts the update action at each minute boundary while
 * widgets exist. The first refresh in a prayer's minute broadcasts an internal trigger that shows
 * the announcement on every widget, arms a face-down flip detector that cancels the alarm
 * notification, and refreshes again a minute later. Taps on the time fields briefly swap in a
 * remaining or passed time text and then restore the normal view, with shared preferences carrying
 * titles, fallback texts and de-duplication state between these paths.
 */
package ly.isergiwa.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Implementation of App Widget functionality.
 */
class iprayer_widget : AppWidgetProvider() {

    /**
     * Channel name under which the Dart side must register its handler; every getWidgetData call
     * in this class goes through it.
     */
    private val CHANNEL = "ly.isergiwa.alarm/widget"
    /**
     * Tap actions set on the intents built in updateAppWidget, each carrying the widget id extra;
     * onReceive matches these exact strings, so a change here changes sender and receiver
     * together.
     */
    internal val ACTION_SHOW_REMAINING = "ly.isergiwa.alarm.widget.SHOW_REMAINING"
    internal val ACTION_SHOW_PASSED = "ly.isergiwa.alarm.widget.SHOW_PASSED"
    /**
     * onReceive handles this by redrawing the widget named in EXTRA_APPWIDGET_ID.
     */
    private val ACTION_RESTORE_WIDGET = "ly.isergiwa.alarm.widget.RESTORE_WIDGET"
    /**
     * Sent by updateAppWidget once per prayer start; onReceive routes it to handleAlarmTriggered.
     */
    internal val ACTION_ALARM_TRIGGERED = "ly.isergiwa.alarm.ALARM_TRIGGERED"
    /**
     * Private preferences file holding lastNextPrayerTitle, lastNextPrayerMillis,
     * lastTriggeredPrayerMillis, lastPrayerShown_<id> and the two fallback texts.
     */
    internal val PREFS_STATE = "widget_state"

    /**
     * Force update all widgets immediately
     */
    fun forceRefreshAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisWidget = ComponentName(context, iprayer_widget::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        // Each widget is redrawn on its own, and an exception from one is swallowed so the
        // remaining ids still get updated. The redraw is asynchronous, since updateAppWidget only
        // sends a channel request and draws in the reply.
        for (appWidgetId in allWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reached through super.onReceive when an update broadcast carries widget ids. Each id gets
     * its own asynchronous channel request, then the minute alarm is re-armed.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        // Schedule precise minute-aligned alarm updates
        scheduleMinuteUpdates(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; for the update action it calls onUpdate only when ids are present, which is
        // why the minute alarm's id-less broadcast is handled by the else branch below.
        super.onReceive(context, intent)

        val action = intent.action
        val appWidgetManager = AppWidgetManager.getInstance(context)
        when (action) {
            ACTION_ALARM_TRIGGERED -> {
                handleAlarmTriggered(context, appWidgetManager)
            }
            ACTION_SHOW_REMAINING, ACTION_SHOW_PASSED -> {
                // -1 is the sentinel for a missing extra; without a real id there is no widget to
                // overlay, so the broadcast is ignored.
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                if (appWidgetId != -1) {
                    // A fresh layout is inflated, so the views fetchFlutterTimeWithTimeout pushes
                    // hold only its own visibility and text changes.
                    val views = RemoteViews(context.packageName, R.layout.iprayer_widget)
                    val remaining = (action == ACTION_SHOW_REMAINING)
                    fetchFlutterTimeWithTimeout(context, remaining, views, appWidgetManager, appWidgetId)
                }
            }
            ACTION_RESTORE_WIDGET -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                if (appWidgetId != -1) {
                    restoreDefaultView(context, appWidgetManager, appWidgetId)
                }
            }
            // Reached both by system update broadcasts and by the minute alarm, whose intent sets
            // this action but no ids.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                } else {
                    // If no ids provided, update all widgets
                    val thisWidget = ComponentName(context, iprayer_widget::class.java)
                    // getAppWidgetIds returns an empty array when no instances exist, and the loop
                    // then does nothing.
                    val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                    for (appWidgetId in allWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
        }
        // Ensure next minute-aligned refresh is scheduled, unless onDisabled has just cancelled it
        if (action != AppWidgetManager.ACTION_APPWIDGET_DISABLED) scheduleMinuteUpdates(context)
    }
    private fun handleAlarmTriggered(context: Context, appWidgetManager: AppWidgetManager) {
        // Acts on every placed widget at once, not only the one whose update detected the prayer
        // start.
        val thisWidget = ComponentName(context, iprayer_widget::class.java)
        val allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        // Get the last known next prayer title
        val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
        // The title is the one the countdown branch of updateAppWidget saved during the last ten
        // minutes; if no countdown was seen, the default string is used.
        val prayerTitle = prefs.getString("lastNextPrayerTitle", "الصلاة القادمة") ?: "الصلاة"

        // Show prayer announcement immediately
        showPrayerAnnouncement(context, appWidgetManager, allWidgetIds, prayerTitle)

        // Try to get fresh data from Flutter in background with timeout (non-blocking)
        thread(isDaemon = true) {
            try {
                // Runs on a daemon thread so the receiver returns at once; the callbacks there
                // draw nothing.
                updateFromFlutterWithTimeout(context, allWidgetIds, prefs)
            } catch (_: Exception) {}
        }

        // Start sensor-based flip detection to stop adhan sound and cancel the notification
        startFlipDetector(context, allWidgetIds)

        // Adhan lock: keep announcement for a minute, then resume normal updates
        val handler = Handler(Looper.getMainLooper())
        // After ADHAN_LOCK_MS (60 s) every widget gets a normal refresh, and the layout branch is
        // chosen again from fresh Dart data.
        handler.postDelayed({
            for (appWidgetId in allWidgetIds) {
                try {
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                } catch (_: Exception) {}
            }
        }, ADHAN_LOCK_MS)
    }

    private fun showPrayerAnnouncement(context: Context, appWidgetManager: AppWidgetManager, allWidgetIds: IntArray, prayerTitle: String) {
        // One RemoteViews is built and pushed to every id, so all widgets show the same
        // announcement.
        val views = RemoteViews(context.packageName, R.layout.iprayer_widget)

        // Hide everything else to make the announcement prominent
        views.setViewVisibility(R.id.top_row, View.GONE)
        views.setViewVisibility(R.id.bottom_row, View.GONE)
        views.setViewVisibility(R.id.prayer_progress, View.GONE)
        views.setViewVisibility(R.id.middle_status_text, View.VISIBLE)
        // 0xFFFFFF00 is opaque yellow in ARGB; as a Kotlin literal it exceeds Int.MAX_VALUE and is
        // a Long, so toInt() wraps it to -256, the signed color int the API expects.
        views.setTextColor(R.id.middle_status_text, 0xFFFFFF00.toInt())

        // Show a clean, clear announcement
        views.setTextViewText(R.id.middle_status_text, "حان الآن وقت $prayerTitle")

        // Update the widget immediately on UI thread
        Handler(Looper.getMainLooper()).post {
            // Posting to the main looper defers the push until current main-thread work returns; a
            // failure for one id is swallowed so the others still update.
            for (appWidgetId in allWidgetIds) {
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                } catch (_: Exception) {}
            }
        }

        // Store the time when prayer was announced for this widget
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // All ids share one timestamp and one editor, and apply() writes them in a single
        // asynchronous commit.
        for (appWidgetId in allWidgetIds) {
            editor.putLong("lastPrayerShown_$appWidgetId", now)
        }
        editor.apply()
    }

    private fun updateFromFlutterWithTimeout(context: Context, allWidgetIds: IntArray, prefs: SharedPreferences) {
        // Reads only the cached engine; if updateAppWidget has not yet created one in this
        // process, the method returns without sending any request.
        val flutterEngine = FlutterEngineCache.getInstance().get("widget_engine")
        if (flutterEngine == null) return
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // calledBack is a one-shot latch: whichever of the timeout, a reply or a thrown exception
        // sets it first wins, and getAndSet makes every later one return early.
        val calledBack = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val timeoutRunnable = Runnable {
            if (!calledBack.getAndSet(true)) {
                // Timed out; do nothing to avoid touching views from alarm context
            }
        }
        // METHOD_CHANNEL_TIMEOUT_MS is 1000 ms; a reply arriving later finds the latch already
        // set.
        handler.postDelayed(timeoutRunnable, METHOD_CHANNEL_TIMEOUT_MS)
        try {
            methodChannel.invokeMethod("getWidgetData", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                    // We do not update UI from alarm-triggered path to keep it static.
                    // Data freshness is handled by minute-aligned updates and post-trigger updates.
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                }

                override fun notImplemented() {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                }
            })
        } catch (_: Throwable) {
            // An exception from invokeMethod counts as the outcome, so the pending timeout is
            // removed.
            if (calledBack.getAndSet(true)) return
            handler.removeCallbacks(timeoutRunnable)
        }
    }

    private fun startFlipDetector(context: Context, allWidgetIds: IntArray) {
        // Declared as a nullable var first so the callback handed to the constructor can reach the
        // same instance and unregister it after the first face-down reading.
        var sensor: FlipDetector? = null
        sensor = FlipDetector(context) {
            // Stop sound and cancel notification
            stopAlarmSound(context)
            // cancel removes this app's notification posted with ALARM_NOTIFICATION_ID and no tag.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(ALARM_NOTIFICATION_ID)
            // Stop listening
            sensor?.stop()
        }
        sensor.start()
        // Unflipped, listening ends with the adhan lock, so no listener outlives its announcement.
        Handler(Looper.getMainLooper()).postDelayed({ sensor.stop() }, ADHAN_LOCK_MS)
    }

    /**
     * Shows a short overlay with the remaining or passed time for one widget, then restores the
     * normal view through updateAppWidget. With a cached engine it asks Dart; without one it shows
     * the text saved by the last successful ask.
     */
    private fun fetchFlutterTimeWithTimeout(
        context: Context,
        remaining: Boolean,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Overlay-like behavior: hide main content and show only status text with timeout
        views.setViewVisibility(R.id.top_row, View.GONE)
        views.setViewVisibility(R.id.bottom_row, View.GONE)
        views.setViewVisibility(R.id.prayer_progress, View.GONE)
        views.setViewVisibility(R.id.middle_status_text, View.VISIBLE)

        // Unlike updateAppWidget, this path never creates an engine.
        val flutterEngine = FlutterEngineCache.getInstance().get("widget_engine")
        if (flutterEngine == null) {
            // Fallback to SharedPreferences if available
            val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
            // Fallback texts exist only after a successful reply below has saved them; before that
            // the placeholder is shown.
            val fallback = if (remaining) {
                prefs.getString("fallback_remaining", "----")
            } else {
                prefs.getString("fallback_passed", "----")
            }
            views.setTextViewText(R.id.middle_status_text, fallback ?: "----")
            Handler(Looper.getMainLooper()).post { appWidgetManager.updateAppWidget(appWidgetId, views) }
            // The overlay stays for 1000 ms from now, then restoreDefaultView redraws the widget.
            scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
            return
        }

        val calledBack = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        // Nothing has been pushed yet on this path, so on timeout the widget keeps its current
        // look and is simply redrawn 1 s later, about 2 s after the tap in all.
        val timeoutRunnable = Runnable {
            if (!calledBack.getAndSet(true)) {
                scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
            }
        }
        handler.postDelayed(timeoutRunnable, METHOD_CHANNEL_TIMEOUT_MS)

        try {
            val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            methodChannel.invokeMethod("getWidgetData", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                    // A reply that is not a map skips drawing, but the restore below still runs.
                    val map = result as? Map<*, *>
                    if (map != null) {
                        // remaining selects remainingTime, otherwise passedTime; a missing or
                        // non-string value gives the placeholder, which is then also saved as the
                        // fallback.
                        val text = if (remaining) (map["remainingTime"] as? String) ?: "----" else (map["passedTime"] as? String) ?: "----"
                        views.setTextViewText(R.id.middle_status_text, text)
                        // Persist as fallback
                        val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
                        prefs.edit().putString(if (remaining) "fallback_remaining" else "fallback_passed", text).apply()
                        Handler(Looper.getMainLooper()).post { appWidgetManager.updateAppWidget(appWidgetId, views) }
                    }
                    // The restore is timed from the reply, so a reply at 300 ms keeps the overlay
                    // until about 1.3 s after the tap.
                    scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
                }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                    scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
                }
                override fun notImplemented() {
                    if (calledBack.getAndSet(true)) return
                    handler.removeCallbacks(timeoutRunnable)
                    scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
                }
            })
        } catch (_: Throwable) {
            if (calledBack.getAndSet(true)) return
            handler.removeCallbacks(timeoutRunnable)
            scheduleRestoreAfterDelay(context, appWidgetId, 1000L)
        }
    }

    /**
     * Uses a main-looper Handler rather than an alarm, so the restore runs only if the process is
     * still alive after delayMs.
     */
    internal fun scheduleRestoreAfterDelay(context: Context, appWidgetId: Int, delayMs: Long) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            restoreDefaultView(context, appWidgetManager, appWidgetId)
        }, delayMs)
    }

    private fun restoreDefaultView(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // An exception while starting the redraw is swallowed; the widget then keeps its overlay
        // until the next minute update.
        try {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        } catch (_: Exception) {
        }
    }

    /**
     * Runs when the first instance of this provider is placed.
     */
    override fun onEnabled(context: Context) {
        // Schedule initial minute-aligned updates
        scheduleMinuteUpdates(context)
    }

    /**
     * Runs when the last instance is removed; onReceive skips rescheduling for this action, so the
     * cancel here holds.
     */
    override fun onDisabled(context: Context) {
        // Cancel scheduled updates when no widgets remain
        cancelMinuteUpdates(context)
    }

    private fun scheduleMinuteUpdates(context: Context) {
        val intent = Intent(context, iprayer_widget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        // The class, the update action and the request code identify this PendingIntent;
        // rebuilding it with the same values yields the same one, so each new schedule replaces
        // the previous alarm instead of adding another, and cancelMinuteUpdates can match it.
        val pending = PendingIntent.getBroadcast(
            context,
            GLOBAL_MINUTE_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        // Rounds up to the next whole minute: for now = 125,000 ms, 125,000 / 60,000 = 2, plus 1
        // gives 3, times 60,000 gives 180,000. A time exactly on a boundary, such as 120,000,
        // moves to 180,000, so the target is always in the future.
        val nextMinute = ((now / 60000L) + 1L) * 60000L
        // An exact alarm fires only once. onReceive calls this again on every broadcast but
        // APPWIDGET_DISABLED, which keeps the chain going one minute at a time while widgets remain.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMinute, pending)
    }

    private fun cancelMinuteUpdates(context: Context) {
        val intent = Intent(context, iprayer_widget::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        // Must match scheduleMinuteUpdates in class, action and request code, or cancel finds
        // nothing to remove.
        val pending = PendingIntent.getBroadcast(
            context,
            GLOBAL_MINUTE_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending)
    }

    /**
     * Redraws one widget asynchronously: it returns once the getWidgetData request is sent, and
     * the reply callback chooses the layout, sets click intents and pushes the views. An error or
     * notImplemented reply, a non-map result or a throw leaves the widget unchanged.
     */
    internal fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        val views = RemoteViews(context.packageName, R.layout.iprayer_widget)

        // Reuse the cached FlutterEngine or create and cache a new one
        var flutterEngine = FlutterEngineCache.getInstance().get("widget_engine")
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine(context)
            // A new engine runs the Dart default entrypoint and is cached under widget_engine,
            // which the overlay and alarm paths read but never create.
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
            FlutterEngineCache.getInstance().put("widget_engine", flutterEngine)
        }
        try {
            val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            methodChannel.invokeMethod("getWidgetData", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    if (result is Map<*, *>) {
                        val nextPrayerTitle = result["nextPrayerTitle"] as? String ?: "----"
                        // Numbers from the channel may arrive as Int or Long, so they are read
                        // through Number; a missing value becomes 0.
                        val nextPrayerMillis = (result["nextPrayerMillis"] as? Number)?.toLong() ?: 0L
                        val lastPrayerTitle = result["lastPrayerTitle"] as? String ?: "----"
                        val lastPrayerMillis = (result["lastPrayerMillis"] as? Number)?.toLong() ?: 0L
                        val now = System.currentTimeMillis()
                        // Rounds the gap up to whole minutes: 61,000 ms gives (61,000 + 59,999) /
                        // 60,000 = 2, exactly 60,000 ms gives 1, and 0 ms gives 0, so the
                        // countdown shows 1 minute until the prayer time itself.
                        val minutesToNext = (((nextPrayerMillis - now) + 59_999L) / 60_000L).toInt() // ceil
                        // Integer division truncates toward zero, so any gap from -59,999 to
                        // 59,999 ms yields 0 and that whole window counts as the prayer having
                        // just happened.
                        val minutesSinceLast = ((now - lastPrayerMillis) / 60_000L).toInt()
                        val justHappened = minutesSinceLast == 0

                        if (justHappened) {
                            // Mark visibility state and immediately fire announcement/lock for this prayer
                            val displayName = if (lastPrayerTitle.isNotBlank()) lastPrayerTitle else nextPrayerTitle
                            val intent = Intent(context, iprayer_widget::class.java).apply {
                                action = ACTION_ALARM_TRIGGERED
                            }
                            // One broadcast per prayer: the first update of this minute sends it
                            // and records the prayer, so later widgets and updates don't repeat it.
                            val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
                            if (prefs.getLong("lastTriggeredPrayerMillis", 0L) != lastPrayerMillis) {
                                prefs.edit().putLong("lastTriggeredPrayerMillis", lastPrayerMillis).apply()
                                // The broadcast returns to onReceive, which runs
                                // handleAlarmTriggered for all widgets and also re-arms the minute
                                // alarm.
                                context.sendBroadcast(intent)
                            }

                            // Build the middle announcement UI immediately
                            views.setViewVisibility(R.id.top_row, View.GONE)
                            views.setViewVisibility(R.id.bottom_row, View.GONE)
                            views.setViewVisibility(R.id.prayer_progress, View.GONE)
                            views.setViewVisibility(R.id.middle_status_text, View.VISIBLE)
                            views.setTextColor(R.id.middle_status_text, 0xFFFFFF00.toInt())
                            views.setTextViewText(R.id.middle_status_text, "حان الآن وقت $displayName")

                            // Remember when the announcement was shown for this widget
                            prefs.edit().putLong("lastPrayerShown_$appWidgetId", now).apply()

                            Handler(Looper.getMainLooper()).post { appWidgetManager.updateAppWidget(appWidgetId, views) }
                        } else if (minutesToNext in 1..10) {
                            // Static display: only remaining time message
                            views.setViewVisibility(R.id.top_row, View.GONE)
                            views.setViewVisibility(R.id.bottom_row, View.GONE)
                            views.setViewVisibility(R.id.prayer_progress, View.GONE)
                            views.setViewVisibility(R.id.middle_status_text, View.VISIBLE)
                            // formatMinutesAr picks the word form for the count; for example, 7
                            // uses the 3 to 10 form with the number in front.
                            val minutesText = "بقي على ${nextPrayerTitle} ${formatMinutesAr(minutesToNext)}"
                            views.setTextViewText(R.id.middle_status_text, minutesText)
                            // Save next prayer info for alarm handling
                            val prefs = context.getSharedPreferences(PREFS_STATE, Context.MODE_PRIVATE)
                            // These values supply handleAlarmTriggered's announcement title when
                            // the prayer time arrives.
                            prefs.edit()
                                .putString("lastNextPrayerTitle", nextPrayerTitle)
                                .putLong("lastNextPrayerMillis", nextPrayerMillis)
                                .apply()
                            Handler(Looper.getMainLooper()).post { appWidgetManager.updateAppWidget(appWidgetId, views) }
                        } else {
                            // Default layout
                            views.setViewVisibility(R.id.top_row, View.VISIBLE)
                            views.setViewVisibility(R.id.bottom_row, View.VISIBLE)
                            views.setViewVisibility(R.id.prayer_progress, View.VISIBLE)
                            views.setViewVisibility(R.id.middle_status_text, View.GONE)
                            // Fields Dart omits fall back to placeholders: missing times show
                            // --:-- and missing texts show ----.
                            views.setTextViewText(R.id.next_prayer_time, result["nextPrayerTime"] as? String ?: "--:--")
                            views.setTextViewText(R.id.day_and_hijri, result["dayAndHijri"] as? String ?: "----")
                            views.setTextViewText(R.id.last_prayer_time, result["lastPrayerTime"] as? String ?: "--:--")
                            views.setTextViewText(R.id.last_prayer_title, lastPrayerTitle)
                            views.setTextViewText(R.id.next_occasion, result["nextOccasion"] as? String ?: "----")
                            views.setTextViewText(R.id.next_prayer_title, nextPrayerTitle)
                            // progressFraction is expected in 0..1 and scaled to the bar's maximum
                            // of 100, then truncated: 0.426 gives 42.6 and then 42.
                            val progressPercent = ((result["progressFraction"] as? Number)?.toDouble() ?: 0.0) * 100
                            views.setProgressBar(R.id.prayer_progress, 100, progressPercent.toInt(), false)
                            Handler(Looper.getMainLooper()).post { appWidgetManager.updateAppWidget(appWidgetId, views) }
                        }

                        // Set click intents
                        val showPassedIntent = Intent(context, iprayer_widget::class.java).apply {
                            action = ACTION_SHOW_PASSED
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        }
                        // These click intents still reach the pushed views. The updateAppWidget
                        // calls above are posted to the main looper and only run after this
                        // callback returns. The widget id as request code keeps each widget's
                        // pending intent, and so its id extra, apart from the others'.
                        val showPassedPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, showPassedIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        views.setOnClickPendingIntent(R.id.last_prayer_time, showPassedPendingIntent)
                        views.setOnClickPendingIntent(R.id.last_prayer_title, showPassedPendingIntent)

                        val showRemainingIntent = Intent(context, iprayer_widget::class.java).apply {
                            action = ACTION_SHOW_REMAINING
                            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        }
                        // Same request code as the passed intent but a different action, so Intent
                        // equality keeps the two PendingIntents apart and neither overwrites the
                        // other's extras.
                        val showRemainingPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, showRemainingIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        views.setOnClickPendingIntent(R.id.next_prayer_time, showRemainingPendingIntent)
                        views.setOnClickPendingIntent(R.id.next_prayer_title, showRemainingPendingIntent)

                        // Open app on day text and progress bar
                        val appIntent = Intent(context, MainActivity::class.java)
                        // Request code 4 is shared by all widgets; the intent carries no
                        // per-widget data, so one shared PendingIntent serves them all.
                        val appPendingIntent = PendingIntent.getActivity(context, 4, appIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        views.setOnClickPendingIntent(R.id.day_and_hijri, appPendingIntent)
                        views.setOnClickPendingIntent(R.id.prayer_progress, appPendingIntent)

                        // Click on occasion or middle status opens the app
                        views.setOnClickPendingIntent(R.id.next_occasion, appPendingIntent)
                        views.setOnClickPendingIntent(R.id.middle_status_text, appPendingIntent)
                    }
                }
                // Errors and missing handlers are ignored, leaving the widget as it was until the
                // next minute update.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        } catch (_: Throwable) {}
    }

    private fun formatMinutesAr(minutes: Int): String {
        // Chooses a word form by count: fixed forms for 1 and 2, one number-prefixed form for 3 to
        // 10 and another for every other value, such as 0, 11 or negatives. updateAppWidget calls
        // it only with 1 to 10.
        return when {
            minutes == 1 -> "دقيقة"
            minutes == 2 -> "دقيقتان"
            minutes in 3..10 -> "$minutes دقائق"
            else -> "$minutes دقيقة"
        }
    }

    /**
     * Listens to the accelerometer and calls onFlip for each reading whose z axis is below -9
     * m/s², which happens when the device lies screen down and gravity, about 9.81, points out of
     * the back. It keeps no state, and the owner must call stop to unregister.
     */
    class FlipDetector(private val context: Context, private val onFlip: () -> Unit) : SensorEventListener {
        private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        fun start(): Boolean {
            // Returns whether registration succeeded; startFlipDetector does not check it.
            return sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }

        fun stop() {
            sensorManager.unregisterListener(this)
        }

        override fun onSensorChanged(event: SensorEvent) {
            // values[2] is the z axis in m/s² including gravity: about +9.81 face up and about
            // -9.81 face down.
            val z = event.values[2]
            // Detect face down (z < -9)
            if (z < -9.0f) {
                onFlip()
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    companion object {
        /**
         * Bounds both the delayed refresh after an announcement and the flip detector's listening
         * time.
         */
        private const val ADHAN_LOCK_MS = 60_000L
        /**
         * Wait before a method-channel request counts as timed out.
         */
        private const val METHOD_CHANNEL_TIMEOUT_MS = 1000L
        /**
         * The flip detector cancels the notification posted with this id.
         */
        const val ALARM_NOTIFICATION_ID = 1234
        /**
         * Request code shared by scheduleMinuteUpdates and cancelMinuteUpdates so both address the
         * same PendingIntent.
         */
        private const val GLOBAL_MINUTE_REQUEST_CODE = 55555
        private const val COUNTDOWN_PENDING_OFFSET = 100000

        fun stopAlarmSound(context: Context) {
            try {
                // stop sound hook
            } catch (_: Exception) {}
        }
    }
}
