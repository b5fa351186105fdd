/*
 * Checks the generated IprayerWidgetBinding against the iprayer_widget layout. Inflating must map
 * each binding field to the view with the matching id and use the outer layout as both root and
 * widgetRoot. Binding a layout that lacks a required view must fail with a message naming that
 * view. Views come from a plain LayoutInflater on the Robolectric application, so no widget host
 * is involved.
 */
package ly.isergiwa.alarm

import android.view.LayoutInflater
import android.widget.FrameLayout
import ly.isergiwa.alarm.databinding.IprayerWidgetBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IprayerWidgetBindingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun inflateGivesEveryViewWithTheRootAsWidgetRoot() {
        val binding = IprayerWidgetBinding.inflate(inflater)
        // assertSame requires root and widgetRoot to be the same object, not merely views with the
        // same id.
        assertSame(binding.widgetRoot, binding.root)
        assertEquals(R.id.widget_root, binding.root.id)
        val views = with(binding) {
            listOf(topRow to R.id.top_row, nextPrayerTitle to R.id.next_prayer_title, nextPrayerTime to R.id.next_prayer_time,
                dayAndHijri to R.id.day_and_hijri, middleStatusText to R.id.middle_status_text,
                prayerProgress to R.id.prayer_progress, bottomRow to R.id.bottom_row,
                lastPrayerTitle to R.id.last_prayer_title, lastPrayerTime to R.id.last_prayer_time, nextOccasion to R.id.next_occasion)
        }
        for ((view, id) in views) assertEquals(id, view.id)

        val parent = FrameLayout(context)
        // With attachToParent true, the inflated root must end up as a child of the given parent.
        assertSame(parent, IprayerWidgetBinding.inflate(inflater, parent, true).root.parent)
    }

    @Test
    fun bindOnLayoutWithoutAViewThrowsNamingIt() {
        val root = IprayerWidgetBinding.inflate(inflater).root
        // Without prayer_progress, bind cannot match the layout; the expected message gives the
        // full resource name in package:id/name form.
        root.removeView(root.findViewById(R.id.prayer_progress))
        val error = assertThrows(NullPointerException::class.java) { IprayerWidgetBinding.bind(root) }
        assertEquals("Missing required view with ID: ly.isergiwa.alarm:id/prayer_progress", error.message)
    }
}
