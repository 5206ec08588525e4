/*
 * Shows an indeterminate progress dialog while an NBS request runs, and records whether the user
 * dismissed it with the back key. The ProgressDialog is built on the first show call and reused
 * afterwards, so a message set before that is kept in the message field and applied at show time.
 * Its cancel listener sets both canceled and backToCancel. reset clears them, and it must be
 * called before the instance serves another request, or isCanceled keeps answering true. delayTime
 * is only stored and returned; any wait before show is left to whoever reads getDelayTime.
 */
package com.torsaza.framework.os.android.net.nbs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Modal "please wait" dialog used as the feedback UI of NBS requests. It is created on first
 * show; when cancelable, the back key cancels it, which marks the request as cancelled
 * (isCanceled) and sets the back-to-cancel flag until reset.
 */
public class WaitDialog implements IFeedbackUI {

    /** Default delay before the dialog appears, so quick replies show nothing. */
    private static final int DEFAULT_DELAY = 500;

    private final Context context;
    private final int delayTime;
    private final boolean cancelable;
    private ProgressDialog dialog;
    private CharSequence message;
    /**
     * Volatile, so a read from another thread sees the write made by the cancel listener.
     */
    private volatile boolean canceled;
    private boolean backToCancel;

    public WaitDialog(Context context, boolean cancelable) {
        this(context, DEFAULT_DELAY, cancelable);
    }

    public WaitDialog(Context context, int delayTime, boolean cancelable) {
        this.context = context;
        this.delayTime = delayTime;
        this.cancelable = cancelable;
    }

    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    public void setMessage(String msg) {
        message = msg;
        if (dialog != null) {
            dialog.setMessage(msg);
        }
    }

    @Override
    public void show() {
        // A finishing Activity can no longer host a window, so show returns at once and no dialog
        // is created.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setIndeterminate(true);
                // With cancelable false the back key does not close the dialog, and isCanceled
                // stays false.
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        canceled = true;
                        backToCancel = true;
                    }
                });
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            // A repeated show while the dialog is visible only updates its message.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            // the window may be gone already (activity closed while the request ran)
            e.printStackTrace();
        }
    }

    @Override
    public void hide() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public int getDelayTime() {
        return delayTime;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    /** Clears the cancelled state before the dialog serves a new request. */
    public void reset() {
        canceled = false;
        backToCancel = false;
    }

    public boolean getBackToCancel() {
        return backToCancel;
    }

    public void setBackToCancel(boolean backToCancel) {
        this.backToCancel = backToCancel;
    }
}
