/*
 * Builds the new-user dialog on the SignDialog base: one text line and a row of two equally wide
 * buttons, where the second closes the dialog, opens the sign-in centre through the SignManager
 * singleton and posts an event carrying the int 1 under the tag "showNewUserDlg".
 */
package com.torsaza.framework.sign;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;

import org.simple.eventbus.EventBus;

/**
 * Welcome of a new user: points to the newcomer tasks of the sign-in centre, whose reward is a
 * membership. Going there also has the user centre reloaded ("showNewUserDlg").
 */
public class SignNewUserDlg extends SignDialog {

    public SignNewUserDlg(final Context context) {
        super(context, "新手礼包");
        addText(pad / 2).setText("完成新手任务即可领取会员奖励，每日签到还有更多书币相送。");

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both buttons splits the row's width evenly between them,
        // whatever their texts.
        buttons.addView(button("以后再说", null),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button go = button("去看看", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the sign-in centre is asked to open, and the
                // event is posted last of the three steps.
                dismiss();
                SignManager.getInstance().openSignCenter(context);
                EventBus.getDefault().post(new BaseEventNew.Builder().withInt(1).build(), "showNewUserDlg");
            }
        });
        buttons.addView(go, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
    }
}
