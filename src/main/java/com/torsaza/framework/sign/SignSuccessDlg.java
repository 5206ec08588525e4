/*
 * Builds a dialog of two text lines and a close button that a touch outside also cancels; setDatas
 * must be called after construction to fill the lines from a SignInfo, and a null info leaves them
 * as they were.
 */
package com.torsaza.framework.sign;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.data.SignInfo;

/**
 * Shown when a sign-in completes a week (the seventh day in a row): the days signed and the
 * reward the service gave.
 */
public class SignSuccessDlg extends SignDialog {

    private TextView daysView;
    private TextView rewardView;

    public SignSuccessDlg(Context context) {
        super(context, "签到成功");
        daysView = addText(0);
        rewardView = addText(pad / 2);
        root.addView(button("知道了", null));
        setCanceledOnTouchOutside(true);
    }

    /**
     * fills in the days signed in a row and the reward message of the sign-in.
     */
    public void setDatas(SignInfo info) {
        if (info == null) {
            return;
        }
        daysView.setText("已连续签到" + info.getCc() + "天");
        String ms = info.getMs();
        rewardView.setText(ms != null ? ms : "");
        // An empty or missing reward message hides its line with GONE so it takes no space; e.g.
        // ms null sets the text "" and hides the line.
        rewardView.setVisibility(ms != null && ms.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
