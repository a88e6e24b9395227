/*
 * Covers going live from home: setting up a forecast with topic, cover and time, starting a live
 * stream, the overlay showing viewers and comments, and ending the live. Helpers play the system's
 * part. returnResult carries a finished screen's result back. startLive grants camera and audio,
 * answers the screen-capture consent and starts LiveStudioService. The live layouts are reached
 * through AppHarness.overlay. Other viewers are simulated with a raw websocket and HTTP posts
 * straight to the harness server, so the overlay must react to clients other than the app.
 */
package com.velnerix.live;

import static com.velnerix.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerix.base.UserCenter;
import com.velnerix.browse.BrowseTest;
import com.velnerix.bean.MediaBean;
import com.velnerix.huangfeng.R;
import com.velnerix.service.LiveStudioService;
import com.velnerix.ui.EndLiveAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.ui.PortraitEditAty;
import com.velnerix.ui.fragment.ForecastListFragment;
import com.velnerix.ui.fragment.UserSelfForecastFragment;
import com.velnerix.widget.circularfloatingactionmenu.FloatingActionButton;
import com.velnerix.widget.live.LiveStudioLayout_Confirmfinish;
import com.velnerix.widget.live.LiveStudioLayout_Danmu;
import com.velnerix.widget.live.LiveStudioLayout_Guide;
import com.velnerix.widget.live.LiveStudioLayout_WriteDanmu;

