package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.ChoiceActionListener;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.MoreOptionSettingActivity;
import com.torsaza.framework.os.android.ui.uicontrols.fragment.AllBookShelfRefactor;

/**
 * Drop-down of the shelf's "more" button: import books, open the SD card in the file browser,
 * switch between list and cover view, clear the shelf, the reading settings and the more options
 * (backup, restore, cache cleaner).
 * While it is open the shelf shows its backdrop (hideBack(false)); closing it hides the backdrop.
 */
public class MoreActionDialog {

    private final Context context;
    private ChoiceActionListener choice;
    private PopupWindow popup;

    public MoreActionDialog(Context context) {
        this.context = context;
    }

    public void setChoiceAction(ChoiceActionListener choice) {
        this.choice = choice;
    }

    /** Opens the menu under anchor; isList is the shelf's current view style. */
    public void show(final boolean isList, View anchor) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return;
        }
        LinearLayout list = newList(context);
        addEntry(list, "导入图书", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (choice != null) {
                    choice.importBooks();
                }
            }
        });
        addEntry(list, context.getString(R.string.recent_page_open_sdcard), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The shelf's own command: the file browser at the SD card; its jump menu reaches
                // the other folders.
                AllBookShelfRefactor shelf = ApplicationInfo.nbookShelfPage;
                if (shelf != null) {
                    shelf.bookShelfOperation.onMenuCmd(R.string.recent_page_open_sdcard);
                }
            }
        });
        addEntry(list, isList ? "封面模式" : "列表模式", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (choice != null) {
                    choice.setShelfStyle(!isList);
                }
            }
        });
        addEntry(list, context.getString(R.string.meun_bookshelf_clear_all), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The shelf's own command, on the whole history it shows.
                AllBookShelfRefactor shelf = ApplicationInfo.nbookShelfPage;
                if (shelf != null) {
                    shelf.bookShelfOperation.setDatas(ApplicationInfo.history, shelf.dataModel, -1, false);
                    shelf.bookShelfOperation.onMenuCmd(R.string.meun_bookshelf_clear_all);
                }
            }
        });
        addEntry(list, context.getString(R.string.TBI_Menu), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The shelf's own command for the reading settings screen.
                AllBookShelfRefactor shelf = ApplicationInfo.nbookShelfPage;
                if (shelf != null) {
                    shelf.bookShelfOperation.onMenuCmd(R.string.TBI_Menu);
                }
            }
        });
        addEntry(list, context.getString(R.string.more_option_page_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // Start-up and quit options, backup and restore, and the cache cleaner; the shelf
                // reloads the settings on return, as after the reading settings.
                ((Activity) context).startActivityForResult(new Intent(context, MoreOptionSettingActivity.class), 107);
            }
        });
        popup = newPopup(list);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (choice != null) {
                    choice.hideBack(true);
                }
            }
        });
        if (choice != null) {
            choice.hideBack(false);
        }
        try {
            popup.showAsDropDown(anchor, 0, 0, Gravity.RIGHT);
        } catch (Exception e) {
            // The anchor is not in a window; the menu cannot open.
            popup.dismiss();
        }
    }

    /** The list of a drop-down menu (this one, the store screen's): white, with a thin border. */
    public static LinearLayout newList(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DialogViews.dp(context, 4));
        bg.setStroke(1, 0xffdddddd);
        list.setBackground(bg);
        return list;
    }

    /** An entry of such a list. */
    public static TextView addEntry(LinearLayout list, CharSequence text, View.OnClickListener l) {
        Context context = list.getContext();
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int pad = DialogViews.dp(context, 16);
        tv.setPadding(pad, 0, pad, 0);
        tv.setOnClickListener(l);
        list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DialogViews.dp(context, 44)));
        return tv;
    }

    /** The drop-down window of such a list, closed by a touch outside it. */
    public static PopupWindow newPopup(LinearLayout list) {
        PopupWindow popup = new PopupWindow(list, DialogViews.dp(list.getContext(), 140),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        return popup;
    }
}
