/*
 * Static helpers that build and show the app's dialogs: download prompts, book deletion, book
 * management, bookmark management, batch import choice, advert closing and chapter download. Three
 * static fields keep the last download prompt, the last delete confirmation and the more-books
 * dialog, so that dismiss() can close them from anywhere. The more-books dialog is reused across
 * calls until dismiss() clears it, while each other helper makes a new dialog on each call that
 * dismiss() does not track.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.listener.ManagerBookListener;
import com.torsaza.framework.os.android.listener.OnDlgDimissListener;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.ui.activity.ImportBook2Activity;
import com.torsaza.framework.os.android.ui.activity.WifiActivity;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.view.ChapterDownDialog;
import com.torsaza.framework.os.android.ui.view.DownloadDialog;
import com.torsaza.framework.os.android.ui.view.ManagerBookDialog;
import com.torsaza.framework.os.android.ui.view.ManagerBookMarkDialog;
import com.torsaza.framework.os.android.ui.view.MoreBookDiaolog;

/**
 *
 * <b>类名称：</b>DialogUtils<br>
 * <b>类描述：</b>弹出框工具类<br>
 *
 */
public class DialogUtils {

    /**
     * Holds only the most recent prompt; a prompt replaced by a later call can no longer be closed
     * through dismiss().
     */
    private static DownloadDialog downDialog = null;
    /**
     * Only showDelDlg assigns this; the other AlertDialog helpers use local dialogs that dismiss()
     * does not reach.
     */
    private static AlertDialog dialog = null;
    /**
     * Created on first use and reused until dismiss() sets it back to null.
     */
    private static MoreBookDiaolog moreDialog = null;

    public static void showDownPromptDialog(Context mContext, AdvertInfo advert, View.OnClickListener listener) {
        downDialog = new DownloadDialog(mContext);
        downDialog.show(advert);
        downDialog.setClickListener(listener);
    }

    /**
     * The checkbox starts unchecked, and its state is read only when OK is tapped, then passed to
     * listener.isDeleteBook.
     */
    public static void showDelDlg(Context ctx, final ManagerBookListener listener) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_quit_confirm, null);

        TextView text = (TextView) layout.findViewById(R.id.content);
        text.setText(R.string.is_delete_book);
        final CheckBox btn = (CheckBox) layout.findViewById(R.id.btn_visible);
        btn.setText(R.string.delete_info);
        btn.setChecked(false);
        dialog = new AlertDialog(ctx);
        dialog.setView(layout);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean isDelete = btn.isChecked();
                if (ValueUtil.isNotEmpty(listener))
                    listener.isDeleteBook(isDelete);
            }
        });
        // The Cancel listener has an empty body, so Cancel does only what AlertDialog itself does.
        dialog.setNegativeButton(R.string.seekbar_bar_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.clearBlurBehind();
        dialog.show();
    }

    public static void showManagerBookDialog(Context ctx, ListItem item, UIListener listener) {
        // An empty item shows nothing and leaves the listener unset.
        if (!ValueUtil.isEmpty(item)) {
            ManagerBookDialog md = new ManagerBookDialog(ctx, item);
            md.show(item);
            md.setUIListener(listener);
        }
    }

    public static void showMoreBookDialog(Context ctx, View.OnClickListener listener) {
        // 复用已创建的弹框
        if (ValueUtil.isEmpty(moreDialog)) {
            moreDialog = new MoreBookDiaolog(ctx);
        }
        // A dialog that is already showing is not shown again, but its listener is still replaced
        // below.
        if (!moreDialog.isShowing()) {
            moreDialog.show();
        }
        moreDialog.setGotoUserCenter(listener);
    }

    /**
     * ctx must be an Activity: a choice casts it to start an activity for a result, and a
     * non-Activity context fails only at that tap.
     */
    public static void showBatchImportBooks(final Context ctx) {
        final AlertDialog dlg = new AlertDialog(ctx);
        // -1 means no item is preselected; item 0 opens local import and item 1 opens Wi-Fi
        // import.
        dlg.setSingleChoiceItems(R.array.dlg_import_batch_books, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        // Request codes 132 and R.string.TBI_OpenWifi are what the calling
                        // Activity's onActivityResult must match.
                        Intent intent = new Intent(ctx, ImportBook2Activity.class);
                        ((Activity) ctx).startActivityForResult(intent, 132);
                        break;
                    case 1:
                        Intent intent2 = new Intent(ctx, WifiActivity.class);
                        ((Activity) ctx).startActivityForResult(intent2, R.string.TBI_OpenWifi);
                        break;
                }

            }

        });
        dlg.setTitle("选择导入图书方式");
        dlg.show();
    }

    public static void showAdvertDeleteDialog(final Context ctx, final UIListener listener) {
        final AlertDialog dlg = new AlertDialog(ctx);
        dlg.setTitle(R.string.confirm_title);
        dlg.setMessage("是否关闭此次推广内容？");
        dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ValueUtil.isNotEmpty(listener)) {
                    // Tapping OK calls notifyUI with an empty string; the negative button only
                    // closes the dialog.
                    listener.notifyUI("");
                }
            }
        });
        dlg.setNegativeButton(R.string.cardCancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    /**
     * An exception from one dismissal skips the ones after it.
     */
    public static void dismiss() {
        try {
            if (ValueUtil.isNotEmpty(downDialog)) {
                downDialog.dismiss();
            }
            if (ValueUtil.isNotEmpty(dialog)) {
                dialog.dismiss();
            }
            if (ValueUtil.isNotEmpty(moreDialog)) {
                moreDialog.dismiss();
                // Only this reference is cleared, so the next showMoreBookDialog builds a fresh
                // dialog with the context it is given.
                moreDialog=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showManagerBookMarkDialog(Context context, UIListener listener) {
        // Kept in a local variable that hides the static field, so dismiss() does not close this
        // dialog.
        ManagerBookMarkDialog dialog = new ManagerBookMarkDialog(context);
        dialog.show();
        dialog.setUIListener(listener);
    }

    /**
     * 章节下载dialog
     *
     * @param ctx
     * @param info
     * @param subscribeChapterInfo
     * @param dlistener
     */
    public static void showChapterDownDialog(Context ctx, NBSChapterBatchPayInfo info, SubscribeChapterInfo subscribeChapterInfo, OnDlgDimissListener dlistener) {
        ChapterDownDialog dlg = new ChapterDownDialog(ctx);
        // The payment and subscription info and the dismiss listener are all set before the dialog
        // is shown.
        dlg.setInfo(info, subscribeChapterInfo);
        dlg.setDismissListener(dlistener);
        dlg.show();
    }

}
