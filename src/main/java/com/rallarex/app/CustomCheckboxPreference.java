/*
 * Lets a checkbox preference's title wrap onto several lines by turning off single-line mode on
 * the title view after the standard binding.
 */
package com.rallarex.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super( context );
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public CustomCheckboxPreference( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    @Override
    public final void  onBindViewHolder( PreferenceViewHolder v )
    {
        super.onBindViewHolder( v );

        // This runs on every bind, so each view the holder supplies gets the setting. A layout
        // with no android.R.id.title view is left as the superclass bound it.
        TextView title = (TextView)v.findViewById( android.R.id.title );
        if (title != null) title.setSingleLine( false );
    }
}
