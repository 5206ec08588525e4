/*
 * Builds five equal-width, single-line text items, hidden by default, whose clicks and long clicks
 * go to the toolbar itself. Item ids come from the inherited ItemIds table, and setTextSize
 * applies one size to every item the base class returns for a position.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toolbar of text items (ids toolbar_item1..5) for an activity's caption panel. The items start
 * hidden; setVisiblity shows the ones in use.
 */
public class TextToolbar extends AbsToolbar {

    private static final int MAX_ITEMS = 5;

    public TextToolbar(Context context) {
        this(context, null);
    }

    public TextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        for (int i = 0; i < MAX_ITEMS; i++) {
            TextView item = new TextView(context);
            // ItemIds needs at least MAX_ITEMS entries, or this throws.
            item.setId(ItemIds[i]);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            item.setVisibility(GONE);
            // The toolbar handles every tap and long press; the listener interfaces come from
            // AbsToolbar.
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            // Zero width with weight 1 shares the row evenly among the visible items; hidden items
            // take no space.
            addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        }
    }

    @Override
    public int getmaxItemCount() {
        return MAX_ITEMS;
    }

    /** Text size of every item, in sp. */
    public void setTextSize(float size) {
        for (int i = 0; i < MAX_ITEMS; i++) {
            // Null items are skipped.
            TextView item = (TextView) getItem(i);
            if (item != null) {
                // The single-argument setTextSize takes scaled pixels.
                item.setTextSize(size);
            }
        }
    }
}
