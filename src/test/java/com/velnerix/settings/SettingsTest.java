/*
 * Walks the settings screen reached from home's Mine tab: preference switches, clearing the cache,
 * the about and contact screens, the in-app web page and the update check. openSettings logs in
 * and visits Mine once per test, kept through the home field, then each call taps the settings
 * icon for a new SettingAty and returns its MoreFragment. cell, value and title read views from a
 * screen, and fetch reads a URL's bytes for comparison. JUnit makes a new instance for each test,
 * so home starts null in every test.
 */
package com.velnerix.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velnerix.AppHarness;
import com.velnerix.base.UserCenter;
import com.velnerix.browse.BrowseTest;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.AboutUsAty;
import com.velnerix.ui.ContactUsAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.SettingAty;
import com.velnerix.ui.WebBrowserAty;
import com.velnerix.ui.fragment.MoreFragment;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;
import com.velnerix.util.CommandUtils;
import com.velnerix.util.PrefrenceUtil;
import com.velnerix.widget.NavigationBar;
import com.velnerix.widget.TableCell;
import com.velnerix.widget.dialog.BaseCommonDialogFragment;
import com.velnerix.widget.dialog.UpdateConfirmDialog;
import com.velnerix.widget.dialog.UpdateDownloadDialog;
import com.velnerix.widget.webview.UtilsJSInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    /**
     * Taken when the test instance is built and shared by every helper and test in that instance.
     */
    private final Application app = AppHarness.app();
    private HomeAty home;

    /** Home, logged in, Mine tab, its settings icon: the settings screen with MoreFragment. */
    private MoreFragment openSettings() {
        // Only the first call in a test launches home and logs in; a second call reuses that home
        // and opens a new settings screen.
        if (home == null) {
            home = AppHarness.launchHome();
            AppHarness.loginAs("13800000001");
            home.findViewById(R.id.tv_tab_mine).performClick();
            AppHarness.idle();
        }
        BrowseTest.page(home, PersonalSelfInfoFragment.class).getNavigationBar().getRightView().performClick();
        SettingAty settings = AppHarness.follow();
        // MoreFragment is the fragment in fl_fragment of the settings screen just opened.
        return (MoreFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    private static TableCell cell(MoreFragment more, int id) {
        // Looks in the fragment's view, so the fragment's view must already be created.
        return (TableCell) more.getView().findViewById(id);
    }

    private static String value(MoreFragment more, int id) {
        // The value text sits in the cell's tv_value child.
        return ((TextView) cell(more, id).findViewById(R.id.tv_value)).getText().toString();
    }

    private static String title(android.app.Activity aty) {
        // The screen title is the navigation bar's middle view.
        return ((TextView) ((NavigationBar) aty.findViewById(R.id.navigation_bar)).getMiddleView()).getText().toString();
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response into memory.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void settingsChangeAndKeepTheirPreferences() {
        MoreFragment more = openSettings();
        ImageButton push = cell(more, R.id.tc_push).getIbAccessory();
        // Push starts on, so one click turns it off.
        assertTrue(push.isSelected());
        push.performClick();
        cell(more, R.id.tc_switch_autoplay).getIbAccessory().performClick();
        cell(more, R.id.tc_quality).performClick();
        // Item 1 of the quality list is saved as 1 and shown again below as the middle quality.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(PrefrenceUtil.getPushable(app));
        assertFalse(PrefrenceUtil.getAutoPlayInWifi(app));
        assertEquals(1, PrefrenceUtil.get__Setting_Quality(app));

        // A new settings screen reads the saved preferences, so the switches and quality must come
        // back as they were set.
        MoreFragment again = openSettings();
        assertFalse(cell(again, R.id.tc_push).getIbAccessory().isSelected());
        assertFalse(cell(again, R.id.tc_switch_autoplay).getIbAccessory().isSelected());
        assertEquals(app.getString(R.string._text_quality_mid), value(again, R.id.tc_quality));
    }

    @Test
    public void clearCacheEmptiesTheCacheAfterConfirming() throws Exception {
        MoreFragment more = openSettings();
        File cached = new File(app.getCacheDir(), "page.tmp");
        // A 1024-byte file is put in the cache directory so clearing has something to remove.
        Files.write(cached.toPath(), new byte[1024]);
        cell(more, R.id.tc_clear_cache).performClick();
        AppHarness.idle();
        // The clear cell opens a confirm dialog tagged "confirm", looked up after idle has
        // committed it.
        BaseCommonDialogFragment confirm = (BaseCommonDialogFragment) more.getFragmentManager().findFragmentByTag("confirm");
        confirm.getView().findViewById(R.id.tv_positive).performClick();
        // Cleared means the file is gone and the cell's size value is empty.
        assertTrue(AppHarness.waitFor(() -> !cached.exists() && value(more, R.id.tc_clear_cache).isEmpty()));
        assertEquals(app.getString(R.string._more_clear_cache_successed), AppHarness.toastText());
    }

    @Test
    public void aboutAndContactOpen() {
        MoreFragment more = openSettings();
        cell(more, R.id.tc_about_us).performClick();
        AboutUsAty about = AppHarness.follow();
        assertEquals(app.getString(R.string._about_version_name, "1.0"),
                ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
        // The earlier settings fragment is still usable after the about screen opens, so contact
        // is opened from it.
        cell(more, R.id.tc_contact_up).performClick();
        ContactUsAty contact = AppHarness.follow();
        assertEquals(app.getString(R.string._more_contact_us), title(contact));
    }

    @Test
    public void webPageOpensWithItsTitleAndTheUserCookie() {
        home = AppHarness.launchHome();
        AppHarness.loginAs("13800000002");
        String url = AppHarness.server().baseUrl() + "share/page/v1";
        // The URL goes through parseCommand and startPluginActivity, which opens WebBrowserAty.
        home.startPluginActivity(CommandUtils.parseCommand(url));
        WebBrowserAty web = AppHarness.follow();
        WebView view = AppHarness.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // Until the page reports a title, the bar shows the app name.
        assertEquals(app.getString(R.string.app_name), title(web));
        // The logged-in user's ut value is set as a cookie for the page's URL.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("ut=" + UserCenter.user().ut));
        // A title from the page's chrome client replaces the bar title.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "Video v1");
        assertEquals("Video v1", title(web));

        // The page's JavaScript bridge is registered under INTERFACE_NAME.
        UtilsJSInterface js = (UtilsJSInterface) shadowOf(view).getJavascriptInterface(UtilsJSInterface.INTERFACE_NAME);
        // showToast takes JSON and shows its msg field; idle lets the toast appear.
        js.showToast("{\"msg\":\"Hello from the page\"}");
        AppHarness.idle();
        assertEquals("Hello from the page", AppHarness.toastText());
        // command returns true for this URL and starts a browser screen with it as EXTRA_URL.
        assertTrue(js.command(url + "?from=page"));
        assertEquals(url + "?from=page", AppHarness.nextStarted().getStringExtra(WebBrowserAty.EXTRA_URL));
    }

    @Test
    public void newerVersionIsOfferedDownloadedInTheBackgroundAndInstalled() throws Exception {
        MoreFragment more = openSettings();
        // The update check is pointed at the server object's update URL.
        PrefrenceUtil.putUpdateVersionUrl(app, AppHarness.server().updateUrl());
        cell(more, R.id.tc_check_new_version).performClick();
        FragmentManager fm = more.getFragmentManager();
        assertTrue(AppHarness.waitFor(() -> fm.findFragmentByTag("dialog") instanceof UpdateConfirmDialog));
        // The confirm dialog's positive button starts the download and replaces it with the
        // download dialog under the same "dialog" tag.
        fm.findFragmentByTag("dialog").getView().findViewById(R.id.tv_positive).performClick();
        for (int i = 0; i < 20 && !(fm.findFragmentByTag("dialog") instanceof UpdateDownloadDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the dialog's show, not on to the end of the download
        }
        UpdateDownloadDialog download = (UpdateDownloadDialog) fm.findFragmentByTag("dialog");
        // The download dialog's positive button sends the download to the background.
        download.getView().findViewById(R.id.tv_positive).performClick();

        // A one-slot array lets the lambda keep the intent it found; any other started activity is
        // taken and skipped until an ACTION_VIEW one appears.
        final Intent[] install = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction())));
        // The apk MIME type lets the system hand the file to the installer.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        byte[] apk = fetch(AppHarness.server().baseUrl() + "client/app.apk");
        try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) { // as the installer reads it
            assertArrayEquals(apk, in.readAllBytes());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is left posted after the download.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void sameVersionOffersNoUpdate() {
        MoreFragment more = openSettings();
        // The installed versionCode is set to 2 before the check, so no newer version is offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        PrefrenceUtil.putUpdateVersionUrl(app, AppHarness.server().updateUrl());
        cell(more, R.id.tc_check_new_version).performClick();
        // With nothing newer, only the newest-version toast appears and no dialog tagged "dialog"
        // is added.
        assertTrue(AppHarness.waitFor(() -> app.getString(R.string._more_newest).equals(AppHarness.toastText())));
        assertNull(more.getFragmentManager().findFragmentByTag("dialog"));
    }
}
