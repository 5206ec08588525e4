/*
 * Builds a vertical form with account and password fields, a login button and two text links, and
 * handles all four clicks in one onClick. Login and forgotten-password requests go through
 * ApplicationInfo.nbsApi with a WaitDialog, and their callbacks report errors through showErr.
 * Registration pushes a RegesterPage onto ManangerPage with this page as its back page. On success
 * the login callback resets cloud and sync state, updates the profile and finishes the host
 * activity.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Login page of UserOSActivity: account name and password, with links to the register page and to
 * a reset of a forgotten password. A successful login closes the activity with result 1000.
 */
public class UserLoginPage extends XBasePage implements View.OnClickListener {

    private Context mContext;
    private EditText nameText;
    private EditText pswdText;
    private Button loginButn;
    private TextView regesterButn;
    private TextView forgetButn;

    public UserLoginPage(Context context, XBasePage parent) {
        super(context, parent);
        // Set before InitalPage, which builds every view with mContext; the parent constructor
        // does not call InitalPage.
        this.mContext = context;
        InitalPage();
    }

    @Override
    public String getPageTitle() {
        return "用户登录";
    }

    @Override
    public void InitalPage() {
        // 16 dp converted to pixels, for example 32 px at density 2.0; it is used for the outer
        // padding, the button's top margin and the link padding.
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(VERTICAL);
        view.setPadding(pad, pad, pad, pad);

        nameText = new EditText(mContext);
        nameText.setHint("账号/手机号");
        nameText.setSingleLine(true);
        view.addView(nameText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        pswdText = new EditText(mContext);
        pswdText.setHint("密码");
        pswdText.setSingleLine(true);
        pswdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        view.addView(pswdText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        loginButn = new Button(mContext);
        loginButn.setText("登录");
        loginButn.setOnClickListener(this);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        view.addView(loginButn, lp);

        LinearLayout links = new LinearLayout(mContext);
        links.setOrientation(HORIZONTAL);
        regesterButn = new TextView(mContext);
        regesterButn.setText("注册新账号");
        regesterButn.setPadding(0, pad, pad, pad);
        regesterButn.setOnClickListener(this);
        // Both links get width 0 and weight 1, so each takes half of the row; the forgot link is
        // right-aligned within its half.
        links.addView(regesterButn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        forgetButn = new TextView(mContext);
        forgetButn.setText("忘记密码？");
        forgetButn.setGravity(Gravity.RIGHT);
        forgetButn.setPadding(pad, pad, 0, pad);
        forgetButn.setOnClickListener(this);
        links.addView(forgetButn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        view.addView(links, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Prefills the account name when nbsApi reports a logged-in account; the password field is
        // never prefilled.
        if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin()) {
            nameText.setText(ApplicationInfo.nbsApi.getUserName());
        }

        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        if (v == loginButn) {
            // The name is trimmed but the password is not, so spaces typed in a password are sent
            // as they are.
            String name = nameText.getText().toString().trim();
            String pwd = pswdText.getText().toString();
            if (StringUtil.isEmpty(name)) {
                ToastHelper.show(mContext, "请输入账号");
                return;
            }
            if (StringUtil.isEmpty(pwd)) {
                ToastHelper.show(mContext, "请输入密码");
                return;
            }
            WaitDialog wait = new WaitDialog(mContext, true);
            wait.setMessage("正在登录...");
            ApplicationInfo.nbsApi.userLogin(mContext, name, pwd, loginCallback, wait);
        } else if (v == regesterButn) {
            // The new page gets this page as its blackPage, so going back from registration
            // returns to this login form.
            ManangerPage.getInstance().addPage(new RegesterPage(mContext, (XBasePage) this));
        } else if (v == forgetButn) {
            // The reset needs only the account name, taken from the same field as login and
            // trimmed the same way.
            final String name = nameText.getText().toString().trim();
            if (StringUtil.isEmpty(name)) {
                ToastHelper.show(mContext, "请输入账号");
                return;
            }
            WaitDialog wait = new WaitDialog(mContext, true);
            ApplicationInfo.nbsApi.forgetPassword(mContext, name, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    ToastHelper.show(mContext, "新密码已发送，请注意查收");
                }

                @Override
                public void onFailed(NBSError err) {
                    showErr(mContext, err);
                }
            }, wait);
        }
    }

    /**
     * Held in a field, so every login click reuses the same callback; it reads mContext, which the
     * constructor sets before any click can happen.
     */
    private NBSApiCallback loginCallback = new NBSApiCallback() {
        @Override
        public void onFailed(NBSError err) {
            showErr(mContext, err);
        }

        @Override
        public void onFinished(Object result) {
            // Resets shared state once the login has succeeded: the cloud history list is emptied,
            // and SyncUtil is marked both for refresh and as ready.
            ApplicationInfo.cloudHistory.clear();
            SyncUtil.getInstance().setIsNeedRefresh(true);
            SyncUtil.getInstance().setSyncReady();
            ApplicationInfo.setFlash(true, true, mContext);
            // The profile is updated only when one already exists; with none, this step is
            // skipped.
            if (UserProfileManageService.currentUserProfile() != null) {
                UserProfileManageService.updateProfile(mContext, true);
            }
            // ManangerPage may return no activity; in that case the page stays open and only the
            // success toast shows.
            UserOSActivity act = (UserOSActivity) ManangerPage.getInstance().getActivity();
            if (act != null) {
                // The code is set before finish, so it is already in place when the activity ends.
                act.setPageCode(1000);
                act.finish();
            }
            ToastHelper.show(mContext, "登录成功");
        }
    };
}
