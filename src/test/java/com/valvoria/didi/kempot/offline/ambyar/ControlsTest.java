/*
 * Checks two controls under Robolectric: the column count that ColumnGridLayoutManager settles on
 * for its width, and how CustomCheckboxPreference binds its title row. grid() attaches a
 * RecyclerView to a resumed activity, and Host.idle() then drains the main looper so the pending
 * layout runs. The span count is read before and after that drain, and again after the view is
 * detached and re-added. The second grid test turns the "adaptive_columns" preference off before
 * building the grid.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A 1800 px wide grid of 3 default columns, attached to a window but not laid out yet.
     */
    private static ColumnGridLayoutManager grid() {
        // setup() takes the activity to resumed, so the content set below is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(layout);
        FrameLayout content = new FrameLayout(activity);
        // The fixed 1800 px width is the width that the expected count of 5 is measured against.
        content.addView(view, new FrameLayout.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(content);
        return layout;
    }

    @Test
    public void gridTakesColumnsForItsWidthAfterTheFirstLayout() {
        ColumnGridLayoutManager layout = grid();
        // Before any layout pass, the count is still the 3 given to the constructor.
        assertEquals(3, layout.getSpanCount());
        Host.idle();
        assertEquals(5, layout.getSpanCount());

        // The view is detached and re-attached, and the count must stay at 5 and not fall back to
        // 3.
        RecyclerView view = layout.recyclerRef.get();
        ViewGroup content = (ViewGroup) view.getParent();
        content.removeView(view);
        content.addView(view);
        assertEquals(5, layout.getSpanCount());
    }

    @Test
    public void gridKeepsThePlainCountWithAdaptiveColumnsOff() {
        // commit() writes synchronously, so the preference is in place before grid() builds the
        // manager.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("adaptive_columns", false).commit();
        ColumnGridLayoutManager layout = grid();
        Host.idle();
        assertEquals(3, layout.getSpanCount());
    }

    @Test
    public void checkboxTitleWrapsOntoMoreLines() {
        TextView title = new TextView(Host.app());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(Host.app());
        row.addView(title);
        // The holder wraps the row, and binding finds the title through android.R.id.title.
        new CustomCheckboxPreference(Host.app()).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }

    @Test
    public void checkboxBindsALayoutWithoutTitle() {
        // There is no assertion: the test passes as long as binding a row that has no title view
        // does not throw.
        new CustomCheckboxPreference(Host.app())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(Host.app())));
    }
}
