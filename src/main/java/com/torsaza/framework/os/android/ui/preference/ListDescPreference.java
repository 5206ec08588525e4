/*
 * Adds a grey one-line text to the widget frame of a ListPreference row. setDesc stores the text
 * and asks the list to rebind. onBindView then rebuilds the frame from the stored text on every
 * bind.
 */
package com.torsaza.framework.os.android.ui.preference;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * List preference that also shows a short description of the chosen entry at the end of its row
 * (e.g. the name of the font in use).
 */
@SuppressWarnings("deprecation")
public class ListDescPreference extends ListPreference {

    private String desc;

    public ListDescPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDesc(String desc) {
        this.desc = desc;
        // Without notifyChanged the row would keep showing the old text until some other rebind.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            // The frame is cleared on each bind so a recycled row cannot hold two texts, and it is
            // hidden for a null or empty text so the row keeps no space for it.
            frame.removeAllViews();
            if (desc != null && desc.length() > 0) {
                TextView tv = new TextView(getContext());
                tv.setText(desc);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setTextColor(Color.GRAY);
                tv.setSingleLine(true);
                frame.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                frame.setVisibility(View.VISIBLE);
            } else {
                frame.setVisibility(View.GONE);
            }
        }
    }
}
