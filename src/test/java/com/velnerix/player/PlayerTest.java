/*
 * Drives the player screen end to end inside a Robolectric-run app, checking both what the screen
 * shows and what the server object records. Each test calls play to set the network, launch home,
 * set the login state and open PlayerAty on a video whose JSON comes from the server object. The
 * test then works through the player's views, dialogs and comment adapter. The helpers read state
 * back: comments, comment and chatHas scan the comment adapter's mixed data, bulletTime scans the
 * danmaku view, and dialog fetches the fragment tagged "dialog". Results that arrive later are
 * checked through assertTrue on waitFor, so a condition that is never met fails the test.
 */
package com.velnerix.player;

import static com.velnerix.AppHarness.follow;
import static com.velnerix.AppHarness.idle;
import static com.velnerix.AppHarness.server;
import static com.velnerix.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velnerix.AppHarness;
import com.velnerix.adapter.CommentAdapter;
import com.velnerix.base.UserCenter;
import com.velnerix.bean.CommentBean;
import com.velnerix.bean.EmptyResponse;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.WSNotification;
import com.velnerix.browse.BrowseTest;
import com.velnerix.engine.VideoEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.manager.WebSocketManager;
import com.velnerix.network.OkParams;
import com.velnerix.pojo.VideoObject;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.PlayerAty;
import com.velnerix.ui.fragment.GiftTopFragment;
import com.velnerix.ui.fragment.VideoCommentFragment;
import com.velnerix.widget.dialog.BaseCommonDialogFragment;
import com.velnerix.wonxingplayer.IjkVideoView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;

