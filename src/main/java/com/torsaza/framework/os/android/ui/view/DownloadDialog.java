/*
 * Builds a dialog with an app icon, a title, a description, and download and cancel buttons.
 * show(AdvertInfo) fills these from the advert and then shows the dialog. The download button
 * hands the click to the listener from setClickListener; with no listener, it just closes the
 * dialog.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;

/**
 * Asks whether to download the app an advert offers. The download button runs the listener
 * given with setClickListener.
 */
public class DownloadDialog extends Dialog {

    private final WebImageView icon;
    private final TextView titleView;
    private final TextView descView;
    /**
     * May stay null. When it is set, closing the dialog after a download click is left to it.
     */
    private View.OnClickListener clickListener;

    public DownloadDialog(Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        icon = new WebImageView(context);
        int size = DialogViews.dp(context, 56);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = DialogViews.dp(context, 8);
        panel.addView(icon, lp);
        titleView = DialogViews.title(panel, "");
        descView = DialogViews.text(panel, "", 14, Color.DKGRAY);
        DialogViews.buttons(panel, "立即下载", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss follows a set listener, so the dialog stays open unless the listener
                // closes it.
                if (clickListener != null) {
                    clickListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        }, "取消", DialogViews.dismisser(this));
        setCanceledOnTouchOutside(true);
    }

    /** Shows the offer of the advert. */
    public void show(AdvertInfo advert) {
        // A null advert keeps whatever the previous advert filled in, yet the dialog still shows.
        if (advert != null) {
            String title = advert.getVcFstTitle();
            // An empty or null first title falls back to the advert name. If that is null too, the
            // title shows as empty text.
            if (title == null || title.length() == 0) {
                title = advert.getVcAdvName();
            }
            titleView.setText(title != null ? title : "");
            // Without a second title, a fixed question asking whether to download the app is
            // shown.
            descView.setText(advert.getVcSecTitle() != null ? advert.getVcSecTitle() : "是否下载该应用？");
            // With no icon address the icon view is GONE, so it takes no space and the title moves
            // up.
            if (advert.vcIconUrl != null && advert.vcIconUrl.length() > 0) {
                icon.setImageUrl(advert.vcIconUrl, WebImageView.XHDPI);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        // Runs in every case, including a null advert.
        show();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
