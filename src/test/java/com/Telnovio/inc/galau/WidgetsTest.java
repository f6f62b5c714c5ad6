/*
 * Checks ColumnGridLayoutManager's span count on a large screen and a normal screen, and checks
 * that a bound CustomCheckboxPreference title is not single-line. laidOutRecyclerView places a
 * 2560 px wide RecyclerView in a fresh activity and idles the main looper so layout runs before
 * the span count is read.
 */
package com.Telnovio.inc.galau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    // A RecyclerView twice as wide as a 1280 px screen, laid out with 2 preferred columns.
    private RecyclerView laidOutRecyclerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The width is fixed in pixels, whatever the screen. With mdpi, one dp equals one pixel,
        // so the 1280 dp screen is 1280 px.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2560, 400));
        activity.setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
    public void largeScreenPicksColumnsNearestToScreenWidthPerColumn() {
        // 2560 / 4 = 640 = 1280 / 2
        RecyclerView recyclerView = laidOutRecyclerView();
        // With 4 columns each column is 640 px, equal to the screen width divided by the preferred
        // 2.
        assertEquals(4, spanCount(recyclerView));
        // Attached again, the count starts from the preferred 2 columns, not from 4
        FrameLayout frame = (FrameLayout) recyclerView.getParent();
        frame.removeView(recyclerView);
        // The same layout params are used on re-attach, so only a count carried over from the
        // first attach could change the result.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(2560, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, spanCount(recyclerView));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-mdpi")
    public void otherScreensKeepThePreferredColumns() {
        // On a normal-size screen the preferred 2 columns stay, even at 2560 px wide.
        assertEquals(2, spanCount(laidOutRecyclerView()));
    }

    @Test
    public void boundCheckboxPreferenceTitleIsMultiLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to want a second line");
        screen.addPreference(preference);
        // A null convertView makes the preference build and bind a new row inside the given
        // parent.
        View view = preference.getView(null, new LinearLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A title long enough to want a second line", title.getText().toString());
        // The long title must be allowed to wrap onto a second line.
        assertFalse(title.isSingleLine());
    }
}
