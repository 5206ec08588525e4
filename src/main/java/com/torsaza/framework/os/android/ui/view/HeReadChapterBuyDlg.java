/*
 * Dialog offering to buy one chapter. show(content, callback) fills the name and price from the
 * HeBookContent and keeps both for the buy button. That button closes the dialog and sends the
 * content's buy address through HeRequest.order with the same callback.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.data.HeBookContent;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

/**
 * Offer of the He reading platform to buy a chapter: shows the product and its price; "订购"
 * sends the platform's buy request, then the callback is told (with null) so the caller fetches
 * the chapter again and learns whether it can now be read.
 */
public class HeReadChapterBuyDlg extends Dialog {

    private final TextView nameView;
    private final TextView priceView;
    private HeBookContent content;
    private NBSApiCallback callback;

    public HeReadChapterBuyDlg(final Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "订购章节");
        nameView = DialogViews.text(panel, "", 15, Color.DKGRAY);
        priceView = DialogViews.text(panel, "", 15, DialogViews.ACCENT);
        DialogViews.buttons(panel, "订购", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy(context);
            }
        }, "取消", DialogViews.dismisser(this));
    }

    public void show(HeBookContent content, NBSApiCallback callback) {
        // Kept until the next show call, so the buy button always acts on the content shown last.
        this.content = content;
        this.callback = callback;
        nameView.setText(content != null && content.getShowName() != null ? content.getShowName() : "");
        // A null price leaves the line empty, rather than showing a label with no value.
        priceView.setText(content != null && content.getPrice() != null ? "价格：" + content.getPrice() : "");
        show();
    }

    private void buy(Context context) {
        dismiss();
        // Null content passes a null address. order then reports a failed order to the user
        // without sending any request.
        HeRequest.order(context, content != null ? content.getBuyUrl() : null, callback);
    }
}
