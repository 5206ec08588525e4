/*
 * Registers a new account from a phone number, a password and an SMS code. The SMS button
 * validates the phone and password, asks UserLogingRegisterManager to send a code, and starts a
 * 60-second SmsCountManager countdown. The countdown's callbacks (onSmsStart, onSmsCount,
 * onSmsFinish) relabel the button and keep it disabled until the count ends. The register button
 * validates all three inputs and calls doRegister with 3. The activity registers with the default
 * EventBus in initContentView and unregisters in onDestroy, where it also releases the shared
 * countdown handler.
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
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.page.userpage.SmsCountManager;
import com.torsaza.framework.os.android.ui.page.userpage.UserHelperUtil;
import com.torsaza.framework.os.android.ui.page.userpage.UserLogingRegisterManager;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import org.simple.eventbus.EventBus;

/**
 * 用户注册页
 */
public class UserRegisterActivity extends BaseActivity implements View.OnClickListener, SmsCountManager.onCountChangedListener {
    private EditText edt_name, edt_pwd, edt_sms;
    private Button btn_sms, btn_register;
    private ImageButton igb_eye;
    /**
     * Countdown length in seconds; onSmsCount subtracts the elapsed count from it to build the
     * label.
     */
    private static final int SMS_GET_TIME = 60;//60秒重新获取验证码
    private boolean isPwdVisible = false;//是否可见     默认不可见
    private UserLogingRegisterManager mUserLogingRegisterManager;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle(R.string.register_page_title_new);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View page = inflater.inflate(R.layout.activity_register_new, null);
        setContentView(page);
        initView();
        //注册eventbus
        EventBus.getDefault().register(this);
        mUserLogingRegisterManager = new UserLogingRegisterManager(this);
    }

    /**
     * 初始化视图
     */
    private void initView() {
        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        edt_sms = (EditText) findViewById(R.id.edt_sms);
        btn_sms = (Button) findViewById(R.id.btn_sms);
        btn_register = (Button) findViewById(R.id.btn_register);
        igb_eye = (ImageButton) findViewById(R.id.igb_eye);
        igb_eye.setOnClickListener(this);
        btn_sms.setOnClickListener(this);
        btn_register.setOnClickListener(this);
    }

    /**
     * 事件监听
     */
    @Override
    public void onClick(View v) {
        // Both fields are read on every click, including eye clicks that do not use them.
        String registerName = edt_name.getText().toString();
        String registerPwd = edt_pwd.getText().toString();
        int id = v.getId();
        if (id == R.id.btn_sms) {
            if(UserHelperUtil.verifyPhone(UserRegisterActivity.this,registerName)
                    && UserHelperUtil.verifyPwd(UserRegisterActivity.this,registerPwd)){
                String spUserId = registerName;
                // The phone number with a fixed suffix appended is passed as the third argument of
                // doGetSmsCode, after "1" and the number itself.
                String passwordmd5 = spUserId + "YOUR_SMS_SECRET_SUFFIX";
                mUserLogingRegisterManager.doGetSmsCode("1", spUserId, passwordmd5, new NBSApiCallback(){
                    @Override
                    public void onFinished(Object result) {
                        super.onFinished(result);
                        // The result is cast to Integer. 0 means the code was sent and shows a
                        // toast; other values show nothing here.
                        int rst = (Integer) result;
                        if (rst == 0) {
                            ToastHelper.show(UserRegisterActivity.this,R.string.register_page_toast_smscode_sent);
                        }
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // Failures go only to the base callback; this class shows no message for
                        // them.
                        super.onFailed(err);
                    }
                });
                //倒计时，防止用户连续获取
                SmsCountManager countManager = SmsCountManager.getInstance(UserRegisterActivity.this);
                // The countdown starts as soon as the request is issued, whatever its outcome, and
                // this activity receives its callbacks.
                countManager.startSmsCount(this, SMS_GET_TIME);
            }
        } else if (id == R.id.btn_register) {
            String smsCode = edt_sms.getText().toString();
            if(UserHelperUtil.verifyPhone(UserRegisterActivity.this,registerName)
                    && UserHelperUtil.verifyPwd(UserRegisterActivity.this,registerPwd)
                    && UserHelperUtil.verifySMS(UserRegisterActivity.this,smsCode)){
                // Passes 3 as the last argument; the reset page calls the same method with 2.
                mUserLogingRegisterManager.doRegister(registerName, registerPwd, smsCode,  3);
            }

        } else if (id == R.id.igb_eye) {
            // Same toggle as the other user pages. Visible uses single-line text; hidden sets the
            // password input type and then the password mask.
            isPwdVisible = !isPwdVisible;
            if(isPwdVisible){
                edt_pwd.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                igb_eye.setImageResource(R.drawable.eye_visable);
                edt_pwd.setInputType(InputType.TYPE_CLASS_TEXT); // 文本格式
            }else{
                edt_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // 文本格式 and 不可见密码
                edt_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                igb_eye.setImageResource(R.drawable.eye_invisable);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmsCountManager countManager = SmsCountManager.getInstance(UserRegisterActivity.this);
        // Releases the handler of the shared SmsCountManager when the page is destroyed.
        countManager.releaseHandler();

        //关闭eventbus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSmsStart() {
        // Shown when the count starts; the button stays disabled until onSmsFinish enables it
        // again.
        btn_sms.setText("还剩59s");
        btn_sms.setEnabled(false);
    }

    @Override
    public void onSmsCount(int count) {
        // For example, count 15 gives 60 - 15 = 45, shown as 还剩(45)s.
        String content = "还剩(" + (SMS_GET_TIME - count) + ")s";
        btn_sms.setText(content);
    }

    @Override
    public void onSmsFinish() {
        // Restores the original label from resources and lets the user request a new code.
        btn_sms.setText(getResources().getString(R.string.register_page_sms));
        btn_sms.setEnabled(true);
    }
}
