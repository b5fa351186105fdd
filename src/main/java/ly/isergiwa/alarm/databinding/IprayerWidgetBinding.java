/*
 * Gives typed access to the views of the prayer widget layout. inflate loads
 * R.layout.iprayer_widget and passes the root to bind. bind looks up each child by id, then either
 * builds the binding or throws an exception naming the first id it could not find. All fields are
 * final and set once in the private constructor, so callers read views through the public fields
 * without any further lookups.
 */
package ly.isergiwa.alarm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ly.isergiwa.alarm.R;

public final class IprayerWidgetBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout bottomRow;

    @NonNull
    public final TextView dayAndHijri;

    @NonNull
    public final TextView lastPrayerTime;

    @NonNull
    public final TextView lastPrayerTitle;

    @NonNull
    public final TextView middleStatusText;

    @NonNull
    public final TextView nextOccasion;

    @NonNull
    public final TextView nextPrayerTime;

    @NonNull
    public final TextView nextPrayerTitle;

    @NonNull
    public final ProgressBar prayerProgress;

    @NonNull
    public final LinearLayout topRow;

    /**
     * Holds the same object as rootView: bind casts the root view itself instead of searching for
     * a child with R.id.widget_root.
     */
    @NonNull
    public final LinearLayout widgetRoot;

    private IprayerWidgetBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomRow,
            @NonNull TextView dayAndHijri, @NonNull TextView lastPrayerTime,
            @NonNull TextView lastPrayerTitle, @NonNull TextView middleStatusText,
            @NonNull TextView nextOccasion, @NonNull TextView nextPrayerTime,
            @NonNull TextView nextPrayerTitle, @NonNull ProgressBar prayerProgress,
            @NonNull LinearLayout topRow, @NonNull LinearLayout widgetRoot) {
        this.rootView = rootView;
        this.bottomRow = bottomRow;
        this.dayAndHijri = dayAndHijri;
        this.lastPrayerTime = lastPrayerTime;
        this.lastPrayerTitle = lastPrayerTitle;
        this.middleStatusText = middleStatusText;
        this.nextOccasion = nextOccasion;
        this.nextPrayerTime = nextPrayerTime;
        this.nextPrayerTitle = nextPrayerTitle;
        this.prayerProgress = prayerProgress;
        this.topRow = topRow;
        this.widgetRoot = widgetRoot;
    }

    /**
     * Returns the view that was inflated or passed to bind, not a child of it.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IprayerWidgetBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater cannot resolve the XML root's layout params against a
        // container, so those params are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IprayerWidgetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches the view itself; the view is added to the parent afterwards
        // only when asked. If attachToParent is true, parent must be non-null or addView fails
        // with a NullPointerException.
        View root = inflater.inflate(R.layout.iprayer_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IprayerWidgetBinding bind(@NonNull View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        // A failed lookup breaks out of this labeled block, which skips the constructor call and
        // goes to the error path. The lookups run in this order, so when several views are
        // missing, only the first one (bottom_row before top_row) is reported.
        missingId: {
            id = R.id.bottom_row;
            LinearLayout bottomRow = ViewBindings.findChildViewById(rootView, id);
            if (bottomRow == null) {
                break missingId;
            }

            id = R.id.day_and_hijri;
            TextView dayAndHijri = ViewBindings.findChildViewById(rootView, id);
            if (dayAndHijri == null) {
                break missingId;
            }

            id = R.id.last_prayer_time;
            TextView lastPrayerTime = ViewBindings.findChildViewById(rootView, id);
            if (lastPrayerTime == null) {
                break missingId;
            }

            id = R.id.last_prayer_title;
            TextView lastPrayerTitle = ViewBindings.findChildViewById(rootView, id);
            if (lastPrayerTitle == null) {
                break missingId;
            }

            id = R.id.middle_status_text;
            TextView middleStatusText = ViewBindings.findChildViewById(rootView, id);
            if (middleStatusText == null) {
                break missingId;
            }

            id = R.id.next_occasion;
            TextView nextOccasion = ViewBindings.findChildViewById(rootView, id);
            if (nextOccasion == null) {
                break missingId;
            }

            id = R.id.next_prayer_time;
            TextView nextPrayerTime = ViewBindings.findChildViewById(rootView, id);
            if (nextPrayerTime == null) {
                break missingId;
            }

            id = R.id.next_prayer_title;
            TextView nextPrayerTitle = ViewBindings.findChildViewById(rootView, id);
            if (nextPrayerTitle == null) {
                break missingId;
            }

            id = R.id.prayer_progress;
            ProgressBar prayerProgress = ViewBindings.findChildViewById(rootView, id);
            if (prayerProgress == null) {
                break missingId;
            }

            id = R.id.top_row;
            LinearLayout topRow = ViewBindings.findChildViewById(rootView, id);
            if (topRow == null) {
                break missingId;
            }

            // The root is cast rather than looked up, so a root of another type throws
            // ClassCastException instead of the missing-view error.
            LinearLayout widgetRoot = (LinearLayout) rootView;

            return new IprayerWidgetBinding((LinearLayout) rootView, bottomRow, dayAndHijri,
                    lastPrayerTime, lastPrayerTitle, middleStatusText, nextOccasion, nextPrayerTime,
                    nextPrayerTitle, prayerProgress, topRow, widgetRoot);
        }
        // This line is reached only through a break. getResourceName turns the numeric id into a
        // readable name, for example "ly.isergiwa.alarm:id/top_row", for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
