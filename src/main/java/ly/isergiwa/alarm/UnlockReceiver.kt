/*
 * On device unlock, refreshes every iprayer_widget instance through its own onUpdate, skipping any
 * whose last-shown time in the "widget_state" preferences is under 2500 ms old.
 */
package ly.isergiwa.alarm

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class UnlockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_USER_PRESENT) {
            context?.let {
                val mgr = AppWidgetManager.getInstance(it)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(it, iprayer_widget::class.java)
                )
                val prefs = it.getSharedPreferences("widget_state", Context.MODE_PRIVATE)
                for (appWidgetId in ids) {
                    // A missing key reads as 0, so a widget with no stored time is always
                    // refreshed.
                    val lastShown = prefs.getLong("lastPrayerShown_$appWidgetId", 0L)
                    val now = System.currentTimeMillis()
                    // Skip widgets that were refreshed very recently
                    if (now - lastShown >= 2500) {
                        iprayer_widget().onUpdate(it, mgr, intArrayOf(appWidgetId))
                    }
                }
            }
        }
    }
}
