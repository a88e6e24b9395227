/*
 * Drives account flows through the real screens with AppHarness, then reads back the harness
 * server's records and UserCenter's login state. Most tests reach the login screen through the
 * Mine tab, type into fields and tap buttons. follow() picks up the activity each tap starts.
 * Codes are never guessed: requestCode waits for the app's "sent" toast and then asks the server
 * which code it issued to that phone. tearDown closes every screen, but UserCenter's login is held
 * statically, so helpers log out first where a test needs a logged-out start.
 */
package com.velnerix.account;

import static com.velnerix.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.event.LoginResultEvent;
import com.velnerix.browse.BrowseTest;
import com.velnerix.ui.SettingAty;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;
import com.velnerix.widget.NavigationBar;
import com.velnerix.widget.dialog.ConfirmDialog;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.BindPhoneAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.RegisterAty;
import com.velnerix.ui.RegisterStep2Aty;
import com.velnerix.ui.UserAgreementAty;
import com.velnerix.ui.base.BaseTitleFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Account jobs from the app's start: register, log out and in, a wrong code, partner login and binding. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void tearDown() {
        closeAll();
    }

    /** From the Mine tab of a logged-out app to the login screen. */
    private static LoginAty openLogin() {
        // A login can carry over from an earlier test in the same JVM. The Mine tab shows its
        // btn_err login entry only when logged out.
        if (UserCenter.isLogin()) {
            UserCenter.logout(app());
        }
        // launchHome opens home, mine switches to the Mine tab, and the shown btn_err is clicked.
        // follow() then returns the activity that click started.
        assertTrue(clickShown(mine(launchHome()).getView(), R.id.btn_err));
        return follow();
    }

    /** Clicks the shown view with this id (the tab pages hold hidden ones too). */
    private static boolean clickShown(View v, int id) {
        // Depth-first search: the view itself wins if it matches and is on screen; otherwise each
        // child is tried in order. The first shown match in layout order gets the click, and false
        // means no shown view had the id.
        if (v.getId() == id && v.isShown()) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickShown(((ViewGroup) v).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the Mine tab of the home screen. */
    private static PersonalSelfInfoFragment mine(HomeAty home) {
        home.findViewById(R.id.tv_tab_mine).performClick();
        // Runs pending main-thread work so the tab switch has happened before BrowseTest.page
        // looks through the fragments.
        idle();
        return BrowseTest.page(home, PersonalSelfInfoFragment.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types the phone, taps "get code" and returns the code the stand-in sent. */
    private static String requestCode(Activity a, String phone) {
        type(a, R.id.edt_tel_no, phone);
        a.findViewById(R.id.btn_send_veri_code).performClick();
        // Waiting on the success toast means the server has already issued a code before
        // lastSmsCode is read for the same phone.
        assertTrue(waitFor(() -> a.getString(R.string._code_send_successfully).equals(toast())));
        return server().lastSmsCode(phone);
    }

    /** The text of the last toast (the app's toasts have their own view). */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null before any toast has been shown, which is why callers write the constant first, as
        // in constant.equals(toast()).
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast)).getText().toString();
    }

    private static void submitCode(Activity a, String code) {
        type(a, R.id.edt_veri_code, code);
        a.findViewById(R.id.btn_submit).performClick();
    }

    private static BaseTitleFragment<?> fragment(FragmentActivity a, String tag) {
        // Returns null when no fragment carries the tag; the cast fails if the tagged fragment is
        // not a BaseTitleFragment.
        return (BaseTitleFragment<?>) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the chosen portrait is decoded into its view
    public void newPhoneRegistersAndLandsLoggedIn() throws Exception {
        LoginAty login = openLogin();
        // The login fragment's navigation bar right view is the way into registration.
        fragment(login, "login").getNavigationBar().getRightView().performClick();
        RegisterAty register = follow();
        register.findViewById(R.id.txt_user_agreement).performClick();
        UserAgreementAty agreement = follow();
        // The agreement screen's title must match its string resource, showing the link opened the
        // right page.
        assertEquals(agreement.getString(R.string._user_agreements_5), ((TextView) ((NavigationBar) agreement.findViewById(R.id.navigation_bar)).getMiddleView()).getText().toString());
        submitCode(register, requestCode(register, "13911110001"));
        RegisterStep2Aty step2 = follow();
        step2.findViewById(R.id.fill_head_portrait).performClick(); // the portrait editor hands back a picture
        // A real PNG file is written because the result below carries only a file Uri that the app
        // must read.
        File png = new File(step2.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the request step2 started for the portrait with RESULT_OK and the file Uri, as
        // the system would deliver it.
        shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        type(step2, R.id.edt_nickname, "New Tester");
        // This choice is what the later check for gender 2 on the server record verifies.
        step2.findViewById(R.id.iv_gender_girl).performClick();
        step2.findViewById(R.id.btn_submit).performClick();
        // Registration completes asynchronously. Once step2 finishes, the user must be logged in,
        // and the register and login screens must have finished too.
        assertTrue(waitFor(step2::isFinishing));
        assertTrue(UserCenter.isLogin());
        assertEquals("13911110001", UserCenter.user().phone);
        assertEquals(2, server().user("13911110001").get("gender").getAsInt());
        // The server record's photo must point under /files/, so the picture reached the server
        // and not just a local path.
        assertTrue(server().user("13911110001").get("photo").getAsString().contains("/files/"));
        assertTrue(register.isFinishing());
        assertTrue(login.isFinishing());
    }

    /** Stands for the screen that asked for the login: counts the results it gets. */
    public static class AskingScreen {
        /**
         * Counts LoginResultEvent deliveries while the instance is registered on the default
         * EventBus.
         */
        int results;

        @Subscribe
        public void onResult(LoginResultEvent e) {
            results++;
        }
    }

    @Test
    public void logsOutFromSettingsAndLogsInAgainWithAFreshCode() {
        HomeAty home = launchHome();
        loginAs("13911110002");
        // The Mine page's right navigation item opens settings; this works only when logged in,
        // hence loginAs above.
        mine(home).getNavigationBar().getRightView().performClick();
        SettingAty settings = follow();
        settings.findViewById(R.id.tc_logout).performClick();
        idle();
        // The logout confirmation is a dialog fragment tagged "logout". Here its negative button
        // is the one that confirms, as the next assertion shows.
        ConfirmDialog confirm = (ConfirmDialog) settings.getSupportFragmentManager().findFragmentByTag("logout");
        confirm.getTv_negative().performClick();
        assertFalse(UserCenter.isLogin());
        // Logging out opens the login screen, which must prefill the last phone.
        LoginAty login = follow();
        AskingScreen asking = new AskingScreen();
        // Registered only after logout, so the count covers the re-login's result alone.
        EventBus.getDefault().register(asking);
        assertEquals("13911110002", ((EditText) login.findViewById(R.id.edt_tel_no)).getText().toString());
        submitCode(login, requestCode(login, "13911110002"));
        boolean finished = waitFor(login::isFinishing);
        // Unregisters before any assertion, so a failure cannot leave the subscriber on the shared
        // default bus for later tests.
        EventBus.getDefault().unregister(asking);
        assertTrue(finished);
        assertEquals(1, asking.results); // one result, or the asking screen resumes its action twice
        assertTrue(UserCenter.isLogin());
        assertEquals("13911110002", UserCenter.user().phone);
    }

    @Test
    public void wrongCodeIsRefusedWithTheServersMessage() {
        LoginAty login = openLogin();
        String code = requestCode(login, "13911110003");
        ((EditText) login.findViewById(R.id.edt_tel_no)).onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send during the countdown
        // Lets any request the send action might start finish before the issued code is compared.
        settle();
        assertEquals(code, server().lastSmsCode("13911110003")); // asks for no second code
        // Appending a digit gives a code that cannot equal the issued one.
        submitCode(login, code + "9");
        // The expected text is the server's message, not an app string resource.
        assertTrue(waitFor(() -> "Wrong verification code".equals(toast())));
        assertFalse(UserCenter.isLogin());
        // The login screen stays open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void weChatLoginWithoutPhoneBindsOne() {
        LoginAty login = openLogin();
        // The first follow() takes the entry activity the partner login answers through. The
        // second reaches the bind screen, because this partner account has no phone.
        login.findViewById(R.id.btn_weixin).performClick();
        follow(); // WeChat answers through WXEntryActivity
        BindPhoneAty bind = follow();
        // Not bound yet while the bind screen waits for a phone.
        assertFalse(UserCenter.isBinding());
        submitCode(bind, requestCode(bind, "13911110004"));
        assertTrue(waitFor(bind::isFinishing));
        assertEquals("13911110004", UserCenter.user().phone);
        assertTrue(login.isFinishing());
        // The server's user for the new phone must record the partner binding.
        assertTrue(server().user("13911110004").getAsJsonObject("binding").get("weixin").getAsBoolean());
    }

    @Test
    public void staysLoggedInAcrossARestart() throws Exception {
        launchHome();
        loginAs("13911110005");
        // The stored copy can lag the login, so it is polled until it holds this phone.
        assertTrue(waitFor(() -> UserCenter.getUserInfoFromSD() != null && "13911110005".equals(UserCenter.getUserInfoFromSD().phone)));
        try (Stream<Path> shared = Files.walk(app().getExternalFilesDir(null).toPath())) { // other apps could read or replace it there
            // Files.walk over the app's external files dir must find no file named userinfo.
            assertTrue(shared.noneMatch(f -> f.endsWith("userinfo")));
        }
        Field user = UserCenter.class.getDeclaredField("user"); // a new process starts without it
        user.setAccessible(true);
        // Only the static field is cleared; the stored copy stays, so the next launch has to
        // restore the login from it.
        user.set(null, null);
        launchHome();
        assertTrue(waitFor(UserCenter::isLogin));
        assertEquals("13911110005", UserCenter.user().phone);
    }

    @Test
    public void registeringAKnownPhoneOffersToLogIn() {
        LoginAty login = openLogin();
        fragment(login, "login").getNavigationBar().getRightView().performClick();
        RegisterAty register = follow();
        type(register, R.id.edt_tel_no, "13800000001");
        // A phone the server already knows gets no code; a confirm dialog tagged "dialog" appears
        // instead.
        register.findViewById(R.id.btn_send_veri_code).performClick();
        assertTrue(waitFor(() -> register.getSupportFragmentManager().findFragmentByTag("dialog") != null));
        ((ConfirmDialog) register.getSupportFragmentManager().findFragmentByTag("dialog")).getTv_positive().performClick();
        assertTrue(register.isFinishing());
        assertEquals("13800000001", ((EditText) follow().findViewById(R.id.edt_tel_no)).getText().toString());
    }

    @Test
    public void cancelledWeChatLoginStaysOnTheLoginScreen() {
        LoginAty login = openLogin();
        // The test relies on WXAPIFactory.cancelNext making the next partner login answer as
        // cancelled.
        WXAPIFactory.cancelNext = true;
        login.findViewById(R.id.btn_weixin).performClick();
        follow();
        idle();
        assertFalse(UserCenter.isLogin());
        assertFalse(login.isFinishing());
        // After the cancel, no further screen such as the bind screen may have been started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