import kankan.wheel.widget.WheelView;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    @After
    public void closeScreens() {
        closeAll();
    }
    /**
     * The phone the forecast and live tests log in with.
     */
    private static final String HOST = "13800000001";

    @Test
    public void goingLiveLoggedOutAsksToLogIn() {
        UserCenter.logout(app()); // a login kept in a static field by an earlier test of this JVM
        HomeAty home = launchHome();
        NewLiveAty setup = goLive(home, 0);
        shadowOf(setup).getNextStartedActivityForResult(); // the screen-capture consent it asks for at once
        setup.findViewById(R.id.tv_start_live).performClick();
        // The need-login text is searched inside the toast's own view, since the app's toasts use
        // their own layout.
        assertNotNull(textView(ShadowToast.getLatestToast().getView(), setup.getString(R.string._login_need_login)));
        // Starting while logged out must open the login screen.
        assertEquals(LoginAty.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void forecastFromHomeWithTopicCoverAndTimeIsListedInBothTabs() throws Exception {
        HomeAty home = launchHome();
        loginAs(HOST);
        NewLiveAty setup = goLive(home, 1);
        // Waits for the setup screen's tab to be selected before filling it in.
        waitFor(() -> setup.findViewById(R.id.tv_select_tab).isSelected());

        setup.findViewById(R.id.tv_add_topics).performClick();
        Activity topics = follow();
        // The topic selector loads its list asynchronously, so the #dance# item is waited for
        // before it is tapped.
        waitFor(() -> textView(topics.getWindow().getDecorView(), "#dance#") != null);
        textView(topics.getWindow().getDecorView(), "#dance#").performClick();
        // The selector finishes with the chosen topic, which is handed back to setup as the system
        // would.
        returnResult(topics, setup);

        setup.findViewById(R.id.tv_set_cover).performClick();
        PortraitEditAty cover = follow();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // the album
        // The album pick the cover editor started is answered with a real PNG file.
        ShadowActivity.IntentForResult album = shadowOf(cover).getNextStartedActivityForResult();
        shadowOf(cover).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // The cover editor's result goes back to setup.
        returnResult(cover, setup);
        waitFor(() -> setup.findViewById(R.id.ll_content).getBackground() instanceof ColorDrawable); // darkened under the cover

        setup.findViewById(R.id.rl_time).performClick();
        // Moving the hour wheel updates tv_select_time, whose text is parsed below to get the
        // expected start.
        WheelView hour = setup.findViewById(R.id.wv_hour);
        hour.setCurrentItem(hour.getCurrentItem() + 1); // an hour after the first slot
        String picked = ((TextView) setup.findViewById(R.id.tv_select_time)).getText().toString();
        ((EditText) setup.findViewById(R.id.et_live_name)).append("Cooking night");
        setup.findViewById(R.id.tv_start_live).performClick();
        // Setup finishing means the forecast was created.
        assertTrue(waitFor(setup::isFinishing));
        backTo(home);

        ForecastListFragment tab = BrowseTest.page(home, ForecastListFragment.class);
        tab.refresh();
        assertTrue(waitFor(() -> cooking(BrowseTest.rows(tab)) != null));
        MediaBean forecast = cooking(BrowseTest.rows(tab));
        assertEquals("#dance#", forecast.topics.get(0).fixTopicsText().title);
        assertTrue(forecast.cover.contains("/files/"));
        // The picked text has four spaces between date and time. Parsed in the default time zone
        // and divided by 1000, it must equal forecast.expected in seconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd    HH:mm").parse(picked).getTime() / 1000, (long) forecast.expected);

        home.findViewById(R.id.tv_tab_mine).performClick();
        // The same forecast must also appear in the user's own forecast list on the Mine tab.
        assertTrue(waitFor(() -> cooking(BrowseTest.rows(BrowseTest.page(home, UserSelfForecastFragment.class))) != null));
    }

    private static MediaBean cooking(java.util.List<MediaBean> rows) {
        // First row titled "Cooking night", or null, so the waits can poll until it appears.
        return rows.stream().filter(m -> "Cooking night".equals(m.title)).findFirst().orElse(null);
    }

    @Test
    public void liveIsSeenByServerAndViewersReachTheOverlay() throws Exception {
        String videoId = startLive();
        // The server's received byte count for this live is polled until it passes the threshold.
        assertTrue(waitFor(() -> server().liveBytes(videoId) > 13));

        WebSocketClient viewer = viewerSocket(videoId);
        LiveStudioLayout_Danmu overlay = overlay(LiveStudioLayout_Danmu.class);
        TextView count = overlay.findViewById(R.id.tv_count);
        // With the viewer connected, the count must read the _liveview_current text formatted with
        // 2.
        assertTrue(waitFor(() -> count.getText().toString().equals(overlay.getContext().getString(R.string._liveview_current, "2"))));

        // A viewer posts a comment as user u2, with that user's ut token from the server record
        // and the text URL-encoded in a form body. The overlay list's last row must then show it
        // after the sender's name.
        post("videos/" + videoId + "/danmu", "ut=" + server().user("u2").get("ut").getAsString() + "&text=" + URLEncoder.encode("Hello host", "UTF-8"));
        ListView list = overlay.findViewById(R.id.listview);
        // The last adapter row is built fresh and searched for the exact text.
        assertTrue(waitFor(() -> textView(list.getAdapter().getView(list.getCount() - 1, null, list), "Lily: Hello host") != null));
        // Waits until the viewer socket is closed before the host acts.
        viewer.closeBlocking();

        overlay(FloatingActionButton.class).performClick(); // the host answers through the menu's danmu item
        // Gives the menu a second of scheduled time before its items are looked up.
        idleFor(1000);
        // menuItem picks a menu item by its icon resource.
        menuItem(R.drawable.btn_liveview_do_danmu).performClick();
        LiveStudioLayout_WriteDanmu write = overlay(LiveStudioLayout_WriteDanmu.class);
        ((EditText) write.findViewById(R.id.et_comment)).setText("Hi all");
        write.findViewById(R.id.btn_submit_comment).performClick();
        // The host's own comment must show under the host's name.
        assertTrue(waitFor(() -> textView(list.getAdapter().getView(list.getCount() - 1, null, list), "Xiao Ming: Hi all") != null));
    }

    @Test
    public void hostEndsLiveAndSeesTheFigures() throws Exception {
        String videoId = startLive();
        overlay(FloatingActionButton.class).performClick();
        idleFor(1000);
        // The list item opens the menu that holds the mic and finish items.
        menuItem(R.drawable.btn_menu_list).performClick();
        idleFor(1000);
        View mic = menuItem(R.drawable.btn_liveview_state_mic_selector);
        mic.performClick(); // mute, then unmute: the icon follows
        idle();
        // The icon is the item's first child; its selected state is what the assertions read.
        assertFalse(((ViewGroup) mic).getChildAt(0).isSelected());
        mic.performClick();
        idle();
        assertTrue(((ViewGroup) mic).getChildAt(0).isSelected());
        menuItem(R.drawable.btn_liveview_finish).performClick();
        idleFor(1000);
        // Confirming in the finish overlay ends the live and opens the end screen.
        overlay(LiveStudioLayout_Confirmfinish.class).findViewById(R.id.btnMGCNoticeDlgPositive).performClick();

        EndLiveAty end = follow();
        // The server must mark the video finished, and the end screen must show its title and a
        // view count that begins with the server's vv.
        assertEquals("finish", server().video(videoId).get("state").getAsString());
        assertEquals("My first stream", ((TextView) end.findViewById(R.id.tv_title)).getText().toString());
        String vv = server().video(videoId).get("vv").getAsString();
        assertTrue(((TextView) end.findViewById(R.id.tv_vv_count)).getText().toString().startsWith(vv));
        end.findViewById(R.id.tv_back_home).performClick();
        // Back to home must start HomeAty.
        assertEquals(HomeAty.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Logs in, opens the go-live screen from home, grants the screen capture, starts; returns the live's id. */
    private static String startLive() throws Exception {
        HomeAty home = launchHome();
        loginAs(HOST);
        // Camera and audio are granted before setup opens, so the live can start.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        NewLiveAty setup = goLive(home, 0);
        // Setup asks for screen-capture consent at once; that request is taken here to be
        // answered.
        ShadowActivity.IntentForResult consent = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(consent.intent.getComponent(), nextStarted().getComponent()); // answered here, not left for a later follow()
        // The consent is answered with RESULT_OK and the grant intent from AppHarness.
        shadowOf(setup).receiveResult(consent.intent, Activity.RESULT_OK, screenCaptureGrant());
        waitFor(() -> setup.findViewById(R.id.tv_select_tab).isSelected());
        ((EditText) setup.findViewById(R.id.et_live_name)).setText("My first stream");
        setup.findViewById(R.id.tv_start_live).performClick();
        // After the start tap, LiveStudioService is started through the harness.
        startService(LiveStudioService.class);
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME)); // the app steps aside for the screen it streams
        // With false, a missing guide comes back as null, which the check below expects.
        LiveStudioLayout_Guide guide = overlay(LiveStudioLayout_Guide.class, false);
        if (guide != null) { // shown on the first live only
            guide.findViewById(R.id.v_action).performClick();
        }
        // The live's id is read from the host's server record.
        return server().user(HOST).get("live_id").getAsString();
    }

    /** Hands a finished screen's result back to the screen that asked for it, as the system does. */
    private static void returnResult(Activity from, Activity to) {
        // The result exists only once the screen has finished.
        assertTrue(waitFor(from::isFinishing));
        // Takes the request the asking screen started, so the result is delivered against the same
        // intent.
        ShadowActivity.IntentForResult asked = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(asked.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // Runs the work that receiving the result posts.
        idle();
    }

    private static File picture() throws Exception {
        // A 64 by 48 PNG in the cache dir, enough for the app to decode as a cover.
        File f = new File(app().getCacheDir(), "cover.png");
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static TextView textView(View root, String text) {
        // Depth-first search for a TextView whose whole text equals the string. It returns the
        // first match in layout order, or null.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = textView(((ViewGroup) root).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A viewer joining the live's websocket. */
    private static WebSocketClient viewerSocket(String videoId) throws Exception {
        // The viewer joins at danmuUrl plus /notify/ws/videos/ and the video id.
        WebSocketClient c = new WebSocketClient(new URI(server().danmuUrl() + "/notify/ws/videos/" + videoId)) {
            // The handlers are empty: the viewer only needs to stay connected to be counted.
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        // connectBlocking waits for the handshake and returns false if it failed.
        assertTrue(c.connectBlocking());
        return c;
    }

    /** A request from another client (a viewer), straight to the stand-in server. */
    private static void post(String path, String form) throws Exception {
        // Sends a form-encoded POST straight to the harness server, bypassing the app. The
        // response code is asserted as 200 before disconnecting.
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
