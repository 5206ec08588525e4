/*
 * Sets a new password for a phone number that comes with an SMS code. The number and the code
 * arrive as the "mob" and "code" intent extras, read in initContentView. The reset button goes
 * ahead only when both extras are non-empty and the typed password passes verifyPwd, then calls
 * doRegister with 2 as its last argument. The eye button toggles the password field between plain
 * and masked text.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.ui.page.userpage.UserHelperUtil;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * 用户重置密码页
 */
public class UserResetPwdActivity extends BaseActivity implements View.OnClickListener{
    private EditText mPwdEdt;
    private ImageButton mPwdIgb;
    private Button mResetBtn;
    private UserLogingRegisterManager mUserLogingRegisterManager;
    private String mMobile;//手机号码
    private String mSmscode;//验证码
    private boolean isPwdVisible = false;//是否可见

    @Override
    protected void initContentView(Bundle savedInstanceState){
        super.initContentView(savedInstanceState);
        setTitle(R.string.reset_pwd_page_title);
        View page = LayoutInflater.from(UserResetPwdActivity.this).inflate(R.layout.layout_reset_pwd, null);
        setContentView(page);
        findViews();
        mUserLogingRegisterManager = new UserLogingRegisterManager(this);
        // Either extra is null if the launching intent left it out, and onClick then sends
        // nothing.
        mMobile  = getIntent().getStringExtra("mob");
        mSmscode = getIntent().getStringExtra("code");
    }

    private void findViews() {
        mPwdEdt = (EditText) findViewById(R.id.edt_pwd);
        mResetBtn = (Button) findViewById(R.id.btn_reset);
        mPwdIgb = (ImageButton) findViewById(R.id.igb_pwd);
        mPwdIgb.setOnClickListener(this);
        mResetBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_reset) {
            // Holds the text exactly as typed; it is passed to verifyPwd and doRegister unchanged.
            String s_passwordmd5 = mPwdEdt.getText().toString();
            //校验手机号、验证码与密码
            if (!StringUtil.isEmpty(mMobile) &&
                    !StringUtil.isEmpty(mSmscode) &&
                    UserHelperUtil.verifyPwd(UserResetPwdActivity.this,s_passwordmd5)) {
                // Reuses doRegister with 2 as its last argument, where the register page passes 3.
                mUserLogingRegisterManager.doRegister(mMobile, s_passwordmd5, mSmscode, 2);
            }
        }else if (id == R.id.igb_pwd) {
            isPwdVisible = !isPwdVisible;
            if(isPwdVisible){
                // The visible branch sets the transformation before the input type. The hidden
                // branch sets the password input type before the mask.
                mPwdEdt.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                mPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT); // 文本格式
                mPwdIgb.setImageResource(R.drawable.eye_visable);
            }else{
                mPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 文本格式 and 不可见密码
                mPwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPwdIgb.setImageResource(R.drawable.eye_invisable);
            }
        }
    }
}
