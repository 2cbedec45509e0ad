/*
 * Checkbox preference whose title wraps onto several lines instead of being held to one line.
 */
package com.valvoria.didi.kempot.offline.ambyar;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link android.support.v7.preference.CheckBoxPreference} whose title text
 * can break to 2 or more lines
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // This runs after super has bound the row, so it overrides any single-line setting made
        // there. If the layout has no view with android.R.id.title, nothing changes.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (null != titleView) {
            titleView.setSingleLine(false);
        }
    }

}
