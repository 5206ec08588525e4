/*
 * Builds a quit prompt from DialogViews, with an advert picture above it. setGdtData stores the
 * advert and starts loading its picture. show() then reports an exposure through AdverInfoManager,
 * and a tap on the picture closes the dialog and passes the click to that same manager. The first
 * button closes the dialog and finishes the context when it is an Activity.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsaza.framework.advert.AdverInfoManager;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;

/**
 * Quit confirmation that shows an advert picture. Showing it reports the exposure, a tap on the
 * picture opens the advert, "退出" closes the activity.
 */
public class GDTShowDialog extends Dialog {

    private final WebImageView image;
    /**
     * The advert given last. While it is null, the picture ignores taps and no exposure is
     * reported.
     */
    private AdvertInfo data;

    public GDTShowDialog(final Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        image = new WebImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DialogViews.dp(context, 200));
        lp.bottomMargin = DialogViews.dp(context, 8);
        panel.addView(image, lp);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setGdtData, or with null data, are ignored and the dialog stays
                // open.
                if (data != null) {
                    dismiss();
                    AdverInfoManager.getInstance().doGDTClick(context, v, data);
                }
            }
        });
        DialogViews.title(panel, "确定要退出吗？");
        DialogViews.buttons(panel, "退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Only an Activity context is finished; with any other context, the dialog just
                // closes.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        }, "再看看", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setGdtData(AdvertInfo data) {
        this.data = data;
        // A null picture address leaves the image view as it was, while data still becomes the new
        // advert.
        if (data != null && data.getVcImgUrl() != null) {
            image.setImageUrl(data.getVcImgUrl(), 0);
        }
    }

    @Override
    public void show() {
        super.show();
        // Reported after super.show, and again on every later show of the same dialog.
        if (data != null) {
            AdverInfoManager.getInstance().doExpose(getContext(), image, data);
        }
    }
}
