/*
 * Shows the current entry with a down arrow and, on tap, opens a PopupWindow listing the entries
 * given to setItemsData, with the current one in the accent colour. Choosing a row closes the
 * popup and reports its index to OnSelectListener. Except in chapter-extract mode, the chosen row
 * also becomes the shown and current entry. The entries are copied into the view's own list, and
 * each tap builds a fresh list view and popup.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Drop-down chooser of the chapter pages: shows the current entry and, when tapped, the list of
 * entries; the chosen index goes to the OnSelectListener.
 */
public class DropDownListView extends LinearLayout implements View.OnClickListener {

    /** Told the index of the chosen entry. */
    public interface OnSelectListener {
        void onChapterSelect(int index);
    }

    private final TextView shownText;
    private final ArrayList<String> items = new ArrayList<String>();
    /**
     * Index of the highlighted entry. -1, or any index out of range, highlights nothing and skips
     * the scroll to the entry.
     */
    private int selIndex = -1;
    /**
     * In this mode a choice is reported, but the shown text and the current index stay as they
     * were.
     */
    private boolean chapterExtract;
    private OnSelectListener listener;
    /**
     * The last popup opened. The row click handler reads it to close the popup, and it becomes
     * null after a failed show.
     */
    private PopupWindow popup;

    public DropDownListView(Context context) {
        this(context, null);
    }

    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        shownText = new TextView(context);
        shownText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        shownText.setTextColor(Color.DKGRAY);
        shownText.setSingleLine(true);
        addView(shownText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView arrow = new TextView(context);
        arrow.setText(" \u25BC");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        arrow.setTextColor(Color.GRAY);
        addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    public void setOnSelectListener(OnSelectListener l) {
        listener = l;
    }

    /**
     * @param showItem text shown for the current choice; when empty in chapter-extract mode, a
     *            prompt to extract the contents is shown
     * @param selIndex index of the current entry, or -1
     * @param chapterExtract whether the entries are ways to extract the contents
     */
    public void setItemsData(ArrayList<String> data, String showItem, int selIndex, boolean chapterExtract) {
        // The entries are copied, so later changes to data do not reach the popup. Null data gives
        // an empty list, and taps then do nothing.
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        this.selIndex = selIndex;
        this.chapterExtract = chapterExtract;
        // The extract prompt replaces only a null or empty shown text. Outside extract mode, null
        // shows as empty.
        if ((showItem == null || showItem.length() == 0) && chapterExtract) {
            shownText.setText("提取目录");
        } else {
            shownText.setText(showItem != null ? showItem : "");
        }
    }

    @Override
    public void onClick(View v) {
        // With no entries there is nothing to choose, so no popup opens.
        if (items.isEmpty()) {
            return;
        }
        Context ctx = getContext();
        ListView list = new ListView(ctx);
        list.setBackgroundColor(Color.WHITE);
        // The adapter reads items and selIndex when each row is drawn, so the highlight follows
        // the current index.
        list.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                if (row instanceof TextView) {
                    ((TextView) row).setTextColor(position == selIndex ? DialogViews.ACCENT : Color.DKGRAY);
                    ((TextView) row).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the field, which is set below before the popup is shown, so it is the
                // window holding this list.
                popup.dismiss();
                // In extract mode the index is reported, but the shown text and the highlight stay
                // as they were.
                if (!chapterExtract) {
                    selIndex = position;
                    shownText.setText(items.get(position));
                }
                if (listener != null) {
                    listener.onChapterSelect(position);
                }
            }
        });
        int maxHeight = getResources().getDisplayMetrics().heightPixels / 2;
        int rowHeight = DialogViews.dp(ctx, 48);
        // The popup is tall enough for every row, up to half the screen. For example, 5 rows of
        // 48dp at density 2 is 480px; 30 rows would be 2880px, capped at 960px on a 1920px-high
        // screen.
        int height = Math.min(maxHeight, rowHeight * items.size());
        // At least 160dp wide, or wider if this view is. It is focusable, so it takes touches and
        // key events while it is open.
        popup = new PopupWindow(list, Math.max(getWidth(), DialogViews.dp(ctx, 160)), height, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Together with the transparent background above, this lets a touch outside the popup
        // close it.
        popup.setOutsideTouchable(true);
        if (selIndex >= 0 && selIndex < items.size()) {
            // Scrolls the list so the current entry is in view when the popup opens.
            list.setSelection(selIndex);
        }
        try {
            popup.showAsDropDown(this);
        } catch (Exception e) {
            // Not attached to a window; the list cannot open.
            popup = null;
        }
    }
}
