/*
 * Turns its child views into a tab row. After inflation each child gets this view as its click
 * listener, and a click maps back to the child's index through setTab. Marking a tab records it in
 * curTab, flags it selected and colours its text; the listener, if set, then hears the index.
 * setOnlyOneTab can collapse the row to its first tab, creating that tab when the row is empty,
 * and marks tab 0 if no tab is marked yet.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs heading a dialog. The tabs are the TextViews laid out in it; choosing one marks it
 * and tells the OnTabClickListener its index.
 */
public class HeaderTabView extends LinearLayout implements View.OnClickListener {

    /** Told the index of the tab that was chosen. */
    public interface OnTabClickListener {
        void onTabClick(int index);
    }

    private static final int SELECTED_COLOR = 0xffd74738;

    private OnTabClickListener listener;
    /**
     * -1 means no tab is marked yet; setOnlyOneTab uses this so it marks the first tab only once.
     */
    private int curTab = -1;

    public HeaderTabView(Context context) {
        this(context, null);
    }

    public HeaderTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // Only children present at inflation get the listener here; setOnlyOneTab sets it
            // itself on the tab it creates.
            getChildAt(i).setOnClickListener(this);
        }
    }

    public void setOnTabCllickListener(OnTabClickListener l) {
        listener = l;
    }

    /**
     * With isOne, only the first tab shows, named by nameId (made when the row has none);
     * otherwise all tabs show.
     */
    public void setOnlyOneTab(boolean isOne, int nameId) {
        if (isOne) {
            if (getChildCount() == 0) {
                TextView tab = new TextView(getContext());
                tab.setGravity(Gravity.CENTER);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tab.setOnClickListener(this);
                // Width 0 with weight 1 makes the created tab fill the row's width.
                addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            }
            View first = getChildAt(0);
            // nameId 0 keeps the tab's current text.
            if (first instanceof TextView && nameId != 0) {
                ((TextView) first).setText(nameId);
            }
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(i == 0 ? VISIBLE : GONE);
            }
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setVisibility(VISIBLE);
            }
        }
        // Marks without calling the listener, unlike setTab.
        if (curTab < 0 && getChildCount() > 0) {
            mark(0);
        }
    }

    /** Chooses the tab at index, as a tap on it would. */
    public void setTab(int index) {
        if (index >= 0 && index < getChildCount()) {
            mark(index);
            if (listener != null) {
                listener.onTabClick(index);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // indexOfChild gives -1 for a view that is not a child, which setTab's range check
        // ignores.
        setTab(indexOfChild(v));
    }

    private void mark(int index) {
        curTab = index;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            c.setSelected(i == index);
            if (c instanceof TextView) {
                ((TextView) c).setTextColor(i == index ? SELECTED_COLOR : Color.DKGRAY);
            }
        }
    }
}
