/*
 * Shows a book's long-press menu as a dialog of text entries under the book's title. fill rebuilds
 * the entries for a given item: the cloud list when item.isCloud is set, otherwise the local list,
 * each entry tagged with its string id. A tap dismisses the dialog and hands that string id to the
 * UIListener, so the same ids serve as the entries' labels and as the commands' codes.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;

/**
 * Long-press menu of a book on the shelf. The entries depend on whether the book is in the
 * cloud; the listener gets the string id of the chosen command (the shelf's menu commands).
 */
public class ManagerBookDialog extends Dialog implements View.OnClickListener {

    /**
     * Each value is both the label shown and the command code the listener gets.
     */
    private static final int[] CLOUD_CMDS = { R.string.menu_book_detail, R.string.menu_book_comment,
            R.string.chapter_shelf_batch_down, R.string.menu_book_download, R.string.menu_book_face_image, R.string.menu_book_cloud_repair,
            R.string.TBI_PinToStart, R.string.recent_page_delete };
    private static final int[] LOCAL_CMDS = { R.string.menu_book_detail, R.string.open_file_dlg_menu_item_rename_file,
            R.string.TBI_PinToStart, R.string.recent_page_delete };

    private final LinearLayout panel;
    private final TextView titleView;
    private UIListener listener;

    public ManagerBookDialog(Context context, ListItem item) {
        super(context);
        panel = DialogViews.panel(this);
        titleView = DialogViews.title(panel, "");
        setCanceledOnTouchOutside(true);
        fill(item);
    }

    /** Shows the menu of the given book. */
    public void show(ListItem item) {
        fill(item);
        show();
    }

    public void setUIListener(UIListener listener) {
        this.listener = listener;
    }

    private void fill(ListItem item) {
        // Child 0 is the title; removing everything after it lets show(item) refill the menu
        // without stacking a second set of entries.
        while (panel.getChildCount() > 1) {
            panel.removeViewAt(1);
        }
        titleView.setText(item != null && item.title != null ? item.title : "");
        // A null item gets the local entries and an empty title.
        int[] cmds = item != null && item.isCloud ? CLOUD_CMDS : LOCAL_CMDS;
        for (int cmd : cmds) {
            // Every entry has view id 0, so the command is told apart by its tag alone.
            TextView tv = DialogViews.item(panel, 0, getContext().getText(cmd), this);
            tv.setTag(cmd);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed before the listener runs, so the command can open other windows.
        dismiss();
        // Views without an Integer tag are ignored; the cast relies on this check.
        if (listener != null && v.getTag() instanceof Integer) {
            listener.notifyUI((Integer) v.getTag());
        }
    }
}
