/*
 * Builds a vertical settings block: an optional title button kept at child index 0, followed by
 * one divider line and one item button per entry. Items come from string resources or plain
 * strings, and a later setItems replaces the previous items while keeping the title. Every button
 * shares one click listener, which ignores the title and reports the clicked item's position and
 * id to an AdapterView.OnItemClickListener.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

@SuppressLint("NewApi")
public class SettingBlockView extends LinearLayout {
    private Button headerButton;
    private String title;
    private String[] items;
    private int[] resIds;
    private AdapterView.OnItemClickListener itemListener;

    public SettingBlockView(Context context) {
        super(context);

        init();
    }

    public SettingBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initalAttrs(attrs);
        init();
    }

    public SettingBlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initalAttrs(attrs);
        init();
    }

    /**
     * Only a non-null header_title creates the title button; the array is recycled before the
     * title is applied.
     */
    private void initalAttrs(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.SettingBlockView);
        String title = ta.getString(R.styleable.SettingBlockView_header_title);
        ta.recycle();

        if (title != null) {
            setTitle(title);
        }
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.setting_block_view_bkg);
    }

    public void setTitle(String title) {
        this.title = title;

        // The title button is created lazily and inserted at index 0, so it stays above any items
        // added earlier.
        if (headerButton == null) {
            headerButton = createButton(title, true);
            addView(headerButton, 0);
        } else {
            headerButton.setText(title);
        }
    }

    @SuppressWarnings("deprecation")
    private Button createButton(String str, boolean isHeader) {
        Button btn = new Button(getContext());
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTextColor(isHeader ? Color.parseColor("#999999") : Color.parseColor("#31343b"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHeader ? 13 : 15);
        btn.setText(str);
        btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The title button gets the shared listener too, which skips it on click.
        btn.setOnClickListener(onclickListener);

        if (!isHeader){
            btn.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
            btn.setPadding(padding, 0, padding, 0);
            btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.blank_bookshelf_arrow), null);
        }

        int height = (int) (isHeader ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics())
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        return btn;
    }

    /**
     * Stores the ids so clicks can report each item's resource id.
     */
    public void setItems(int[] resIds, AdapterView.OnItemClickListener listener) {
        this.resIds = resIds;

        String[] items = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            items[i] = getResources().getString(resIds[i]);
        }

        setItems(items, listener);
    }

    /**
     * A null array is ignored and the current items stay; resIds from an earlier int[] call are
     * not cleared here.
     */
    public void setItems(String[] items, AdapterView.OnItemClickListener listener) {
        if (items == null) return;
        this.items = items;
        this.itemListener = listener;

        if (getChildCount() > 0) {
            // Keeps the title button if it sits first and removes everything after it.
            int i = getChildAt(0) == headerButton ? 1 : 0;
            while (getChildCount() > i) {
                removeViewAt(i);
            }
        }

        for (int i = 0; i < items.length; i++) {
            addView(createLineView(i));

            Button btn = createButton(items[i], false);
            addView(btn);
        }
    }

    /**
     * The first divider is 2 px thick and the rest 1 px, with 10 px side margins in raw pixels.
     */
    private View createLineView(int i) {
        View v = new View(getContext());
        v.setBackgroundColor(Color.parseColor("#eaeaea"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, i == 0 ? 2 : 1);
        lp.leftMargin = 10;
        lp.rightMargin = 10;
        v.setLayoutParams(lp);

        return v;
    }

    private OnClickListener onclickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v != headerButton && itemListener != null) {
                // Counts only Buttons other than the title, so dividers are skipped: with children
                // title, line, A, line, B, clicking B yields item 1.
                for (int i = 0, item = 0, cnt = getChildCount(); i < cnt; i++) {
                    if (getChildAt(i) != headerButton && getChildAt(i) instanceof Button) {
                        if (getChildAt(i) == v) {
                            // item already skips the header, so it is passed on unchanged.
                            // The id falls back to the index when there is no matching resource id.
                            itemListener.onItemClick(null, v,
                                    item,
                                    resIds != null && resIds.length - 1 >= item ? resIds[item]
                                            : item);
                            break;
                        }
                        item++;
                    }
                }
            }
        }
    };

}
