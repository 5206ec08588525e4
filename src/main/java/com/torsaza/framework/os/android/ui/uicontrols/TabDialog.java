/*
 * Bottom-anchored dialog with a row of equal-width tab titles over a scrolling frame that stacks
 * all pages. addTabView appends a title and its page together, so tabs and views share indexes,
 * and the first page added becomes current. selectTab is the one place that switches pages: it
 * shows one page, hides the rest, recolours the titles and, when a record key is set, saves the
 * index in private preferences. show() reads that saved index back before opening.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog at the bottom of the screen with a row of tabs over the pages added to it; one page is
 * shown at a time. It can remember the last tab under a key and open on it again.
 */
public class TabDialog extends Dialog {

    private static final String PREFS = "tab_dialog";
    private static final int SELECTED_COLOR = 0xffd74738;

    private final LinearLayout tabRow;
    private final FrameLayout pages;
    /**
     * Same length and order as views; index i of one belongs to index i of the other.
     */
    private final List<TextView> tabs = new ArrayList<TextView>();
    private final List<View> views = new ArrayList<View>();
    /**
     * -1 until the first page is added; only used to detect that first page.
     */
    private int curTab = -1;
    /**
     * Null turns off both saving in selectTab and restoring in show().
     */
    private String recordKey;

    public TabDialog(Context context) {
        super(context, R.style.Theme_Dialog_Base);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfff7f7f7);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(tabRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        View line = new View(context);
        line.setBackgroundColor(0xffdddddd);
        // One raw pixel, not scaled by density.
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        pages = new FrameLayout(context);
        // Lets a page taller than the space left scroll inside the dialog.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(pages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // A tap outside the dialog cancels it.
        setCanceledOnTouchOutside(true);
        Window win = getWindow();
        if (win != null) {
            win.setGravity(Gravity.BOTTOM);
            // The window spans the full width and is only as high as its content, at the screen
            // bottom.
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void addTabView(View page, String title) {
        addTabView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), title);
    }

    public void addTabView(View page, FrameLayout.LayoutParams lp, String title) {
        // Captured so each title's click selects its own page, whatever is added later.
        final int index = views.size();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine(true);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
        // Zero width with weight 1 gives every title the same share of the row.
        tabRow.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        tabs.add(tab);
        views.add(page);
        // Stays hidden until selectTab shows it.
        page.setVisibility(View.GONE);
        pages.addView(page, lp);
        // The first page is selected at once. The record key is set aside for that call, so adding
        // pages never overwrites an index saved earlier; later pages only get the unselected
        // colour.
        if (curTab < 0) {
            String key = recordKey;
            recordKey = null;
            selectTab(0);
            recordKey = key;
        } else {
            styleTab(tab, false);
        }
    }

    /** Lets the dialog reopen on the tab last chosen under this key. */
    public void enableRecordLastPos(String key) {
        recordKey = key;
    }

    public void clearBlurBehind() {
        Window win = getWindow();
        if (win != null) {
            // Clears both blur and dim, so the screen behind the dialog is left as it is.
            win.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void show() {
        if (recordKey != null) {
            // With nothing saved this is 0. A saved index beyond the current page count, such as 3
            // with two pages, is skipped and the dialog opens on its current page.
            int last = prefs().getInt(recordKey, 0);
            if (last >= 0 && last < views.size()) {
                // Writes the same index back to preferences, as selectTab always does while
                // recording.
                selectTab(last);
            }
        }
        super.show();
    }

    /** Shows the dialog on the given tab. */
    public void show(int tab) {
        // An out-of-range value opens on the current page; a valid one is also saved while
        // recording.
        if (tab >= 0 && tab < views.size()) {
            selectTab(tab);
        }
        super.show();
    }

    private void selectTab(int index) {
        // Guards calls from show() and the first addTabView as well as clicks.
        if (index < 0 || index >= views.size()) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
            styleTab(tabs.get(i), i == index);
        }
        curTab = index;
        if (recordKey != null) {
            // apply() writes in the background, so selecting a tab does not wait on storage.
            prefs().edit().putInt(recordKey, index).apply();
        }
    }

    private void styleTab(TextView tab, boolean selected) {
        tab.setTextColor(selected ? SELECTED_COLOR : Color.DKGRAY);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: 44 dp at density 1.33 is 58.52, and adding 0.5 before the
        // cast gives 59 instead of 58.
        return (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
