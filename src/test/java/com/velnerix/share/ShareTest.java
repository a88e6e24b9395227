/*
 * Drives sharing end to end under Robolectric: a share button opens a dialog fragment tagged
 * "dialog", a tapped cell hands a forecast or live link to one platform SDK, and the app then
 * reports the share to the server as a /users/share entry. Each test reads server.shares().size()
 * before acting and waits for the entry at that index, so reports from earlier steps never count.
 * setUp resets the default EventBus and the SDKs' cancelNext flags before each test, and
 * closeScreens calls AppHarness.closeAll after it. The go-live tests log in as HOST and grant
 * audio, camera and screen capture first.
 */
package com.velnerix.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.velnerix.AppHarness;
import com.velnerix.adapter.holder.ForecastBigItem;
import com.velnerix.huangfeng.R;
import com.velnerix.huangfeng.wbapi.WeiboShareAty;
import com.velnerix.service.LiveStudioService;
import com.velnerix.ui.CommonShareAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.widget.circularfloatingactionmenu.FloatingActionButton;
import com.velnerix.widget.live.LiveStudioLayout_Guide;
import com.velnerix.widget.live.LiveStudioLayout_Share;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }
    /**
     * HOST is the login used by goLive, and the key under which the overlay test reads the live id
     * from server.user.
     */
    private static final String HOST = "13800000001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh app process has no subscribers: screens of earlier tests would report shares too.
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        server = AppHarness.server();
        // Some tests arm a cancellation on a platform, so these flags are cleared to keep that
        // from carrying into the next test.
        Tencent.cancelNext = WXAPIFactory.cancelNext = WeiboShareSDK.cancelNext = false;
        // QQ is installed on this device; the WeChat and Weibo stand-ins count as installed.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(AppHarness.app().getPackageManager()).installPackage(qq);
    }

    /** The share button of the first card in the home page's forecast tab. */
    private static View forecastShare(HomeAty home) {
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The waitFor result is ignored; on a timeout the next line returns null and the caller
        // fails on it.
        AppHarness.waitFor(() -> home.findViewById(R.id.tv_share) != null);
        return home.findViewById(R.id.tv_share);
    }

    /** Opens the share dialog from the button and taps a target (the dialog's cell ids). */
    private static void shareTo(FragmentActivity aty, View button, int target) {
        button.performClick();
        // Idling after the click lets the dialog fragment be committed before it is looked up by
        // tag; the second idle lets the tapped cell's work run before the caller checks results.
        AppHarness.idle();
        DialogFragment dialog = (DialogFragment) aty.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(target).performClick();
        AppHarness.idle();
    }

    /** Waits for the /users/share report that follows the first `before` ones and returns it. */
    private Map<String, String> reported(int before) {
        // get(before) is the first report after the caller's count: with 4 earlier reports, before
        // is 4 and the fifth entry is returned.
        assertTrue("no /users/share", AppHarness.waitFor(() -> server.shares().size() > before));
        return server.shares().get(before);
    }

    private static String cardTitle(View share) {
        // Climbs the parents until reaching the view tagged with a ForecastBigItem, the card's
        // root, and reads that card's title; the loop relies on the button sitting inside such a
        // card.
        View card = share;
        while (!(card.getTag() instanceof ForecastBigItem)) card = (View) card.getParent();
        return ((TextView) card.findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void aVideoIsSharedToEachPlatformAndEachShareIsReported() {
        HomeAty home = AppHarness.launchHome();
        View share = forecastShare(home);
        String title = cardTitle(share);

        // Taking the count just before each share makes reported(n) wait for exactly the report
        // that this share causes.
        int n = server.shares().size();
        shareTo(home, share, 1);
        AppHarness.follow(); // WeiboShareAty sends the request and gets Weibo's answer
        Map<String, String> r = reported(n);
        assertEquals("forecast", r.get("target_type"));
        // The link is read from the server's record of the reported video, so the test checks that
        // the app shares the server's mobile URL.
        String url = server.video(r.get("target_value")).getAsJsonObject("share").get("mobile").getAsString();
        assertTrue(url.startsWith(server.baseUrl() + "share/page/"));
        com.sina.weibo.sdk.api.BaseMediaObject page = WeiboShareSDK.lastShared.multiMessage.mediaObject;
        // Each platform gets the same URL with its own shareTo value, here url + "?shareTo=weibo".
        assertEquals(url + "?shareTo=weibo", page.actionUrl);
        assertTrue(page.description.contains(title));

        String[] wx = {"wechat", "wechatGroup"};
        // Cells 3 and 4 are tapped for scene 0 and 1; req.scene must equal the loop index and
        // wx[scene] gives the expected shareTo value.
        for (int scene = 0; scene < 2; scene++) {
            n = server.shares().size();
            shareTo(home, share, 3 + scene);
            AppHarness.follow(); // WeChat answers through WXEntryActivity
            assertEquals(r.get("target_value"), reported(n).get("target_value"));
            SendMessageToWX.Req req = WXAPIFactory.lastShared;
            assertEquals(scene, req.scene);
            assertEquals(url + "?shareTo=" + wx[scene], ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertTrue(req.message.description.contains(title));
        }

        String[] qq = {"qq", "qzone"};
        // ids pair with qq by index: cell 8 must reach "qq" and cell 6 "qzone"; unlike the Weibo
        // and WeChat steps, no follow() precedes reported().
        int[] ids = {8, 6};
        for (int i = 0; i < 2; i++) {
            n = server.shares().size();
            shareTo(home, share, ids[i]);
            assertEquals(r.get("target_value"), reported(n).get("target_value"));
            assertEquals(qq[i], Tencent.lastSharedTo);
            assertEquals(url + "?shareTo=" + qq[i], Tencent.lastShared.getString("targetUrl"));
            assertTrue(Tencent.lastShared.getString("summary").contains(title));
        }

        n = server.shares().size();
        // Cell 12 must put the share title and the link, joined by a newline, on the clipboard,
        // show the copy toast, and send no report.
        shareTo(home, share, 12);
        ClipboardManager cm = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(home.getString(R.string._share_title) + "\n" + url, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(home.getString(R.string._share_copy_success), AppHarness.toastText());
        assertEquals(n, server.shares().size());
    }

    @Test
    public void weibosAnswerReachesTheShareScreenRecreatedAfterTheAppWasGone() {
        HomeAty home = AppHarness.launchHome();
        View share = forecastShare(home);
        int n = server.shares().size();
        shareTo(home, share, 1);
        // nextStarted returns the intent the app launched for Weibo; building a new WeiboShareAty
        // from it with a saved-state Bundle makes the screen handle the answer as a recreated
        // activity.
        Intent answered = AppHarness.nextStarted().putExtra("_weibo_resp_errcode", 0); // Weibo's OK, as its stand-in carries it
        // Clearing lastShared lets the last assertion tell whether the recreated screen sent the
        // share again.
        WeiboShareSDK.lastShared = null;
        Robolectric.buildActivity(WeiboShareAty.class, answered).setup(new Bundle());
        assertEquals("forecast", reported(n).get("target_type"));
        // This waitFor must run its full 3000 ms without seeing a new share for the test to pass.
        assertFalse("the answered share went to Weibo again", AppHarness.waitFor(() -> WeiboShareSDK.lastShared != null, 3000));
    }

    /** Logs in, opens go-live from home, grants the screen capture, checks these platforms and starts. */
    private static NewLiveAty goLive(int... platforms) throws Exception {
        HomeAty home = AppHarness.launchHome();
        AppHarness.loginAs(HOST);
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        NewLiveAty live = AppHarness.goLive(home, 0);
        // The screen-capture request arrives as a started activity; feeding RESULT_OK with the
        // harness grant back to live answers it.
        Intent consent = AppHarness.nextStarted();
        shadowOf(live).receiveResult(consent, Activity.RESULT_OK, AppHarness.screenCaptureGrant());
        ((EditText) live.findViewById(R.id.et_live_name)).setText("Share walk");
        // platforms are checkbox ids; with none passed, as in the overlay test, no platform is
        // checked.
        for (int id : platforms) {
            ((CheckBox) live.findViewById(id)).setChecked(true);
        }
        // Returns right after the click; callers wait on isFinishing to know the share walk has
        // ended.
        live.findViewById(R.id.tv_start_live).performClick();
        return live;
    }

    @Test
    public void goingLiveSharesToTheCheckedPlatformsInTurn() throws Exception {
        int n = server.shares().size();
        WeiboShareSDK.cancelNext = true; // the user backs out of Weibo: the walk goes on
        NewLiveAty live = goLive(R.id.cb_weibo, R.id.cb_wechat, R.id.cb_qq);
        AppHarness.follow(); // WeiboShareAty
        AppHarness.follow(); // then WeChat, answering through WXEntryActivity
        // With Weibo cancelled, the report at index n is WeChat's and n + 1 is QQ's; the live id
        // taken from it must appear in each platform's link.
        String id = reported(n).get("target_value");
        assertEquals("live", server.shares().get(n).get("target_type"));
        assertTrue(((WXWebpageObject) WXAPIFactory.lastShared.message.mediaObject).webpageUrl.contains(id + "?shareTo=wechat"));
        reported(n + 1); // then QQ
        assertTrue(Tencent.lastShared.getString("targetUrl").contains(id + "?shareTo=qq"));
        assertTrue(AppHarness.waitFor(live::isFinishing)); // the walk is over: the live starts
        // Exactly two new reports: the cancelled Weibo share added none.
        assertEquals(n + 2, server.shares().size());
    }

    @Test
    public void theHostSharesTheLiveFromTheOverlay() throws Exception {
        assertTrue(AppHarness.waitFor(goLive()::isFinishing));
        AppHarness.startService(LiveStudioService.class);
        LiveStudioLayout_Guide guide = AppHarness.overlay(LiveStudioLayout_Guide.class, false);
        if (guide != null) { // shown on the first live only
            guide.findViewById(R.id.v_action).performClick();
        }
        // Each menu tap is followed by a second of idle time before the next overlay item is
        // looked up.
        AppHarness.overlay(FloatingActionButton.class).performClick();
        AppHarness.idleFor(1000);
        AppHarness.menuItem(R.drawable.btn_menu_list).performClick();
        AppHarness.idleFor(1000);
        AppHarness.menuItem(R.drawable.btn_liveview_share).performClick();
        AppHarness.idleFor(1000);
        int n = server.shares().size();
        AppHarness.overlay(LiveStudioLayout_Share.class).findViewById(8).performClick(); // QQ
        // follow() returns the CommonShareAty the overlay started; its report must carry the
        // host's live_id and it must be finishing once the share is done.
        CommonShareAty share = AppHarness.follow();
        assertEquals(server.user(HOST).get("live_id").getAsString(), reported(n).get("target_value"));
        assertEquals("qq", Tencent.lastSharedTo);
        assertTrue(share.isFinishing());
    }

    @Test
    public void aCancelledShareIsNotReported() {
        HomeAty home = AppHarness.launchHome();
        View share = forecastShare(home);
        int n = server.shares().size();
        // Both QQ (cell 8) and WeChat (cell 3) are armed to cancel; WeChat answers through a
        // started activity, so follow() runs it, and the extra second gives any late report time
        // to arrive.
        Tencent.cancelNext = true;
        shareTo(home, share, 8);
        WXAPIFactory.cancelNext = true;
        shareTo(home, share, 3);
        AppHarness.follow();
        AppHarness.idleFor(1000);
        assertEquals(n, server.shares().size());
        // assertNotEquals, because a cancel may leave some other toast or none.
        assertNotEquals(home.getString(R.string._share_success), AppHarness.toastText());
    }
}
