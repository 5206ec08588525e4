/*
 * Shows a list dialog built from parallel arrays of command ids, icon resources and string
 * resources. The list overload copies the lists into arrays, filling missing icon or text entries
 * with 0, and calls the array overload. An adapter draws each row as a text view with the icon on
 * its left. The click handler dismisses the dialog and turns the row position into its command id
 * before calling the listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Menu dialog of commands, each with an icon and a title. Choosing one closes the dialog and
 * passes the command id (not the position) to the listener as which.
 */
public class Toolbox {

    public static void show(Context ctx, int titleRes, List<Integer> cmdIds, List<Integer> iconIds,
            List<Integer> textIds, DialogInterface.OnClickListener listener) {
        // The command ids set the row count; shorter icon or text lists only leave trailing rows
        // without an icon or text.
        int n = cmdIds.size();
        int[] cmds = new int[n];
        int[] icons = new int[n];
        int[] texts = new int[n];
        for (int i = 0; i < n; i++) {
            cmds[i] = cmdIds.get(i);
            // 0 means no icon, and the text line below uses 0 for no text.
            icons[i] = iconIds != null && i < iconIds.size() ? iconIds.get(i) : 0;
            texts[i] = textIds != null && i < textIds.size() ? textIds.get(i) : 0;
        }
        show(ctx, titleRes, cmds, icons, texts, listener);
    }

    public static void show(final Context ctx, int titleRes, final int[] cmdIds, final int[] iconIds,
            final int[] textIds, final DialogInterface.OnClickListener listener) {
        // With no commands nothing is shown.
        if (cmdIds == null || cmdIds.length == 0) {
            return;
        }
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return cmdIds.length;
            }

            @Override
            public Object getItem(int position) {
                return cmdIds[position];
            }

            @Override
            public long getItemId(int position) {
                // Row ids are command ids, not positions.
                return cmdIds[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reused rows are restyled in full, including clearing the icon, so an old row's
                // icon never stays on a row that has none.
                TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(ctx);
                float density = ctx.getResources().getDisplayMetrics().density;
                int pad = (int) (16 * density);
                tv.setPadding(pad, pad / 2, pad, pad / 2);
                tv.setMinHeight((int) (48 * density));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setTextColor(Color.DKGRAY);
                // Bounds checks let the icon and text arrays be shorter than cmdIds.
                int text = textIds != null && position < textIds.length ? textIds[position] : 0;
                tv.setText(text != 0 ? ctx.getString(text) : "");
                int icon = iconIds != null && position < iconIds.length ? iconIds[position] : 0;
                tv.setCompoundDrawablePadding(pad);
                if (icon != 0) {
                    try {
                        // If the icon resource cannot be loaded, the row shows no icon instead of
                        // failing.
                        tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                    } catch (Exception e) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return tv;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // 0 means no title.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // The position becomes a command id: with cmdIds {7, 3}, a tap on the second
                    // row passes which = 3.
                    listener.onClick(dialog, cmdIds[which]);
                }
            }
        });
        builder.show();
    }
}
