/*
 * Drives the app against a stub book service, which AppTestSupport installs before each test,
 * going through the screens as a user would. The tests cover device registration and token reuse
 * across a restart, phone registration, logout, password reset by SMS code, login errors, and
 * feedback sent from the reader's menu. The server records each request, so tests can count
 * requests or read the SMS codes it issued. After each test the readers are left and a new process
 * is simulated, so saved login state carries over only where a test restarts on purpose.
 */
package com.torsaza.framework.os.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.ui.main.Reader;
import com.torsaza.framework.os.android.ui.main.config.StorageService;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The account jobs against the replacement book service, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The stub service of the current test, replaced in start.
     */
    private StubServer server;

    @Before
    public void start() {
        server = AppTestSupport.install();
    }

    @After
    public void end() {
        Reader.leaveAll();
        AppTestSupport.newProcess();
    }

    /**
     * Counts requests recorded with exactly this path, so only login calls are counted.
     */
    private int logins() {
        return Collections.frequency(server.requests(), "api/system/ login");
    }

    @Test
    public void freshStartRegistersTheDeviceAndARestartLogsInWithTheSavedToken() {
        // Taken before launching, so the assertions compare against a baseline rather than zero.
        int before = logins();
        Activity home = AppTestSupport.launch().get();
        // Opening the user tab waits for the app to log in, which on a fresh start is the device's
        // first login.
        AppSteps.tab(home, R.id.toolbar_item3);
        assertEquals(before + 1, logins());
        assertTrue(ApplicationInfo.nbsApi.isDeviceLogin());
        // The token stored on the device must be the same one the API object uses.
        String saved = StorageService.instance().loadNBSLoginInfo().token;
        assertEquals(ApplicationInfo.nbsApi.getToken(), saved);
        // the user centre page is asked for with the user's token
        assertNotNull(AppSteps.page(home, "/store/user/index?tk=" + saved + "&"));

        // restart ends the process and relaunches, so only stored state carries over.
        home = AppSteps.restart().get();
        AppSteps.tab(home, R.id.toolbar_item3);
        // The restart adds exactly one more login call.
        assertEquals(before + 2, logins());
        // a new registration would have been given a new token
        assertEquals(saved, ApplicationInfo.nbsApi.getToken());
    }

    @Test
    public void registerByPhoneLogOutResetThePasswordBySmsAndLogInWithIt() {
        String phone = "13812345678";
        Activity home = AppTestSupport.launch().get();
        Activity login = AppSteps.loginScreen(home);
        AppSteps.click(login.getWindow().getDecorView(), "手机注册");
        Activity register = AppTestSupport.startedBy(login);
        ((EditText) register.findViewById(R.id.edt_name)).setText(phone);
        ((EditText) register.findViewById(R.id.edt_pwd)).setText("abc123");
        // The SMS code reaches the stub server from a request thread, so the test waits for it
        // before typing it.
        AppSteps.click(register.getWindow().getDecorView(), "获取验证码");
        AppSteps.await(() -> server.lastSmsCode(phone) != null);
        ((EditText) register.findViewById(R.id.edt_sms)).setText(server.lastSmsCode(phone));
        register.findViewById(R.id.btn_register).performClick();
        // The register screen finishing marks a completed registration.
        AppSteps.await(() -> register.isFinishing());
        assertTrue(ApplicationInfo.nbsApi.isAccountLogin());
        assertEquals(phone, ApplicationInfo.nbsApi.getUserName());

        // The login screen is opened again from the user tab, now with the account logged in.
        login = AppSteps.loginScreen(home);
        AppSteps.click(login.getWindow().getDecorView(), "退出登录");
        // Logging out falls back to a device login, which completes asynchronously.
        AppSteps.await(() -> ApplicationInfo.nbsApi.isDeviceLogin());
        assertTrue(ApplicationInfo.nbsApi.isDeviceLogin());
        // forgot the password: the code sent to the phone sets a new one
        AppSteps.views(login.getWindow().getDecorView(), EditText.class).get(0).setText(phone);
        AppSteps.click(login.getWindow().getDecorView(), "忘记密码");
        // Waits until the latest dialog shows the code-sent message; that dialog is the one asking
        // for the code.
        AppSteps.await(() -> AppSteps.find(AppSteps.dialog().getWindow().getDecorView(), "验证码已发送") != null);
        AlertDialog ask = (AlertDialog) AppSteps.dialog();
        AppSteps.views(ask.getWindow().getDecorView(), EditText.class).get(0).setText(server.lastSmsCode(phone));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the code check time to start the reset screen.
        AppTestSupport.settle(300);
        Activity reset = AppTestSupport.startedBy(login);
        ((EditText) reset.findViewById(R.id.edt_pwd)).setText("xyz789");
        reset.findViewById(R.id.btn_reset).performClick();
        AppSteps.await(() -> reset.isFinishing());
        // logIn waits for the next toast, which is the one checked below.
        AppSteps.logIn(login, phone, "xyz789");
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, StorageService.instance().loadNBSLoginInfo().userName);
        // the login brings the user's profile, which is stored
        NBSUserInfo profile = new NBSUserInfo();
        // The profile is looked up by name, so only name is set.
        profile.name = phone;
        // The profile arrives after the login answer, so the test waits until it is stored.
        AppSteps.await(() -> StorageService.instance().loadUserProfile(profile));
        assertTrue(StorageService.instance().loadUserProfile(profile));
    }

    @Test
    public void accountErrors() {
        // An account the stub knows, so only the password is wrong.
        server.addAccount("reader02", "abc123");
        Activity home = AppTestSupport.launch().get();
        Activity login = AppSteps.loginScreen(home);
        // a wrong password: the service's message is shown
        AppSteps.logIn(login, "reader02", "wrong1");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ApplicationInfo.nbsApi.isAccountLogin());
        // no phone number: refused before any request
        AppSteps.click(login.getWindow().getDecorView(), "手机注册");
        Activity register = AppTestSupport.startedBy(login);
        // The request count taken before the tap shows, by staying unchanged, that the check
        // happened on the device.
        int requests = server.requests().size();
        register.findViewById(R.id.btn_sms).performClick();
        // A second of settling gives any request time to be sent.
        AppTestSupport.settle(1000);
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void feedbackFromTheReadersMenuIsSentAndListed() {
        Reader r = Reader.start();
        // The user tab is opened first so the app is logged in before feedback is sent.
        AppSteps.tab(r.home, R.id.toolbar_item3);
        r.open(AppTestSupport.writeBook("feedback.txt", "第一段文字。\n", "GBK").getPath()).menu();
        AppSteps.click(r.app.getWindow().getDecorView(), "更多");
        // The 意见反馈 item is in the popup window that 更多 opened, the latest popup Robolectric
        // recorded.
        AppSteps.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "意见反馈");
        Activity feedback = AppTestSupport.startedBy(r.app);
        ((EditText) feedback.findViewById(R.id.edt_feeback)).setText("翻页时偶尔卡顿");
        ((EditText) feedback.findViewById(R.id.edt_mobile)).setText("13812345678");
        AppSteps.click(feedback.getWindow().getDecorView(), "提交");
        AppSteps.await(() -> "反馈提交成功，感谢您的支持".equals(ShadowToast.getTextOfLatestToast()));
        // This link opens the list of sent feedback, which loads from the service; hence the wait
        // below.
        feedback.findViewById(R.id.tv_fb_page).performClick();
        Activity details = AppTestSupport.startedBy(feedback);
        assertNotNull(details);
        AppSteps.await(() -> AppSteps.shows(details, "翻页时偶尔卡顿"));
        assertTrue(AppSteps.shows(details, "翻页时偶尔卡顿"));
    }
}
