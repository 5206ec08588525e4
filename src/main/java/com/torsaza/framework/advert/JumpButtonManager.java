/*
 * Process-wide holder of one floating jump button on the reader frame. preLoadData binds an
 * activity and frame and fetches the first advert of the jump-button type. initJumpButton creates
 * the button on the frame, and updateButton shows or hides it. The two may finish in either order,
 * because both end in updateButton, which shows the title only once the button and the advert both
 * exist. The activity and frame are held weakly, so the singleton does not keep a closed reader
 * from being collected.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The jump button of the reader: a small floating button over the page that leads to the advert
 * the book service names for it. It stays hidden while the service has none.
 */
public class JumpButtonManager {
    /** Advert type asked from the book service for the jump button. */
    public static final int ADVERT_TYPE_JUMP_BUTTON = 9;

    /**
     * Created on the first call to getInstance, which is synchronized.
     */
    private static JumpButtonManager mINSTANCE = null;

    /**
     * get() returns null until preLoadData binds a reader.
     */
    private WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
    private WeakReference<AndroidKJFileViewFrame> frameRef = new WeakReference<AndroidKJFileViewFrame>(null);
    private AdvertInfo advert;
    private TextView button;

    public static synchronized JumpButtonManager getInstance() {
        if (mINSTANCE == null) {
            mINSTANCE = new JumpButtonManager();
        }
        return mINSTANCE;
    }

    /** Binds the reader and asks the book service for the advert behind the button. */
    public void preLoadData(final Activity act, AndroidKJFileViewFrame frame) {
        // Binding a different reader drops the old button and advert, so a former frame's button
        // is not reused and the old title is not shown before the new advert arrives.
        if (activityRef.get() != act || frameRef.get() != frame) {
            button = null;
            advert = null;
        }
        activityRef = new WeakReference<Activity>(act);
        frameRef = new WeakReference<AndroidKJFileViewFrame>(frame);
        if (act == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        ApplicationInfo.nbsApi.getAdvertInfo(act, String.valueOf(ADVERT_TYPE_JUMP_BUTTON), new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
                // A failed, empty or mistyped result leaves advert null, so the button stays
                // hidden.
                if (result instanceof List && !((List<?>) result).isEmpty()
                        && ((List<?>) result).get(0) instanceof AdvertInfo) {
                    // Only the first advert of the list is used.
                    final AdvertInfo info = (AdvertInfo) ((List<?>) result).get(0);
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A result that arrives after another activity was bound is dropped.
                            if (activityRef.get() == act) {
                                advert = info;
                                updateButton();
                            }
                        }
                    });
                }
            }
        });
    }

    /** Puts the button on the reader frame; it shows once the advert is there. */
    public void initJumpButton() {
        AndroidKJFileViewFrame frame = frameRef.get();
        if (frame == null) {
            return;
        }
        // The button is created again when it is missing or no longer a child of this frame.
        if (button == null || button.getParent() != frame) {
            button = new TextView(frame.getContext());
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button.setTextColor(Color.WHITE);
            button.setGravity(Gravity.CENTER);
            // 8 dp in pixels; the horizontal padding and the corner radius are twice that.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, frame.getResources().getDisplayMetrics());
            button.setPadding(pad * 2, pad, pad * 2, pad);
            GradientDrawable bkg = new GradientDrawable();
            bkg.setColor(0xC0E0602C);
            bkg.setCornerRadius(pad * 2);
            button.setBackgroundDrawable(bkg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity act = activityRef.get();
                    // Clicks before the advert arrives, or after the activity is gone, do nothing.
                    if (act != null && advert != null) {
                        AdverInfoManager.getInstance().openWAP(act, advert);
                    }
                }
            });
            // At the right edge under the caption bar, clear of the middle of the page where a tap turns it.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
            lp.rightMargin = pad;
            // Uses the caption bar's layout-params height plus 8 dp, so it expects that height to
            // be set in pixels.
            lp.topMargin = frame.getCaptionBar().getLayoutParams().height + pad;
            frame.addView(button, lp);
        }
        updateButton();
    }

    private void updateButton() {
        if (button == null) {
            return;
        }
        if (advert == null) {
            // GONE takes no space in the frame.
            button.setVisibility(View.GONE);
        } else {
            button.setText(advert.getVcFstTitle());
            button.setVisibility(View.VISIBLE);
            // Raises the button above frame children added after it.
            button.bringToFront();
        }
    }
}
