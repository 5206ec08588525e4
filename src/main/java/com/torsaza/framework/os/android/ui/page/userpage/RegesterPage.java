/*
 * A registration page that inflates its form and keeps references to the name, password,
 * confirmation and email fields, the show-password checkbox and one shared WaitDialog. The
 * register button validates the form and sends an NBSUserInfo, either as a change to the logged-in
 * account's registration or as a new registration. Quick-register asks the server for a default
 * user name and fills the form from it. On success the shared callback resets cloud history and
 * sync state, finishes UserOSActivity with page code 1000 and refreshes the user profile.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

public class RegesterPage extends XBasePage implements View.OnClickListener{
    private Context mContext;
    private EditText nameText;
    private EditText paswd1Text;
    private EditText paswd2Text;
    private EditText emailText;
    /**
     * Reused for every request; it is reset on each click before a new message is set.
     */
    private WaitDialog waitFeedback;
    private CheckBox check;
    /**
     * Assigned after the checkbox listener is installed but before setChecked(true), so the
     * listener can use it if that call fires it.
     */
    private View comfirmedView;

    public RegesterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        InitalPage();
    }

    public RegesterPage(Context context, XBasePage parent) {
        super(context, parent);
        this.mContext = context;
        InitalPage();
    }
    @Override
    public void InitalPage() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.page_user_regester,null);
        nameText = (EditText) view.findViewById(R.id.user_counter);
        paswd1Text = (EditText) view.findViewById(R.id.user_pswd1);
        paswd2Text = (EditText) view.findViewById(R.id.user_pswd2);
        emailText = (EditText) view.findViewById(R.id.user_email);
        check = (CheckBox) view.findViewById(R.id.show_pswd);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows both password fields as plain text and hides the confirmation row;
                // unchecked masks both and shows the row.
                if (isChecked) {
                    comfirmedView.setVisibility(View.GONE);
                    paswd1Text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    paswd2Text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    paswd1Text.setInputType(InputType.TYPE_CLASS_TEXT);
                    paswd2Text.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    comfirmedView.setVisibility(View.VISIBLE);
                    paswd1Text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    paswd2Text.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    paswd1Text.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    paswd2Text.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        comfirmedView = view.findViewById(R.id.confirmed);
        check.setChecked(true);
        // setChecked only notifies on a change, so the shown-password state is also applied here
        // in case the box was already checked in the layout.
        comfirmedView.setVisibility(View.GONE);
        paswd1Text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        paswd2Text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        paswd1Text.setInputType(InputType.TYPE_CLASS_TEXT);
        paswd2Text.setInputType(InputType.TYPE_CLASS_TEXT);
        TextView regesterButn = (TextView) view.findViewById(R.id.user_regester);
        regesterButn.setOnClickListener(this);
        TextView fastregButn = (TextView) view.findViewById(R.id.user_fast_regester);
        fastregButn.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params1);
        addView(view);
        // Created last and reused by both buttons.
        waitFeedback = new WaitDialog(mContext, true);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        String strName, pwd1, pwd2, email=null;
        int id = v.getId();
        // Reset on every click, including clicks that then fail validation.
        waitFeedback.reset();
        if(id == R.id.user_regester){
            strName = nameText.getText().toString();
            // Names must be 3 to 16 characters. For example, "ab" fails here and a 17-character
            // name fails at the next check.
            if (strName == null || strName.length() < 3) {
                ToastHelper.show(mContext, R.string.user_center_txt1);
                return;
            }
            if (strName.length() > 16) {
               ToastHelper.show(mContext, R.string.user_center_txt2);
               return;
            }
            pwd1 = paswd1Text.getText().toString();
            if (pwd1 == null || pwd1.length() < 6) {
                ToastHelper.show(mContext, R.string.user_center_txt3);
                return;
            }
            // The confirmation is compared only while its row is visible, that is, with the box
            // unchecked.
            if (!check.isChecked()) {
                pwd2 = paswd2Text.getText().toString();
                if (!pwd1.equals(pwd2)) {
                    ToastHelper.show(mContext, R.string.user_center_txt4);
                    return;
                }
            }
            email = emailText.getText().toString();
            // An invalid or empty email is not rejected; registration continues with a null email.
            if (email == null || !StringUtil.IsValidEmail(email)) {
                email = null;
            }
            waitFeedback.setMessage(R.string.user_center_txt5);
            NBSUserInfo userInfo = new NBSUserInfo(strName, pwd1, email);
            // A logged-in account has its registration changed through changeUserReg; otherwise a
            // new account is created through userReg. Both report to the same callback.
            if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin()) {
                ApplicationInfo.nbsApi.changeUserReg(getContext(), userInfo, callback, waitFeedback);
            } else {
                ApplicationInfo.nbsApi.userReg(getContext(), userInfo, callback, waitFeedback);
            }
        }else if(id == R.id.user_fast_regester){
            waitFeedback.setMessage(R.string.user_center_txt6);
            ApplicationInfo.nbsApi.getDefUserName(getContext(), quickRegCallback, waitFeedback);
        }
    }

    /**
     * Shared success and failure handling for both registration paths.
     */
    private NBSApiCallback callback = new NBSApiCallback() {
        @Override
        public void onFailed(NBSError err) {
            showErr(mContext, err);
        }

        @Override
        public void onFinished(Object result) {
            // On success the cloud history is cleared and sync is flagged for refresh and marked
            // ready before the activity is closed.
            ApplicationInfo.cloudHistory.clear();
            SyncUtil.getInstance().setIsNeedRefresh(true);
            SyncUtil.getInstance().setSyncReady();
            ApplicationInfo.setFlash(true, true, mContext);
            // Requires the manager page's activity to be a UserOSActivity. Page code 1000 is set
            // before finish so the activity carries it when it closes.
            UserOSActivity act = (UserOSActivity) ManangerPage.getInstance().getActivity();
            act.setPageCode(1000);
            act.finish();
            // The profile is refreshed only when a current profile exists.
            if (UserProfileManageService.currentUserProfile() != null) {
                UserProfileManageService.updateProfile(mContext, true);
            }
            ToastHelper.show(mContext, R.string.user_center_txt14);
        }
    };

    private NBSApiCallback quickRegCallback = new NBSApiCallback() {
        @Override
        public void onFinished(Object result) {
            // A null or non-String result leaves the form unchanged.
            if (result == null || !(result instanceof String)) {
                return;
            }
            nameText.setText((String) result);
            // Default password is the last 6 characters of the generated account name
            String str = (String) result;
            // StringUtil.lessThan decides the fallback. For a long enough name such as
            // "ab12345678", the password becomes "345678".
            if (StringUtil.lessThan(str, 6)) {
                str = "123456";
            } else {
                str = str.substring(str.length() - 6);
            }
            paswd1Text.setText(str);
            // The confirmation is filled too, so unchecking the box later still passes the match
            // check.
            paswd2Text.setText(str);
            emailText.setText("");
            // Forces the shown-password state, so the filled password is visible and the
            // confirmation row hidden.
            check.setChecked(true);
        }

        @Override
        public void onFailed(NBSError err) {
            // Failure shows a fixed toast rather than the server error, and requires the view's
            // context to be an Activity.
            ToastHelper.show((Activity) getContext(), R.string.err_nbs_quick_account_create_fail);
        }
    };

}
