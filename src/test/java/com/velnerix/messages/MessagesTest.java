/*
 * Robolectric tests that drive the app's message screens end to end against the harness server.
 * Each test launches home, logs in and starts MessageService, opens the message center from the
 * Mine tab, and then acts as other users by posting straight to the same server with as. Screens
 * are read by walking the view tree for text, so assertions check only what is rendered. Because
 * letters arrive asynchronously, through a fetch or the running poll, results are polled with
 * AppHarness.waitFor. The home and service fields are shared by the helpers and torn down after
 * every test.
 */
package com.velnerix.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnerix.AppHarness;
import com.velnerix.bean.MessageCenterLetterBean;
import com.velnerix.bean.MessageCenterOperationBean;
import com.velnerix.bean.MessageCenterSystemBean;
import com.velnerix.bean.MessageLetterBean;
import com.velnerix.browse.BrowseTest;
import com.velnerix.huangfeng.R;
import com.velnerix.service.MessageService;
import com.velnerix.service.MolizhenNetworkStateService;
import com.velnerix.ui.Contact4LetterAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.MessageCenterAty;
import com.velnerix.ui.MessageLetterAty;
import com.velnerix.ui.MessageOperationAty;
import com.velnerix.ui.MessageSystemAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;
import com.velnerix.widget.NavigationBar;
import com.velnerix.widget.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Assigned by start or by a test that launches on its own; openCenter clicks through this
     * activity.
     */
    private HomeAty home;
    /**
     * Kept so close can destroy it; it stays null when a test throws before the service is
     * started.
     */
    private MessageService service;

    /** The app started and logged in as this phone's user, with the message service that HomeAty starts running. */
    private void start(String phone) {
        home = AppHarness.launchHome();
        // Login comes after the launch and before the service starts, so the service begins with
        // the session already in place.
        AppHarness.loginAs(phone);
        service = AppHarness.startService(MessageService.class);
        AppHarness.serveBinds(service);
    }

    @After
    public void close() {
        // Screens close before the service is destroyed.
        AppHarness.closeAll();
        if (service != null) {
            service.onDestroy();
        }
    }

    /** The Mine tab's message icon. */
    private MessageCenterAty openCenter() {
        // The Mine tab has to be selected, and the looper idled, before the fragment's navigation
        // bar exists to be clicked.
        home.findViewById(R.id.tv_tab_mine).performClick();
        AppHarness.idle();
        BrowseTest.page(home, PersonalSelfInfoFragment.class).getNavigationBar().getLeftView().performClick();
        return AppHarness.follow();
    }

    /** What another client does on the stand-in, as user uid. */
    private static JsonObject as(String uid, String path, String... kv) throws Exception {
        // Every request starts with the user's token from the server's user record, so the call
        // acts as that user while the app stays logged in as someone else.
        StringBuilder body = new StringBuilder("ut=" + AppHarness.server().user(uid).get("ut").getAsString());
        // kv holds name/value pairs, so an odd-length array throws ArrayIndexOutOfBoundsException
        // at kv[i + 1]; e.g. ("receiver","u1","content","Hi there") gives
        // ut=…&receiver=u1&content=Hi+there.
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(AppHarness.server().baseUrl() + path).openConnection();
        // With output enabled and the body written, HttpURLConnection sends a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole response in one token; an empty body
        // makes next() throw NoSuchElementException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return JsonParser.parseString(in.next()).getAsJsonObject();
        }
    }

    /**
     * Depth first, each TextView's text followed by a newline; a TextView's children are not
     * visited, and a view that is neither a TextView nor a group adds nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for a plain View, so the
        // cast is never reached.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Whether the screen shows this text, once the next frame is laid out. */
    static boolean shows(Activity a, String text) {
        // The looper is advanced first so that text set by a callback that has just run is on
        // screen before the tree is read.
        AppHarness.idleFor(20);
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** The list position of the conversation with uid in the message center, or -1. */
    static int rowOf(ListView list, String uid) {
        // Walks adapter items, not laid-out rows, so a conversation scrolled out of view is still
        // found; only letter items count, matched by the last letter's target id.
        for (int i = 0; i < list.getCount(); i++) {
            Object o = list.getItemAtPosition(i);
            if (o instanceof MessageCenterLetterBean && uid.equals(((MessageCenterLetterBean) o).last_letter.getTargetId())) {
                return i;
            }
        }
        return -1;
    }

    /** The row view showing this text in a list, or null (the list laid out first). */
    static View rowWith(ListView list, String text) {
        AppHarness.idleFor(20);
        // Only the list's current children, the rows laid out on screen, are searched, unlike
        // rowOf.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static ListView listOf(Activity a) {
        // Takes the first ListView found under the decor view.
        return AppHarness.find(a.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void letterArrivesThroughLongPollAndAnswerGoesBack() throws Exception {
        start("13800000001");
        MessageCenterAty center = openCenter();
        // Waiting for the system section title makes sure the center has loaded before u3 sends,
        // so the letter has to come in while the screen is already open.
        assertTrue(AppHarness.waitFor(() -> shows(center, center.getString(R.string._message_center_system_title))));
        as("u3", "letters/send", "receiver", "u1", "content", "Hello from u3");
        assertTrue(AppHarness.waitFor(() -> shows(center, "Hello from u3")));

        // The position comes from the adapter through rowOf.
        listOf(center).performItemClick(null, rowOf(listOf(center), "u3"), 0);
        MessageLetterAty letter = AppHarness.follow();
        assertTrue(AppHarness.waitFor(() -> shows(letter, "Hello from u3")));
        assertFalse(letter.findViewById(R.id.btn_submit).isEnabled()); // nothing typed yet
        ((TextView) letter.findViewById(R.id.et_input)).setText("Hi u3, got it");
        letter.findViewById(R.id.btn_submit).performClick();
        // The reply is checked from u3's side, by asking the server for u3's letters from u1, so a
        // reply shown only locally does not pass.
        assertTrue(AppHarness.waitFor(() -> as("u3", "letters/detail", "sender", "u1").toString().contains("Hi u3, got it")));
        // rowWith is called twice: the first call proves the row exists, the second reads its
        // progress spinner, which must be gone once the send has completed.
        assertTrue(AppHarness.waitFor(() -> rowWith(listOf(letter), "Hi u3, got it") != null
                && rowWith(listOf(letter), "Hi u3, got it").findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE));
    }

    @Test
    public void conversationIsDeletedBySwipe() throws Exception {
        start("13800000001");
        // The letter is sent before the center opens, so it is there on the first load.
        as("u4", "letters/send", "receiver", "u1", "content", "Swipe me away");
        MessageCenterAty center = openCenter();
        ListView list = listOf(center);
        assertTrue(AppHarness.waitFor(() -> rowWith(list, "Swipe me away") != null));
        AppHarness.settle(); // no fetch still on its way to move the rows or bring the conversation back
        View row = rowWith(list, "Swipe me away");
        // The gesture runs along the row's vertical centre.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at x = width−20, then ten moves of 40 px each down to width−420, then up there: a
        // 400 px leftward swipe over 500 ms of event time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y, 0));
        for (int dx = 40; dx <= 400; dx += 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, list.getWidth() - 20 - dx, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, list.getWidth() - 420, y, 0));
        // The row's second child holds the controls revealed by the swipe, and its first child is
        // the one clicked; the visibility check is on that holder.
        View delete = ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());
        delete.performClick();
        assertTrue(AppHarness.waitFor(() -> !shows(center, "Swipe me away")));
        // Beyond the screen, the letters with u4 stored on the device must be gone: getLimit("u4",
        // 1) has to return an empty list.
        assertEquals(0, MessageLetterBean.getLimit("u4", 1).size());
    }

    /** Taps the message center's row of this kind. */
    private static void tapRow(ListView list, Class<?> kind) {
        // Every item of the kind is clicked, not only the first.
        for (int i = 0; i < list.getCount(); i++) {
            if (kind.isInstance(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, 0);
            }
        }
    }

    @Test
    public void systemMessageLinkOpensItsTarget() {
        start("13800000001");
        // The pushed message carries a title, a body and a link to a user page; the row's action
        // view has to turn that link into PersonalInfoAty for that user id.
        AppHarness.server().pushSystemMessage("u1", "Meet Lily", "Her page is new", "playsdk://user/u2");
        MessageCenterAty center = openCenter();
        assertTrue(AppHarness.waitFor(() -> shows(center, "Meet Lily")));
        tapRow(listOf(center), MessageCenterSystemBean.class);
        MessageSystemAty system = AppHarness.follow();
        assertTrue(AppHarness.waitFor(() -> rowWith(listOf(system), "Her page is new") != null));
        rowWith(listOf(system), "Her page is new").findViewById(R.id.tv_action).performClick();
        // The started intent is checked for its component and its UserId extra only.
        Intent target = AppHarness.nextStarted();
        assertEquals(PersonalInfoAty.class.getName(), target.getComponent().getClassName());
        assertEquals("u2", target.getStringExtra("UserId"));
    }

    @Test
    public void operationMessagesSayWhoDidWhat() throws Exception {
        start("13800000001");
        // u3 comments on video v1, which the center has to report as an operation message: the
        // commenter's nickname followed by the comment string.
        as("u3", "comments/create", "video_id", "v1", "content", "Nice one");
        MessageCenterAty center = openCenter();
        String commented = center.getString(R.string._message_operation_comment);
        // The nickname and the resource string are joined with no separator, so any spacing is in
        // the resource; the operation screen's check trims the string.
        assertTrue(AppHarness.waitFor(() -> shows(center, "Game King" + commented)));
        tapRow(listOf(center), MessageCenterOperationBean.class);
        MessageOperationAty operations = AppHarness.follow();
        assertTrue(AppHarness.waitFor(() -> rowWith(listOf(operations), "Game King") != null));
        assertTrue(texts(rowWith(listOf(operations), "Game King")).contains(commented.trim()));
    }

    @Test
    public void failedLetterIsResentFromTheDialog() throws Exception {
        start("13800000001");
        // u1 follows u3 first, so u3 is listed in the contacts' following tab where write looks
        // for the nickname.
        as("u1", "user/follow-user", "follow_id", "u3");
        Contact4LetterAty contacts = openContacts();
        MessageLetterAty letter = write(contacts, contacts.findViewById(R.id.view_pager), "Game King");
        // With the server paused the send cannot get through, so the row has to show its failure
        // icon; the server resumes before the resend.
        AppHarness.server().pause();
        ((TextView) letter.findViewById(R.id.et_input)).setText("Are you there?");
        letter.findViewById(R.id.btn_submit).performClick();
        assertTrue(AppHarness.waitFor(() -> rowWith(listOf(letter), "Are you there?") != null
                && rowWith(listOf(letter), "Are you there?").findViewById(R.id.iv_failure).getVisibility() == View.VISIBLE));
        AppHarness.server().resume();
        rowWith(listOf(letter), "Are you there?").findViewById(R.id.iv_failure).performClick();
        AppHarness.idle();
        // The dialog is a fragment tagged "resend", found only after idle has let its transaction
        // commit.
        ConfirmDialog dialog = (ConfirmDialog) letter.getSupportFragmentManager().findFragmentByTag("resend");
        dialog.getView().findViewById(R.id.tv_positive).performClick();
        assertTrue(AppHarness.waitFor(() -> as("u3", "letters/detail", "sender", "u1").toString().contains("Are you there?")));
        assertTrue(AppHarness.waitFor(() -> rowWith(listOf(letter), "Are you there?").findViewById(R.id.iv_failure).getVisibility() != View.VISIBLE));
    }

    /** The message center's contacts icon. */
    private Contact4LetterAty openContacts() {
        MessageCenterAty center = openCenter();
        // The contacts screen opens from the right-hand view of the center's navigation bar.
        AppHarness.find(center.getWindow().getDecorView(), NavigationBar.class).getRightView().performClick();
        return AppHarness.follow();
    }

    /** A tap on the user in the contacts' list (the following tab, or the search results over it). */
    private static MessageLetterAty write(Contact4LetterAty contacts, View lists, String nickname) {
        // find takes the first ListView under lists, which is why callers pass the container for
        // the following tab or for the search results.
        assertTrue(AppHarness.waitFor(() -> rowWith(AppHarness.find(lists, ListView.class), nickname) != null));
        rowWith(AppHarness.find(lists, ListView.class), nickname).performClick();
        MessageLetterAty letter = AppHarness.follow();
        // Lets the letter screen finish its first loads before it is used.
        AppHarness.idle();
        return letter;
    }

    @Test
    public void pollingStopsAfterFiveFailuresAndStartsAgainWithTheNetwork() throws Exception {
        // Set up by hand rather than with start so the network-state service is running too,
        // before the message service starts.
        home = AppHarness.launchHome();
        AppHarness.loginAs("13800000001");
        AppHarness.startService(MolizhenNetworkStateService.class);
        service = AppHarness.startService(MessageService.class);
        AppHarness.serveBinds(service);
        MessageCenterAty center = openCenter();
        AppHarness.server().pause();
        // For the next two seconds the held poll returns and later polls find the server paused,
        // which is meant to use up the five failures in the test's name.
        AppHarness.server().setHoldMillis(0); // the held poll answers, the next ones find no server
        pause(2000);
        AppHarness.server().setHoldMillis(25000);
        AppHarness.server().resume();
        // The letter is sent only once the server is back, so if it showed within the next two
        // seconds the polling would not have stopped.
        as("u5", "letters/send", "receiver", "u1", "content", "While you were away");
        pause(2000);
        assertFalse(shows(center, "While you were away"));
        // Only the connectivity broadcast changes between the two checks, so the letter appearing
        // shows that it restarted the polling.
        AppHarness.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHarness.waitFor(() -> shows(center, "While you were away")));
    }

    private static void pause(long ms) throws InterruptedException {
        // Wall-clock loop that idles the main looper about every 20 ms until ms have passed, so
        // answers posted meanwhile are handled; 2000 gives about 100 rounds.
        for (long end = System.nanoTime() + ms * 1_000_000; System.nanoTime() < end; Thread.sleep(20)) {
            AppHarness.idle();
        }
    }

    @Test
    public void contactsFindAnAuthorToWriteTo() {
        start("13800000001");
        Contact4LetterAty contacts = openContacts();
        EditText input = (EditText) contacts.findViewById(R.id.search_mid_edit);
        input.setText("Chef");
        // onEditorAction with IME_ACTION_SEARCH runs the search as the keyboard's search key
        // would; results fill fl_search_content, the container passed to write.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.idle();
        MessageLetterAty letter = write(contacts, contacts.findViewById(R.id.fl_search_content), "Chef Wu");
        // The letter screen's navigation bar has to carry the chosen author's nickname.
        assertTrue(texts(AppHarness.find(letter.getWindow().getDecorView(), NavigationBar.class)).contains("Chef Wu"));
    }
}
