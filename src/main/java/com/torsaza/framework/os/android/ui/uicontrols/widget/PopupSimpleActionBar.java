/*
 * Shows a SimpleActionBar inside a dialog, either docked full-width at the bottom of the screen or
 * placed just above or below an anchor view. The layout, the bar and its content view are inflated
 * once at construction, and the same dialog is reused on later shows. Both show methods record
 * this instance in the static fields so other code can query or dismiss the latest popup.
 * Dismissing the dialog first runs the bar's hide animation and only then closes the window. Item
 * and dismiss listeners must be set before show, because show hands them to the bar and dialog.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.uicontrols.widget.SimpleActionBar.OnAnimationListener;
import com.torsaza.framework.os.android.ui.uicontrols.widget.SimpleActionBar.OnEndClickListener;
import com.torsaza.framework.os.android.ui.uicontrols.widget.SimpleActionBar.OnItemClickListener;

public class PopupSimpleActionBar {

    /**
     * Set by either show() and cleared by dismiss() on this class or when the dialog is cancelled,
     * such as by back or an outside touch.
     */
    public static boolean           IS_DIALOG_SHOWN                 = false;
    /**
     * The popup most recently shown by either show method; clearShownState only clears it when it
     * still points at the cancelling instance.
     */
    public static PopupSimpleActionBar g_instance = null;

    private Context                 mContext;
    private ViewGroup               mActionBarLayout;
    private View                    mActionBarContentView;
    private SimpleActionBar         mActionBar;
    private Drawable[]              mDrawablesAbove;
    private Drawable[]              mDrawablesBelow;
    private int                     mScreenWidth;
    private Dialog                  mDialog;
    private OnItemClickListener     mOnItemClickListener;
    private OnDismissListener       mOnDismissListener;
    private LayoutInflater          mInflater;
    private boolean                 mDimBehind                      = false;
    private boolean                 mShowParentAnimationOnly        = false;

    /**
     * Backgrounds for the left, middle and right thirds of the screen, chosen in show(View) by the
     * anchor's x position.
     */
    final int ABOVE_BKG_RESIDS[] = new int[] { R.drawable.menu_dialog_left_above_bkg, R.drawable.menu_dialog_middle_above_bkg,
            R.drawable.menu_dialog_right_above_bkg };

    final int BELOW_BKG_RESIDS[] = new int[] { R.drawable.menu_dialog_left_below_bkg, R.drawable.menu_dialog_middle_below_bkg,
            R.drawable.menu_dialog_right_below_bkg };

    public static boolean isShown() {
        return IS_DIALOG_SHOWN;
    }

    public static void dismissLatestDialog() {
        if (g_instance != null) {
            g_instance.dismiss();
        }
    }

    /**
     * Needs a non-null context, since the inflater, screen width and drawables all come from it;
     * the layout must contain the actionbar and content views.
     */
    private void init(Context context, int layoutResId) {
        mContext = context;
        if (mContext != null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            mScreenWidth = dm.widthPixels;
        }
        mActionBarLayout = (ViewGroup) mInflater.inflate(layoutResId, null);
        mActionBar = (SimpleActionBar) mActionBarLayout.findViewById(R.id.actionbar);
        mActionBarContentView = mActionBarLayout.findViewById(R.id.content);
        mDrawablesAbove = new Drawable[] { mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[0]),
                mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[1]), mContext.getResources().getDrawable(ABOVE_BKG_RESIDS[2]) };
        mDrawablesBelow = new Drawable[] { mContext.getResources().getDrawable(BELOW_BKG_RESIDS[0]),
                mContext.getResources().getDrawable(BELOW_BKG_RESIDS[1]), mContext.getResources().getDrawable(BELOW_BKG_RESIDS[2]) };
    }

    public PopupSimpleActionBar(Context context) {
        init(context, R.layout.ctrl_simple_actionbar_v5);
    }

    public PopupSimpleActionBar(Context context, int layoutResId) {
        init(context, layoutResId);
    }

    public class CustomDialog extends Dialog {
        public CustomDialog(Context context) {
            super(context);
            init();
        }

        public CustomDialog(Context context, int theme) {
            super(context, theme);
            init();
        }

        /**
         * Back and outside touches cancel the dialog, which reaches the cancel listener set in
         * show.
         */
        private void init() {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }

        /**
         * Bypasses the subclasses' animated dismiss so the window can really close once the hide
         * animation ends.
         */
        public void close() {
            super.dismiss();
        }
    }

    public void show() {
        IS_DIALOG_SHOWN = true;
        g_instance = this;

        // The dialog is built only on the first call to either show method, so its hide behaviour
        // comes from whichever ran first.
        if (mDialog == null) {
            mDialog = new CustomDialog(mContext, R.style.Actionbar_Dialog_Base) {
                @Override
                public void dismiss() {
                    mActionBar.hide(true, new OnAnimationListener() {
                        @Override
                        public void onShownAnimationEnd() {
                        }

                        @Override
                        public void onHiddenAnimationEnd() {
                            close();
                        }
                    });
                }
            };
        }

        // Held in a final local so the anonymous listeners below can reach the dialog.
        final Dialog dlg = mDialog;

        dlg.setContentView(mActionBarLayout);
        mActionBar.setOnItemClicklistener(mOnItemClickListener);
        // The bar's end button goes through the dialog's animated dismiss rather than closing at
        // once.
        mActionBar.setOnEndCloseListener(new OnEndClickListener() {
            @Override
            public void onEndClick() {
                dlg.dismiss();
            }
        });

        dlg.setOnDismissListener(mOnDismissListener);
        // A cancel also clears the static shown state and reports to the dismiss listener.
        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearShownState();
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dlg);
                }
            }
        });

        Window window = dlg.getWindow();
        // The dialog window spans the screen width and sits at the bottom; dimming is cleared
        // unless setDimBehind(true) was called.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = mScreenWidth;
        wlp.gravity = Gravity.BOTTOM;
        if (!mDimBehind) {
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        window.setAttributes(wlp);

        dlg.show();

        // The bar's show animation starts 80 ms after the dialog is shown, passing the
        // parent-animation-only setting.
        mActionBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBar.show(isShowParentAnimationOnly());
            }
        }, 80);

    }

    public void show(View anchorView) {
        IS_DIALOG_SHOWN = true;
        g_instance = this;

        if (mDialog == null) {
            mDialog = new CustomDialog(mContext, R.style.Actionbar_Dialog_Base) {
                @Override
                public void dismiss() {
                    // This variant hides the bar with false where the bottom variant passes true.
                    mActionBar.hide(false, new OnAnimationListener() {
                        @Override
                        public void onShownAnimationEnd() {
                        }

                        @Override
                        public void onHiddenAnimationEnd() {
                            close();
                        }
                    });
                }
            };
        }

        final Dialog dlg = mDialog;
        dlg.setContentView(mActionBarLayout);

        dlg.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clearShownState();
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(dlg);
                }
            }
        });
        mActionBar.setOnItemClicklistener(mOnItemClickListener);
        dlg.setOnDismissListener(mOnDismissListener);

        // The window is pinned to the top with gravity TOP, so wlp.y below is a distance from the
        // top edge.
        Window window = dlg.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = mScreenWidth;
        wlp.gravity = Gravity.TOP;
        int[] location = new int[] { 0, 0 };
        anchorView.getLocationInWindow(location);

        // Measured unconstrained because the layout has not been laid out yet, giving the full
        // popup height used to place it.
        mActionBarLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int contentHeight = mActionBarLayout.getMeasuredHeight();
        // With a 300 px popup and an anchor at y = 500, top is 200, which passes the test below
        // (200 >= 100) and places the popup above; an anchor at y = 350 gives 50 and falls through
        // to below.
        int top = location[1] - contentHeight;

        // On a 1080 px screen each column is 360 px, so an anchor with x = 700 gives index 1, the
        // middle background. An x off either side of the screen is held to the nearest column.
        float columnWidth = mScreenWidth / 3.0f;
        int resIdIndex = Math.max(0, Math.min(2, (int) (location[0] / columnWidth)));

        if (top >= contentHeight / 3) {
            mActionBar.setDirection(1);
            mActionBarContentView.setBackgroundDrawable(mDrawablesAbove[resIdIndex]);
        } else {
            // Below the anchor the popup starts at its bottom edge and the bar direction flips to
            // -1.
            top = location[1] + anchorView.getMeasuredHeight();
            mActionBarContentView.setBackgroundDrawable(mDrawablesBelow[resIdIndex]);
            mActionBar.setDirection(-1);
        }
        wlp.y = top;
        if (!mDimBehind) {
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        window.setAttributes(wlp);
        dlg.show();

        // Unlike show(), the bar is shown at once and no end-close listener is set.
        mActionBar.show(true);
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnDismissListener(OnDismissListener l) {
        mOnDismissListener = l;
    }

    /**
     * Silently does nothing when the layout had no actionbar view.
     */
    public void add(int textId, int iconId) {
        if (mActionBar != null) {
            mActionBar.add(textId, iconId);
        }
    }

    public void add(CharSequence text, Drawable icon) {
        if (mActionBar != null) {
            mActionBar.add(text, icon);
        }
    }

    /**
     * Clears the static state whether or not this is the latest instance, then starts the animated
     * dismiss.
     */
    public void dismiss() {
        g_instance = null;

        IS_DIALOG_SHOWN = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Checks identity so that cancelling an older popup does not reset the state of a newer one.
     */
    private void clearShownState() {
        if (g_instance == this) {
            g_instance = null;
            IS_DIALOG_SHOWN = false;
        }
    }

    public boolean isDimBehind() {
        return mDimBehind;
    }

    public void setDimBehind(boolean dimBehind) {
        mDimBehind = dimBehind;
    }

    public boolean isShowParentAnimationOnly() {
        return mShowParentAnimationOnly;
    }

    public void setShowParentAnimationOnly(boolean showParentAnimationOnly) {
        mShowParentAnimationOnly = showParentAnimationOnly;
    }

}
