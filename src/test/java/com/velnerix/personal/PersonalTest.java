/*
 * Robolectric tests of the profile screens, checked against the harness server's records: the
 * logged-in user's Mine page, other users' pages, following, portrait upload and the user's own
 * forecasts. mine and page open the screens through HomeAty, user reads the server's current JSON
 * for an id, and newVideo builds posts that act as another client of a user through
 * AppHarness.request. Screens are closed after each test, but the login lives in UserCenter and
 * can carry over within the JVM, which mine clears when a logged-out page is wanted.
 */
package com.velnerix.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.velnerix.AppHarness;
import com.velnerix.base.UserCenter;
import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.browse.BrowseTest;
import com.velnerix.network.OkParams;
import com.velnerix.widget.dialog.ConfirmDialog;
import com.velnerix.huangfeng.R;
import com.velnerix.picture.ClipPictureActivity;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.LoginAty;
import com.velnerix.ui.NewLiveAty;
import com.velnerix.ui.PersonFansAndIdolAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.PlayerAty;
import com.velnerix.ui.PortraitEditAty;
import com.velnerix.ui.fragment.PersonIdolFragment;
import com.velnerix.ui.fragment.PersonalInfoFragment;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;
import com.velnerix.ui.fragment.UserSelfForecastFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    /**
     * Set by mine or by the test itself; page starts other users' pages from it.
     */
    private HomeAty home;

    /** The app started, logged in with this phone (none: logged out), on the Mine tab. */
    private PersonalSelfInfoFragment mine(String phone) {
        home = AppHarness.launchHome();
        if (phone != null) {
            AppHarness.loginAs(phone);
        } else if (UserCenter.isLogin()) {
            UserCenter.logout(home); // a session left by an earlier test of this JVM
        }
        home.findViewById(R.id.tv_tab_mine).performClick();
        // settle lets the tab switch and the fragment's first loads finish before the fragment is
        // returned.
        AppHarness.settle();
        return BrowseTest.page(home, PersonalSelfInfoFragment.class);
    }

    private static String text(Fragment f, int id) {
        // Reads the text of a view under the fragment's root; a missing id ends in a
        // NullPointerException.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static JsonObject user(String id) {
        // Read afresh on each call, so a waitFor built on it sees later server changes.
        return AppHarness.server().user(id);
    }

    /** What another client of this user posts to /videos for a new live (or, with "expected", a forecast). */
    private static OkParams newVideo(String uid, String title) {
        OkParams p = new OkParams();
        // The token makes the post act as uid; category and orientation are the same for every
        // video these tests create.
        p.put("ut", user(uid).get("ut").getAsString());
        p.put("title", title);
        p.put("category_id", "1");
        p.put("orientation", "vertical");
        return p;
    }

    /** Another user's page, opened from the home screen. */
    private Fragment page(String uid) {
        PersonalInfoAty.startPersonalHomepageAty(home, uid);
        PersonalInfoAty aty = AppHarness.follow();
        Fragment f = aty.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        // waitFor's result is not asserted, so a page whose nickname never loads is still returned
        // and later checks decide.
        AppHarness.waitFor(() -> text(f, R.id.tv_nickname).length() > 0);
        return f;
    }

    @Test
    public void myPageShowsTheServersProfileAndCounts() {
        PersonalSelfInfoFragment f = mine("13800000002");
        JsonObject u = user("u2");
        // The profile arrives asynchronously, so the credit is waited on; the fan and following
        // counts are then read at once.
        assertTrue(AppHarness.waitFor(() -> text(f, R.id.tv_credit).equals(u.get("gold").getAsString())));
        assertEquals(u.get("follower_count").getAsString(), text(f, R.id.tv_fans));
        assertEquals(u.get("following_count").getAsString(), text(f, R.id.tv_attention));
        // startsWith, so the field may carry more text after the server's nickname.
        assertTrue(text(f, R.id.et_nickname).startsWith(u.get("nickname").getAsString()));
    }

    @Test
    public void loggedOutMyPageOffersTheLogin() {
        PersonalSelfInfoFragment f = mine(null);
        // Only a btn_err that is on screen counts, as found by shown.
        View prompt = shown(f.getView(), R.id.btn_err);
        assertEquals(f.getString(R.string._login_to_login_short), ((TextView) prompt).getText().toString());
        prompt.performClick();
        assertEquals(LoginAty.class.getName(), AppHarness.nextStarted().getComponent().getClassName());
    }

    /** The view with this id that is on screen. */
    private static View shown(View v, int id) {
        // Depth first, returning the first match; isShown requires the view and every ancestor to
        // be visible.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void nicknameAndGenderEditsAreSavedAndAShortNicknameIsRefused() {
        PersonalSelfInfoFragment f = mine("13800000004");
        AppHarness.waitFor(() -> text(f, R.id.et_nickname).length() > 0);
        TextView name = (TextView) f.getView().findViewById(R.id.et_nickname);
        View edit = f.getView().findViewById(R.id.iv_edit);
        // The first click on the edit icon opens editing, the second submits what was typed.
        edit.performClick();
        // A three-character nickname is refused with the hint toast, and the server keeps the old
        // nickname.
        name.setText("abc");
        edit.performClick();
        assertEquals(f.getString(R.string._change_nickname_hint), AppHarness.toastText());
        assertNotEquals("abc", user("u4").get("nickname").getAsString());

        name.setText("Amy2026");
        f.getView().findViewById(R.id.iv_gender_boy).performClick();
        edit.performClick();
        assertTrue(AppHarness.waitFor(() -> "Amy2026".equals(user("u4").get("nickname").getAsString())));
        // The gender value 1 follows from tapping the boy icon before submitting.
        assertEquals(1, user("u4").get("gender").getAsInt());
        assertTrue(AppHarness.waitFor(() -> f.getString(R.string._change_success).equals(AppHarness.toastText())));
        // The edit also reaches the locally held user.
        assertEquals("Amy2026", UserCenter.user().nickname);
    }

    @Test
    public void aNewPortraitIsClippedUploadedAndShown() throws Exception {
        PersonalSelfInfoFragment f = mine("13800000002");
        String before = user("u2").get("photo").getAsString();
        f.getView().findViewById(R.id.riv_portrait).performClick();
        PortraitEditAty edit = AppHarness.follow();
        // Item index 1 of the portrait dialog is chosen, and the activity it starts for a result
        // is read next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The album hands back a picture.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File png = new File(edit.getCacheDir(), "album.png");
        // A 300×200 solid blue PNG is written to the cache directory and returned as the album
        // result by file URI.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // The crop request is opened as a real ClipPictureActivity, and its result code and intent
        // are handed back to the editor.
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        ClipPictureActivity clip = AppHarness.open(crop.intent);
        clip.findViewById(R.id.btn_ok).performClick();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());

        // The editor finishing marks the end of the upload, after which the server's photo is
        // read.
        assertTrue(AppHarness.waitFor(edit::isFinishing));
        String photo = user("u2").get("photo").getAsString();
        assertNotEquals(before, photo);
        assertEquals(photo, UserCenter.user().photo);
        // The Mine page loads the new photo into its portrait.
        assertTrue(AppHarness.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(photo,
                ImageLoader.getInstance().getMemoryCache()).isEmpty()));
    }

    @Test
    public void followingRaisesTheFanCountAndListsTheUserUnfollowingUndoesIt() {
        PersonalSelfInfoFragment mine = mine("13800000004");
        Fragment u3 = page("u3");
        // The count is read after page has waited for the profile, so it matches what the page
        // shows.
        int fans = user("u3").get("follower_count").getAsInt();
        assertEquals(String.valueOf(fans), text(u3, R.id.tv_fans));

        // fl_attention toggles: this click follows, the one further down unfollows.
        u3.getView().findViewById(R.id.fl_attention).performClick();
        assertTrue(AppHarness.waitFor(() -> text(u3, R.id.tv_fans).equals(String.valueOf(fans + 1))));
        assertEquals(fans + 1, user("u3").get("follower_count").getAsInt());

        // The Mine page's counts must have loaded before its following row is opened.
        AppHarness.waitFor(() -> text(mine, R.id.tv_attention).length() > 0);
        mine.getView().findViewById(R.id.rl_attention).performClick();
        PersonFansAndIdolAty lists = AppHarness.follow();
        PersonIdolFragment following = BrowseTest.page(lists, PersonIdolFragment.class);
        assertTrue(AppHarness.waitFor(() -> listed(following, "u3")));

        u3.getView().findViewById(R.id.fl_attention).performClick();
        assertTrue(AppHarness.waitFor(() -> text(u3, R.id.tv_fans).equals(String.valueOf(fans))));
        assertEquals(fans, user("u3").get("follower_count").getAsInt());
    }

    private static boolean listed(Fragment list, String uid) {
        // Items are checked in the adapter, not on screen; a null adapter before the list loads
        // counts as not listed.
        ListAdapter a = ((ListView) list.getView().findViewById(R.id.listview)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof UserBean && uid.equals(((UserBean) a.getItem(i)).user_id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void myOwnForecastOpensInTheEditorAndIsDeleted() {
        home = AppHarness.launchHome();
        // Set-up: u4 has a new forecast, made by another client of his.
        OkParams p = newVideo("u4", "Cooking at nine");
        // An expected start an hour ahead, in epoch seconds, makes the new video a forecast rather
        // than a live.
        p.put("expected", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        String id = AppHarness.request("post_json", "/videos", p, VideoBeanResponse.class).data.video_id;

        // Login happens after the forecast exists, so the Mine page's first load includes it.
        mine("13800000004");
        ListView listView = BrowseTest.page(home, UserSelfForecastFragment.class).getListView();
        // The list view wraps the adapter for its header views, so the row data is read from the
        // wrapped adapter.
        BaseListAdapter<MediaBean> list = (BaseListAdapter<MediaBean>) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        // The new forecast has to be first in the list.
        assertTrue(AppHarness.waitFor(() -> list.getCount() > 0 && id.equals(list.getList().get(0).video_id)));
        // The row is built straight from the adapter with no recycled view, so its buttons can be
        // clicked without layout.
        View row = list.getView(0, null, listView);

        row.findViewById(R.id.iv_edit).performClick();
        assertEquals(NewLiveAty.class.getName(), AppHarness.nextStarted().getComponent().getClassName());

        row.findViewById(R.id.iv_delete).performClick();
        AppHarness.idle();
        // The confirm dialog is a fragment tagged "dialog" in home's fragment manager.
        ConfirmDialog confirm = (ConfirmDialog) home.getSupportFragmentManager().findFragmentByTag("dialog");
        confirm.getView().findViewById(R.id.tv_positive).performClick();
        // Deletion is checked on the server's record first, then in the list.
        assertTrue(AppHarness.waitFor(() -> AppHarness.server().video(id).get("deleted").getAsBoolean()));
        assertTrue(AppHarness.waitFor(() -> list.getList().isEmpty() || !id.equals(list.getList().get(0).video_id)));
    }

    @Test
    public void aUsersLiveCardOpensThePlayer() {
        home = AppHarness.launchHome();
        Fragment u5 = page("u5");
        View card = u5.getView().findViewById(R.id.rl_live_info);
        // The card becomes visible once u5's live has been found.
        assertTrue(AppHarness.waitFor(() -> card.getVisibility() == View.VISIBLE));
        card.performClick();
        assertEquals(PlayerAty.class.getName(), AppHarness.nextStarted().getComponent().getClassName());
    }

    @Test
    public void leavingAUsersPageBeforeHisLiveIsFoundIsSafe() throws Exception {
        home = AppHarness.launchHome();
        OkParams p = newVideo("u1", "Back soon");
        // u1 goes live and finishes straight away, so the page opens with no live to show.
        String earlier = AppHarness.request("post_json", "/videos", p, VideoBeanResponse.class).data.video_id;
        AppHarness.request("post", "/videos/" + earlier + "/finish", p, VideoBeanResponse.class); // u1 is not live
        PersonalInfoFragment u1 = (PersonalInfoFragment) page("u1");
        AppHarness.settle();
        View card = u1.getView().findViewById(R.id.rl_live_info);
        TextView nickname = (TextView) u1.getView().findViewById(R.id.tv_nickname);
        // Clearing the nickname marks when the next profile answer has been applied.
        nickname.setText("");
        // A new live now exists, so the refetch's live lookup will find one.
        String live = AppHarness.request("post_json", "/videos", p, VideoBeanResponse.class).data.video_id;
        u1.fetchPerInfo(); // as on the page's resume
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Main-looper tasks run one at a time, for at most 10 s, stopping as soon as the profile
        // answer sets the nickname, so the live lookup is still pending.
        for (long end = System.currentTimeMillis() + 10_000; nickname.length() == 0 && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask(); // up to the profile's answer, which asks for the live
        }
        // Leaving now makes the live answer arrive after the page is closed.
        u1.getActivity().onBackPressed();
        AppHarness.settle(); // u1's live is found after the user has left his page
        // The live is finished once it has been found.
        AppHarness.request("post", "/videos/" + live + "/finish", p, VideoBeanResponse.class);
        // The card of the closed page must not have been made visible by the late answer.
        assertNotEquals(View.VISIBLE, card.getVisibility());
    }
}
