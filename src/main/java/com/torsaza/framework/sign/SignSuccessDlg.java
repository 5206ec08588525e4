package com.torsaza.framework.sign;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.data.SignInfo;

/**
 * Shown when a sign-in completes a week (the seventh day in a row): the days signed and the
 * reward the service gave.
 */
public class SignSuccessDlg extends Dialog {

    private TextView daysView;
    private TextView rewardView;

    public SignSuccessDlg(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(context);
        title.setText("签到成功");
        title.setTextSize(20);
        title.setTextColor(0xFFF24A41);
        root.addView(title);

        daysView = new TextView(context);
        daysView.setPadding(0, pad / 2, 0, 0);
        daysView.setTextColor(0xFF333333);
        root.addView(daysView);

        rewardView = new TextView(context);
        rewardView.setPadding(0, pad / 2, 0, pad / 2);
        rewardView.setTextColor(0xFF333333);
        root.addView(rewardView);

        Button ok = new Button(context);
        ok.setText("知道了");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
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
        rewardView.setVisibility(ms != null && ms.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
