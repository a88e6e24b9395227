/*
 * Drives search from the home screen's search icon and checks the results list, the "more"
 * screens, the saved history and the empty state. openSearch waits for the first content to load,
 * and search types a keyword and presses the keyboard's search key. results reads the XEListView's
 * expandable adapter, so group and child counts come from what the list shows. createForecast
 * posts scheduled videos through AppHarness.request so there are titles to find. Each test starts
 * from its own home launch, and closeScreens closes everything after it.
 */
package com.velnerix.search;

import static com.velnerix.AppHarness.follow;
import static com.velnerix.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerix.AppHarness;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.UserBean;
import com.velnerix.bean.VideoBeanResponse;
import com.velnerix.browse.BrowseTest;
import com.velnerix.huangfeng.R;
import com.velnerix.network.OkParams;
import com.velnerix.ui.SearchAty;
import com.velnerix.ui.SearchAuthorAty;
import com.velnerix.ui.SearchVideoAty;
import com.velnerix.ui.fragment.SearchAuthorFragment;
import com.velnerix.ui.fragment.SearchVideosFragment;
import com.velnerix.widget.XEListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the home's search icon: hot keys, results, "more", history, empty and no-match keywords. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Runs after every test, so the screens opened there are closed before the next test launches
     * home.
     */
    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    private static SearchAty openSearch() {
        AppHarness.launchHome().findViewById(R.id.iv_search).performClick();
        SearchAty a = follow();
        // Waits until the list has groups, so counts taken later are not read before the first
        // content loads.
        assertTrue(waitFor(() -> results(a).getGroupCount() > 0));
        return a;
    }

    private static ExpandableListAdapter results(SearchAty a) {
        // Read fresh on every call, so the caller always sees the adapter the list holds at that
        // moment.
        return ((XEListView) a.findViewById(R.id.elistview)).getExpandableListAdapter();
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(SearchAty a, String key) {
        EditText et = a.findViewById(R.id.search_mid_edit);
        et.setText(key);
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void createForecast(String title) {
        OkParams p = new OkParams();
        p.put("title", title);
        // Expected time is now in seconds plus 7200, two hours ahead; with 5,000,000 ms on the
        // clock it is 5000 + 7200 = 12200.
        p.put("expected", String.valueOf(System.currentTimeMillis() / 1000 + 7200));
        assertTrue(AppHarness.request("post_json", "/videos", p, VideoBeanResponse.class).isSuccess());
    }

    @Test
    public void hotKeysThenAKeywordShowsItsVideosAndAuthor() {
        AppHarness.launchHome();
        AppHarness.loginAs("13800000003"); // Game King
        createForecast("Game King speedrun");
        createForecast("Game King finals");
        AppHarness.loginAs("13800000005"); // Chef Wu, who follows no one
        // The count is read before the search so the follow can be checked as exactly one more.
        int fans = AppHarness.server().user("u3").get("follower_count").getAsInt();
        SearchAty a = openSearch();
        assertEquals(3, results(a).getGroupCount()); // hot keys, topics, authors

        // Lowercase "game king" still finds titles starting "Game King", so matching ignores case.
        search(a, "game king");
        // After a search the list shows two groups: videos, then authors.
        assertTrue(waitFor(() -> results(a).getGroupCount() == 2));
        assertEquals(1, results(a).getChildrenCount(0)); // one row of two videos
        assertTrue(((MediaBean) results(a).getChild(0, 1)).title.startsWith("Game King "));
        assertEquals(1, results(a).getChildrenCount(1));
        assertEquals("Game King", ((UserBean) results(a).getChild(1, 0)).nickname);

        // Follow the author from the results.
        results(a).getChildView(1, 0, true, null, a.findViewById(R.id.elistview)).findViewById(R.id.fl_attention).performClick();
        assertTrue(waitFor(() -> AppHarness.server().user("u3").get("follower_count").getAsInt() == fans + 1));
    }

    @Test
    public void moreOpensTheFullVideoAndAuthorLists() {
        AppHarness.launchHome();
        // Each login registers a user; "1390000001" + i gives the phones ending 11 to 15.
        for (int i = 1; i <= 5; i++) AppHarness.loginAs("1390000001" + i); // users "User0011".."User0015"
        SearchAty a = openSearch();
        // "1" matches both video titles and user names, so both groups appear and the videos group
        // has two rows.
        search(a, "1");
        assertTrue(waitFor(() -> results(a).getGroupCount() == 2 && results(a).getChildrenCount(0) == 2));
        XEListView lv = a.findViewById(R.id.elistview);
        // The group header works as "more": it opens SearchVideoAty with the keyword as an extra.
        results(a).getGroupView(0, true, null, lv).performClick();
        SearchVideoAty videos = follow();
        assertEquals("1", videos.getIntent().getStringExtra("keyword"));
        SearchVideosFragment vf = BrowseTest.page(videos, SearchVideosFragment.class);
        // The full list shows more than the four videos of the preview, and every title holds the
        // keyword.
        assertTrue(waitFor(() -> BrowseTest.rows(vf).size() > 4));
        for (MediaBean m : BrowseTest.rows(vf)) assertTrue(m.title.contains("1"));

        search(a, "user00");
        // "user00" matches only authors, so one group remains; its preview holds four authors
        // while the full list below holds at least five.
        assertTrue(waitFor(() -> results(a).getGroupCount() == 1 && results(a).getChildrenCount(0) == 4));
        results(a).getGroupView(0, true, null, lv).performClick();
        SearchAuthorAty authors = follow();
        SearchAuthorFragment af = BrowseTest.page(authors, SearchAuthorFragment.class);
        assertTrue(waitFor(() -> BrowseTest.rows(af).size() >= 5));
    }

    @Test
    public void historyKeepsTheLastFiveKeywords() {
        SearchAty a = openSearch();
        // Six keywords against a limit of five.
        for (String key : new String[]{"jam", "morning jam", "guitar", "pasta", "boss", "tea"}) search(a, key);
        String saved = a.getSharedPreferences(SearchAty.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("searchInfo", "");
        assertEquals("morning jam,guitar,pasta,boss,tea,", saved); // only the oldest entry, "jam", dropped
        ListView records = a.findViewById(R.id.lv);
        assertEquals(6, records.getAdapter().getCount()); // five records and the clear row

        // A new SearchAty reads the saved string, so the same six rows return.
        SearchAty again = AppHarness.open(new android.content.Intent(AppHarness.app(), SearchAty.class));
        ListView lv = again.findViewById(R.id.lv);
        assertEquals(6, lv.getAdapter().getCount());

        // Position 5 is the clear row, after the five records.
        lv.performItemClick(null, 5, 5); // the clear row
        search(again, "soup");
        // After clearing, the saved string holds only the new keyword; each entry ends with a
        // comma.
        assertEquals("soup,", again.getSharedPreferences(SearchAty.PREFERENCES_NAME, Context.MODE_PRIVATE).getString("searchInfo", ""));
    }

    @Test
    public void emptyKeywordAsksForOneAndNoMatchShowsTheEmptyState() {
        SearchAty a = openSearch();
        search(a, "");
        // The empty keyword is refused with a toast at once, and the default three groups stay.
        assertEquals(a.getString(R.string._search_tips), AppHarness.toastText());
        assertEquals(3, results(a).getGroupCount());

        search(a, "zzqx");
        // A keyword with no match leaves zero groups and shows the empty view with its message.
        assertTrue(waitFor(() -> results(a).getGroupCount() == 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_empty).getVisibility());
        assertEquals(a.getString(R.string._search_empty_4_result), ((TextView) a.findViewById(R.id.tv_empty)).getText().toString());
    }
}