/** Player jobs from the app's start: watch, comments and replies, danmu, like and collect, gifts, report, follow, voice. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs after every test, so the screens one test opened go to AppHarness.closeAll before the
     * next test launches home again.
     */
    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    /** The app started, logged in with this phone (null: logged out), and the player opened on a video as a list item does. */
    private static PlayerAty play(String phone, String videoId) {
        // The active network is set before launchHome and the player start, so it is already in
        // place when they run.
        ConnectivityManager cm = (ConnectivityManager) AppHarness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // on Wi-Fi, a VOD plays at once
        HomeAty home = AppHarness.launchHome();
        // A null phone means a logged-out visit: logout is called only when UserCenter reports a
        // login, so a login left over from earlier does not leak into the test.
        if (phone != null) {
            AppHarness.loginAs(phone);
        } else if (UserCenter.isLogin()) {
            UserCenter.logout(AppHarness.app());
        }
        // The player gets the same kind of MediaBean a list item would pass, and follow returns
        // the activity this start opened, typed by the caller's variable.
        PlayerAty.start(home, bean(videoId));
        PlayerAty a = follow();
        AppHarness.settle(); // the video's info is in: one coming later would undo a like or collect
        return a;
    }

    /**
     * Parses the server's current JSON for the video, so the bean reflects any change made earlier
     * in the test, for example a like already counted.
     */
    private static MediaBean bean(String videoId) {
        return new Gson().fromJson(server().video(videoId), MediaBean.class);
    }

    /**
     * Searches only inside the player container; the player and the page both use ids such as
     * et_comment, and this scoping picks the player's copy.
     */
    private static View inPlayer(PlayerAty a, int id) {
        return a.findViewById(R.id.playMGCLive).findViewById(id);
    }

    /** Taps the player's back arrow: from its full screen to the page with the tabs and the comment bar. */
    private static void leaveFullScreen(PlayerAty a) {
        // idle lets the switch out of full screen run before the caller looks up the page's tabs
        // and comment bar.
        inPlayer(a, R.id.btnMGCVBack).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(PlayerAty a) {
        // idle first, so a pending fragment transaction has committed and the new dialog can be
        // found; the result is null when nothing has that tag, and a wrong target type fails as a
        // ClassCastException in the caller.
        idle();
        return (T) a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static CommentAdapter<?> comments(PlayerAty a) {
        // The adapter is read fresh from the VideoCommentFragment page on each call instead of
        // being cached.
        return (CommentAdapter<?>) BrowseTest.page(a, VideoCommentFragment.class).getXListView().getExpandableListAdapter();
    }

    private static CommentBean comment(PlayerAty a, String content) {
        // The data holds more than comments, so only CommentBean items are compared; the first
        // with exactly equal content wins, and null means none matched. content must not be null.
        for (Object o : comments(a).getDatas()) {
            if (o instanceof CommentBean && content.equals(((CommentBean) o).content)) {
                return (CommentBean) o;
            }
        }
        return null;
    }

    private static boolean chatHas(PlayerAty a, String text) {
        for (Object o : comments(a).getDatas()) {
            // Chat lines are WSNotification items; notifications without a danmu are skipped by
            // the null check, and only an exact text match counts.
            if (o instanceof WSNotification && ((WSNotification) o).data.danmu != null && text.equals(((WSNotification) o).data.danmu.data)) {
                return true;
            }
        }
        return false;
    }

    /** When the player's danmaku view shows this text (ms of the video), or -1. */
    private static long bulletTime(PlayerAty a, String text) {
        for (BaseDanmaku d : ((DanmakuView) inPlayer(a, R.id.vvMGCSVideoBullet)).danmakus) {
            // d.text is compared through String.valueOf so any text type is matched by its string;
            // the first match's time is returned.
            if (text.equals(String.valueOf(d.text))) {
                return d.time;
            }
        }
        return -1;
    }

    private static boolean toasted(String text) {
        // Exact comparison with the most recent toast text, so an older toast with the same words
        // does not count once a newer one has appeared.
        return text.equals(AppHarness.toastText());
    }

    /** Logs in on the login screen the player opened, with a code the stand-in sent. */
    private static void logIn(LoginAty login, String phone) {
        ((EditText) login.findViewById(R.id.edt_tel_no)).setText(phone);
        login.findViewById(R.id.btn_send_veri_code).performClick();
        assertTrue(waitFor(() -> toasted(login.getString(R.string._code_send_successfully)))); // the screen takes a code once it knows one was sent
        ((EditText) login.findViewById(R.id.edt_veri_code)).setText(server().lastSmsCode(phone));
        login.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void vodPlaysThroughThePlayerAndJoinsTheHistory() {
        PlayerAty a = play("13900000021", "v1"); // a new user, whose history holds this video alone
        IjkVideoView video = (IjkVideoView) inPlayer(a, R.id.vvMGCSVideoVideo);
        // The view must report playing before the danmu checks run.
        assertTrue(waitFor(video::isPlaying));
        assertTrue(waitFor(() -> bulletTime(a, "First!") == 1000 && bulletTime(a, "So good") == 3500)); // the VOD's danmu, at their rtime
        // The where clause is built from the logged-in user's id, so only that user's rows are
        // returned.
        List<VideoObject> history = VideoObject.getAll("user_id = '" + UserCenter.user().user_id + "'"); // as the Mine tab asks
        // With an empty history, get(0) throws and fails the test.
        assertEquals("v1", history.get(0).video_id);
    }

    @Test
    public void commentIsPostedRepliedToAndDeleted() {
        PlayerAty a = play("13800000002", "v2");
        // Comments are on the page below the player, so full screen is left first.
        leaveFullScreen(a);
        // Waits for the seeded comment and for its single reply to be loaded before anything is
        // counted.
        assertTrue(waitFor(() -> comment(a, "Nice one!") != null && comment(a, "Nice one!").replies.size() == 1));
        TextView bar = (TextView) a.findViewById(R.id.et_comment);
        // A bar holding only spaces must be refused as empty, and the toast is checked without
        // waiting, so the refusal happens at once on send.
        bar.setText("   ");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(toasted(a.getString(R.string._Danmu_Must_Not_Empty)));
        int seed = comments(a).getDatas().indexOf(comment(a, "Nice one!")); // by u3, on u4's video: not u2's to delete
        // The row is built with no recycled view and no parent; it is then put in a throwaway
        // FrameLayout so it has a parent like a list row.
        View seedRow = comments(a).getGroupView(seed, true, null, null);
        new FrameLayout(a).addView(seedRow);
        // performLongClick returns false when no handler takes the long press, meaning no delete
        // is offered on another user's comment.
        assertFalse(seedRow.performLongClick());
        bar.setText("Great video");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(waitFor(() -> comment(a, "Great video") != null));

        int row = comments(a).getDatas().indexOf(comment(a, "Great video"));
        // Tapping the user's own comment opens an AlertDialog whose view is the reply EditText.
        comments(a).getGroupView(row, true, null, null).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Thank you");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reply counts as posted once the comment's replies list holds it.
        assertTrue(waitFor(() -> comment(a, "Great video").replies.size() == 1));
        View reply = comments(a).getChildView(row, 0, true, null, null);
        // The reply row shows a prefix before ": Thank you", so only the ending is compared.
        assertTrue(((TextView) reply.findViewById(R.id.tv_content)).getText().toString().endsWith(": Thank you"));

        // A long press on the user's own comment opens the confirm dialog, and its positive button
        // deletes the comment.
        comments(a).getGroupView(row, true, null, null).performLongClick();
        ((BaseCommonDialogFragment) dialog(a)).getTv_positive().performClick();
        assertTrue(waitFor(() -> comment(a, "Great video") == null));
    }

    @Test
    public void danmuSentOnALiveComesBackOverTheWebsocket() {
        PlayerAty a = play("13800000003", "v3");
        leaveFullScreen(a);
        // The websocket must be connected before sending, or the danmu's echo could not come back
        // to this screen.
        assertTrue(waitFor(() -> WebSocketManager.getInstance().isConnected()));
        TextView bar = (TextView) a.findViewById(R.id.et_comment);
        bar.setText("Hello live");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The danmu has to show both in the chat list and, checked next, as a bullet on the video.
        assertTrue(waitFor(() -> chatHas(a, "Hello live")));
        assertTrue(bulletTime(a, "Hello live") >= 0);
    }

    @Test
    public void danmuTypedLoggedOutIsSentOnceLoggedIn() {
        PlayerAty a = play(null, "v3"); // a live opens full screen, with the player's own danmu box
        // inPlayer picks the full-screen danmu box, not the page's comment bar that shares its id.
        TextView box = (TextView) inPlayer(a, R.id.et_comment);
        box.setText("Count me in");
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending while logged out opens the login screen; after logging in there, the typed danmu
        // is sent without being typed again.
        logIn(follow(), "13800000006");
        assertTrue(waitFor(() -> bulletTime(a, "Count me in") >= 0));
    }

    @Test
    public void chatKeepsTheDanmuReceivedWhileFullScreen() {
        PlayerAty a = play("13800000002", "v3"); // a live opens full screen
        // Waits for the connection so the two posted danmu reach this screen as websocket
        // messages.
        assertTrue(waitFor(() -> WebSocketManager.getInstance().isConnected()));
        for (String text : new String[]{"First in", "Second in"}) {
            // Both danmu are posted through AppHarness.request straight to the server, not through
            // the player's UI.
            assertTrue(AppHarness.request("post_json", "/videos/v3/danmu", new OkParams("text", text), EmptyResponse.class).isSuccess());
        }
        // Once the later danmu shows as a bullet, the chat list is checked below without waiting,
        // so both had to be kept while the chat was hidden in full screen.
        assertTrue(waitFor(() -> bulletTime(a, "Second in") >= 0));
        leaveFullScreen(a);
        assertTrue(chatHas(a, "First in") && chatHas(a, "Second in"));
    }

    @Test
    public void likeResumesAfterLoginAndLikeAndCollectToggle() {
        PlayerAty a = play(null, "v4");
        leaveFullScreen(a);
        TextView likes = a.findViewById(R.id.tv_praise_count);
        // The colour of the unliked count is kept to show that liking changes how it looks.
        int unliked = likes.getCurrentTextColor();
        // A logged-out tap on like opens the login screen; after login the like goes through on
        // its own.
        a.findViewById(R.id.ll_like).performClick();
        logIn(follow(), "13800000004");
        assertTrue(waitFor(likes::isSelected));
        assertNotEquals(unliked, likes.getCurrentTextColor()); // liked looks so
        // The server's like count for v4 becomes 1 from this single like.
        assertEquals(1, server().video("v4").get("like_count").getAsInt());

        ImageView collect = a.findViewById(R.id.iv_collect);
        // getCurrent gives the drawable shown for the present state, so a different object after
        // collecting shows that the icon changed.
        Drawable uncollected = collect.getDrawable().getCurrent();
        a.findViewById(R.id.ll_collect).performClick();
        assertTrue(waitFor(collect::isSelected));
        assertNotSame(uncollected, collect.getDrawable().getCurrent());
        // Collecting is counted on user u4's favor_count: 1 after the first tap, 0 after the
        // second.
        assertEquals(1, server().user("u4").get("favor_count").getAsInt());
        a.findViewById(R.id.ll_collect).performClick();
        assertTrue(waitFor(() -> !collect.isSelected()));
        assertEquals(0, server().user("u4").get("favor_count").getAsInt());
        // A second tap on like undoes it, and the server's like count returns to 0.
        a.findViewById(R.id.ll_like).performClick();
        assertTrue(waitFor(() -> server().video("v4").get("like_count").getAsInt() == 0));
    }

    @Test
    public void giftChargesTheSenderWhoThenRanksAndATooDearOneIsRefused() {
        PlayerAty a = play("13800000001", "v8");
        // The sender's gold is read before sending so both checks can compare against it.
        long gold = server().user("u1").get("gold").getAsLong();
        leaveFullScreen(a);
        a.findViewById(R.id.ibn_gift).performClick();
        View gifts = dialog(a).getView();
        RecyclerView list = (RecyclerView) gifts.findViewById(R.id.rv_gift);
        TextView credit = (TextView) gifts.findViewById(R.id.tv_credit);
        // Waits for the gift list to be set and the credit to show the server's gold, so the send
        // below uses loaded data.
        assertTrue(waitFor(() -> list.getAdapter() != null && credit.getText().toString().equals(String.valueOf(gold))));
        gifts.findViewById(R.id.btn_send).performClick(); // the first gift, a flower for 1 gold
        assertTrue(waitFor(() -> toasted(a.getString(R.string._gift_present_success))));
        // The flower takes exactly 1 from u1's gold on the server.
        assertEquals(gold - 1, server().user("u1").get("gold").getAsLong());

        a.findViewById(R.id.ibn_gift).performClick();
        idle();
        // The list is scrolled first because findViewHolderForAdapterPosition only finds holders
        // that are laid out; without it, position 3 could be null.
        list.scrollToPosition(3);
        idle();
        list.findViewHolderForAdapterPosition(3).itemView.performClick(); // the rocket: 500 gems, more than u1 has
        gifts.findViewById(R.id.btn_send).performClick();
        // The refusal shows as a toast, and the server's gold stays at the amount left after the
        // flower.
        assertTrue(waitFor(() -> toasted("Not enough gems")));
        assertEquals(gold - 1, server().user("u1").get("gold").getAsLong());

        // Opening v8 again loads its gift ranking anew, where the sender now ranks first.
        VideoEngine.startPlayerAty(a, bean("v8"));
        PlayerAty again = follow();
        leaveFullScreen(again);
        GiftTopFragment ranking = BrowseTest.page(again, GiftTopFragment.class);
        assertTrue(waitFor(() -> ranking.getListAdapter().getCount() > 0));
        assertEquals("u1", ((UserBean) ranking.getListAdapter().getItem(0)).user_id);

        VideoEngine.startPlayerAty(again, bean("v1")); // u1's own video: nobody has sent him a gift
        again.onNewIntent(AppHarness.nextStarted()); // the player on top takes it (singleTop)
        // The ranking is the same fragment instance found above, so its list is reloaded by
        // onNewIntent and ends up empty for v1.
        assertTrue(waitFor(() -> ranking.getListAdapter().getCount() == 0));
    }

    @Test
    public void reportAndFollowReachTheServer() {
        PlayerAty a = play("13800000004", "v9");
        leaveFullScreen(a);
        // Report opens a confirm dialog, and its positive button sends the report for v9.
        a.findViewById(R.id.tv_report).performClick();
        ((BaseCommonDialogFragment) dialog(a)).getTv_positive().performClick();
        assertTrue(waitFor(() -> server().reports().stream().anyMatch(r -> "v9".equals(r.get("video_id")))));

        // The author's follower count is read first so the follow can be checked as exactly one
        // more.
        int fans = server().user("u3").get("follower_count").getAsInt();
        // The follow button only becomes visible after the video's data loads, so the click waits
        // for it.
        assertTrue(waitFor(() -> a.findViewById(R.id.fl_attention).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.fl_attention).performClick();
        assertTrue(waitFor(() -> server().user("u3").get("follower_count").getAsInt() == fans + 1));
    }

    @Test
    public void voiceMessageIsRecordedAndReachesTheLive() throws Exception {
        // A thread-safe list, as the listener's thread adds messages while the test thread reads
        // them.
        List<String> room = new CopyOnWriteArrayList<String>();
        // A second websocket client joins v10's room as a listener, so the voice message can be
        // seen as the room gets it.
        WebSocketClient host = new WebSocketClient(new URI(server().danmuUrl() + "/notify/ws/videos/v10")) {
            public void onOpen(ServerHandshake h) {
            }

            public void onMessage(String message) {
                room.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        // 0 turns off the library's lost-connection check, so the listener is not dropped during
        // the wait.
        host.setConnectionLostTimeout(0);
        // The listener connects before the player opens, so no broadcast from the test is missed.
        assertTrue(host.connectBlocking());
        PlayerAty a = play("13800000001", "v10");
        // Permission is granted before the speaker is used, so the recorder is allowed to start.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(waitFor(() -> inPlayer(a, R.id.circular_speaker).getVisibility() == View.VISIBLE));
        inPlayer(a, R.id.circular_speaker).performClick();
        inPlayer(a, R.id.tv_speaker_short).performClick();
        BaseCommonDialogFragment speaker = dialog(a);
        View hold = speaker.getView().findViewById(R.id.tv_speaker_opt);
        // Pressing down starts recording and releasing stops it; idleFor(2000) in between makes
        // the recording last that long.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHarness.idleFor(2000);
        // The up event carries the current uptime, which is later than the down event.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        speaker.getTv_positive().performClick();
        // The broadcast must name an "audio" key and an .ogg file.
        assertTrue(waitFor(() -> room.stream().anyMatch(m -> m.contains("\"audio\"") && m.contains(".ogg"))));
        host.close();
    }
}
