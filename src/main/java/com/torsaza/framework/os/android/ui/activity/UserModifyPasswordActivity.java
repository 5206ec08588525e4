/*
 * Shows the logged-in account name and lets the user submit an old and a new password. A name that
 * looks like a phone number is masked; any other name is shown as it is. initContentView inflates
 * the layout and wires the views through findViews, then creates the manager that onClick later
 * calls. The modify button checks both passwords with UserHelperUtil.verifyPwd and sends them only
 * if both pass. A result of "1" shows a success toast and closes the page, and any other result is
 * toasted as a message. The eye button toggles only the new-password field between plain and
 * masked text.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.page.userpage.UserHelperUtil;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 用户修改密码页
 */
public class UserModifyPasswordActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Old and new password inputs; only the new one has a visibility toggle.
     */
    private EditText mOldPasswordEdt, mNewPasswordEdt;
    private Button mModifyPasswordBtn;
    private ImageButton mEyeImageBtn;
    /**
     * Flipped on each eye click before the field is reconfigured, so the first click shows the
     * text.
     */
    private boolean isPwdVisible = false;//是否可见

    private UserLogingRegisterManager mUserLogingRegisterManager;

    @Override
    protected void initContentView(Bundle savedInstanceState){
        super.initContentView(savedInstanceState);
        setTitle(R.string.modify_pwd_page_title);
        View page = LayoutInflater.from(UserModifyPasswordActivity.this).inflate(R.layout.layout_modify_password, null);
        setContentView(page);
        findViews();
        // Created after findViews; onClick depends on this field being set before the modify
        // button is pressed.
        mUserLogingRegisterManager = new UserLogingRegisterManager(this);
    }

    private void findViews() {
        TextView changeTips = (TextView) findViewById(R.id.change_tips);
        // An empty or missing name leaves the tip blank. Otherwise a phone-like name goes through
        // UserHelperUtil.hidePhoneNumber, and any other name, treated as an email, is shown
        // unchanged.
        String name = ApplicationInfo.nbsApi.getUserName();
        if(StringUtil.isEmpty(name)){
            changeTips.setText("");
        }else{
            //判断用户名是邮件还是手机号
            if(AndroidUtil.isPhone(name)){
                //手机号
                changeTips.setText(UserHelperUtil.hidePhoneNumber(name));
            }else{
                //邮箱
                changeTips.setText(name);
            }
        }
        TextView topMsg = (TextView) findViewById(R.id.top_msg);
        String msg = "新密码由<U>不小于6位的数字或字母</U>组成，如果您使用的是开卷默认分配的账号，账号原始密码为<U>账号名称的最后6位数字</U>。";
        // Html.fromHtml turns the <U> tags into underlined spans in the tip text.
        topMsg.setText(Html.fromHtml(msg));
        mEyeImageBtn = (ImageButton) findViewById(R.id.igb_new_pwd);
        mOldPasswordEdt = (EditText)findViewById(R.id.edt_old_pwd);
        mNewPasswordEdt = (EditText)findViewById(R.id.edt_new_pwd);
        mModifyPasswordBtn = (Button)findViewById(R.id.btn_modify);
        mModifyPasswordBtn.setOnClickListener(this);
        mEyeImageBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_modify) {
            String oldPwd = mOldPasswordEdt.getText().toString();
            String newPwd = mNewPasswordEdt.getText().toString();
            //校验新旧密码
            if(UserHelperUtil.verifyPwd(UserModifyPasswordActivity.this, oldPwd)
                    && UserHelperUtil.verifyPwd(UserModifyPasswordActivity.this, newPwd)){
                // Runs only when both verifyPwd checks pass. verifyPwd gets the activity as its
                // context, and if either check fails no request is sent.
                mUserLogingRegisterManager.doModifyPassword(oldPwd, newPwd, new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // Success is the string "1". For example, "1" toasts user_center_txt13 and
                        // finishes the page. Any other value, such as a server message, is cast to
                        // String and toasted.
                        if (result != null && result.equals("1")) {
                            ToastHelper.show(UserModifyPasswordActivity.this, R.string.user_center_txt13);
                            UserModifyPasswordActivity.this.finish();
                        } else
                            ToastHelper.show(UserModifyPasswordActivity.this, (String) result);
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // Errors are handed to showErr with this activity as context instead of a
                        // toast here.
                        showErr(UserModifyPasswordActivity.this, err);
                    }

                });
            }
        }else if (id == R.id.igb_new_pwd) {
            isPwdVisible = !isPwdVisible;
            if(isPwdVisible){
                // Visible state: the single-line transformation replaces the password dots, the
                // icon shows the open eye, and the input type becomes plain text.
                mNewPasswordEdt.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mEyeImageBtn.setImageResource(R.drawable.eye_visable);
                mNewPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT); // 文本格式
            }else{
                // Hidden state: the input type is set first and the password transformation after
                // it, so the mask is the last thing applied to the field.
                mNewPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 文本格式 and 不可见密码
                mNewPasswordEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mEyeImageBtn.setImageResource(R.drawable.eye_invisable);
            }
        }
    }
}
