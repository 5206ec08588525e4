package com.torsaza.framework.sign;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;

import org.simple.eventbus.EventBus;

/**
 * Welcome of a new user: points to the newcomer tasks of the sign-in centre, whose reward is a
 * membership. Going there also has the user centre reloaded ("showNewUserDlg").
 */
public class SignNewUserDlg extends Dialog {

    public SignNewUserDlg(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(context);
        title.setText("新手礼包");
        title.setTextSize(20);
        title.setTextColor(0xFFF24A41);
        root.addView(title);

        TextView msg = new TextView(context);
        msg.setPadding(0, pad / 2, 0, pad / 2);
        msg.setTextColor(0xFF333333);
        msg.setText("完成新手任务即可领取会员奖励，每日签到还有更多书币相送。");
        root.addView(msg);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button close = new Button(context);
        close.setText("以后再说");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        buttons.addView(close, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button go = new Button(context);
        go.setText("去看看");
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SignManager.getInstance().openSignCenter(context);
                EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "showNewUserDlg");
            }
        });
        buttons.addView(go, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
    }
}
