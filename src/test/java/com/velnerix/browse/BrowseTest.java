/*
 * Exercises browsing on the home and topic screens through AppHarness, and exports helpers that
 * other test classes reuse. page finds a fragment in an activity or its fragments' children, and
 * rows reads a list fragment's data through its adapter. The screens load from the harness server
 * asynchronously, so tests poll adapters with waitFor before checking what arrived: categories,
 * paging order, subscriptions, topics and banner targets. Taps are judged by the intent they
 * start, read with nextStarted or follow.
 */
package com.velnerix.browse;

import static com.velnerix.AppHarness.follow;
import static com.velnerix.AppHarness.idle;
import static com.velnerix.AppHarness.nextStarted;
import static com.velnerix.AppHarness.open;
import static com.velnerix.AppHarness.server;
import static com.velnerix.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnerix.AppHarness;
import com.velnerix.adapter.BaseListAdapter;
import com.velnerix.bean.MediaBean;
import com.velnerix.bean.TopicsBean;
import com.velnerix.huangfeng.R;
import com.velnerix.ui.ForecastDetailAty;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.PlayerAty;
import com.velnerix.ui.TopicsAty;
import com.velnerix.ui.TopicsSelectorAty;
import com.velnerix.ui.base.BaseListFragment;
import com.velnerix.ui.fragment.CategoryPopularVideoFragment;
import com.velnerix.ui.fragment.CategoryVideosFragment;
import com.velnerix.ui.fragment.ForecastListFragment;
import com.velnerix.ui.fragment.TopicsVideoFragment;
import com.velnerix.widget.banner.MyBanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Browse jobs from the app's start: home feed and categories, paging, forecasts, topics. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    /** A page of the home's pager, of its Mine tab or of a topic screen, found in its host. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(Activity a, Class<T> cls) {
        // Only one level of child fragments is searched, so deeper pages are not found. The first
        // match in manager order wins. With no match, an AssertionError naming the class fails the
        // calling test.
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return (T) f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (cls.isInstance(c)) return (T) c;
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The rows a list page holds (the big first video of a refresh is not among them). */
    @SuppressWarnings("unchecked")
    public static List<MediaBean> rows(BaseListFragment<?> f) {
        ListAdapter a = f.getListView().getAdapter();
        // A list with headers or footers wraps the app's adapter in a HeaderViewListAdapter, so it
        // is unwrapped to reach BaseListAdapter.
        if (a instanceof android.widget.HeaderViewListAdapter) a = ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter();
        List<MediaBean> l = ((BaseListAdapter<MediaBean>) a).getList();
        // A list that has not loaded yet has a null list. An empty list is returned instead, so
        // callers can test isEmpty without a null check.
        return l == null ? java.util.Collections.<MediaBean>emptyList() : l;
    }

    /** The view the list shows at a position (rows, then the footer). */
    static View row(ListView lv, int position) {
        // Adapter positions count header rows first. With one header, for example, data row 0 is
        // adapter position 1. A fresh view is built with no convertView.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + position, null, lv);
    }

    static View footer(ListView lv) {
        // The last adapter position is taken as the footer, the "load more" row.
        return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
    }

    static int position(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Only holders currently laid out are found, so off-screen items are not matched; -1
            // when no match. Item views are cast to TextView.
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && text.equals(((TextView) h.itemView).getText().toString())) return i;
        }
        return -1;
    }

    static View tap(RecyclerView rv, int position) {
        // Waits for the holder to be laid out, so the next line can read its item view.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        View v = rv.findViewHolderForAdapterPosition(position).itemView;
        v.performClick();
        // Runs the click's posted work before returning.
        idle();
        return v;
    }

    @Test
    public void homeShowsCategoriesTopicsAndVideosAndSwitchingReloads() {
        HomeAty home = AppHarness.launchHome();
        RecyclerView tabs = home.findViewById(R.id.rv_home_tab);
        RecyclerView topics = home.findViewById(R.id.rv_topics);
        CategoryPopularVideoFragment popular = page(home, CategoryPopularVideoFragment.class);
        // Both the three category tabs and the popular page's first videos must arrive.
        assertTrue(waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 3 && !rows(popular).isEmpty()));
        assertEquals(3, topics.getAdapter().getItemCount()); // Games' one topic, padded to a line
        // Every popular row must belong to category 1, the tab selected at start.
        for (MediaBean m : rows(popular)) assertEquals("1", m.category_id);

        // Tapping tab 1 puts category_id 2 on home's intent and reloads the popular list, whose
        // first row must then be in category 2.
        tap(tabs, 1);
        assertEquals("2", home.getIntent().getStringExtra("category_id"));
        assertTrue(waitFor(() -> !rows(popular).isEmpty() && "2".equals(rows(popular).get(0).category_id)));
        AppHarness.settle(); // the latest tab's answer too
        // After settle, every latest-page row must be in category 2 too.
        for (MediaBean m : rows(page(home, CategoryVideosFragment.class))) assertEquals("2", m.category_id);
    }

    @Test
    public void latestPagesByMaxsAndStopsAtTheEnd() {
        HomeAty home = AppHarness.launchHome();
        CategoryVideosFragment latest = page(home, CategoryVideosFragment.class);
        // Games holds 12 or more videos besides forecasts: pages of 8 (the first video shown big).
        assertTrue(waitFor(() -> rows(latest).size() >= 7));
        int n;
        do { // tap "load more" until a tap loads nothing
            n = rows(latest).size();
            footer(latest.getListView()).performClick();
            final int before = n;
            // Each tap waits at most 1500 ms for new rows. A tap that adds none ends the loop, and
            // n is then the final row count.
            waitFor(() -> rows(latest).size() > before, 1500);
        } while (rows(latest).size() > n);
        assertTrue(n >= 11);
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < n; i++) {
            assertTrue(ids.add(rows(latest).get(i).video_id)); // no page twice
            // Each row may be no newer than the one before, so the pages join in descending
            // create_at order.
            if (i > 0) assertTrue(rows(latest).get(i - 1).create_at >= rows(latest).get(i).create_at);
        }

        // Tapping a video opens the player on it.
        int i = 0; // other tests may have put lives first
        while (!rows(latest).get(i).isStateVideo() || rows(latest).get(i).author == null) i++;
        // The first row that is a plain video with an author is the one tapped.
        MediaBean first = rows(latest).get(i);
        // Rows hold two videos each, left and right, after the big first video. Data index i
        // therefore sits in list row 1 + i/2, on the side given by i%2. For example, i = 3 gives
        // list row 2, right side.
        row(latest.getListView(), 1 + i / 2).findViewById(i % 2 == 0 ? R.id.layout_left : R.id.layout_right).performClick();
        Intent player = nextStarted();
        assertEquals(PlayerAty.class.getName(), player.getComponent().getClassName());
        // The player receives the tapped video as a serializable extra under KEY_VIDEO_BEAN.
        assertEquals(first.video_id, ((MediaBean) player.getSerializableExtra(PlayerAty.KEY_VIDEO_BEAN)).video_id);
    }

    @Test
    public void subscribedForecastComesFirstAndOpensItsDetail() {
        HomeAty home = AppHarness.launchHome();
        AppHarness.loginAs("13800000001");
        ForecastListFragment forecasts = page(home, ForecastListFragment.class);
        // Refreshing after login reloads the list with this user's subscriptions.
        forecasts.refresh();
        AppHarness.settle(); // the first load too: the list takes each answer as it comes
        assertTrue(indexOf(rows(forecasts), "v12") > 0); // v5 starts earlier
        int count = rows(forecasts).size();

        // Subscribing must move v12 to the top without adding or dropping rows; the count taken
        // above guards that.
        row(forecasts.getListView(), indexOf(rows(forecasts), "v12")).findViewById(R.id.tv_subscribe).performClick();
        assertTrue(waitFor(() -> rows(forecasts).size() == count && indexOf(rows(forecasts), "v12") == 0));
        assertTrue(rows(forecasts).get(0).subscribed);
        View top = row(forecasts.getListView(), 0);
        // The button text switches to the subscribed label.
        assertEquals(home.getString(R.string._text_subscribed), ((TextView) top.findViewById(R.id.tv_subscribe)).getText().toString());

        // Tapping again unsubscribes, and v12 must fall back below the top.
        top.findViewById(R.id.tv_subscribe).performClick();
        assertTrue(waitFor(() -> rows(forecasts).size() == count && indexOf(rows(forecasts), "v12") > 0));

        // The detail screen gets the top forecast as an extra under KEY_FORECAST and shows its
        // title.
        MediaBean first = rows(forecasts).get(0);
        row(forecasts.getListView(), 0).performClick();
        ForecastDetailAty detail = follow();
        assertEquals(first.video_id, ((MediaBean) detail.getIntent().getSerializableExtra(ForecastDetailAty.KEY_FORECAST)).video_id);
        assertEquals(first.title, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
    }

    static int indexOf(List<MediaBean> l, String videoId) {
        // Linear search by video_id. A missing video gives -1, which fails both the == 0 and the >
        // 0 checks above.
        for (int i = 0; i < l.size(); i++) if (l.get(i).video_id.equals(videoId)) return i;
        return -1;
    }

    @Test
    public void topicOpensWithItsVideosAndItsOwnerEditsIt() {
        HomeAty home = AppHarness.launchHome();
        AppHarness.loginAs("13800000002"); // the seed topics' creator
        RecyclerView topics = home.findViewById(R.id.rv_topics);
        // The topic row is filled asynchronously after login, so it is polled.
        assertTrue(waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getItemCount() == 3));
        tap(topics, 0);
        TopicsAty topic = follow();
        // The visible edit icon marks the logged-in user as this topic's owner.
        assertTrue(waitFor(() -> topic.findViewById(R.id.iv_edit).getVisibility() == View.VISIBLE));
        TopicsVideoFragment videos = page(topic, TopicsVideoFragment.class);
        assertTrue(waitFor(() -> !rows(videos).isEmpty()));
        // The topic handed over in the intent has its title wrapped in # marks.
        assertEquals("#esports#", ((TopicsBean) topic.getIntent().getSerializableExtra("topics")).title);

        // The first tap on iv_edit starts editing and the second saves. The expandable text shows
        // the new text once the save is answered.
        topic.findViewById(R.id.iv_edit).performClick();
        ((EditText) topic.findViewById(R.id.et_content)).setText("Pro play, live");
        topic.findViewById(R.id.iv_edit).performClick();
        assertTrue(waitFor(() -> ((TextView) topic.findViewById(R.id.expand_text_view)).getText().toString().equals("Pro play, live")));
    }

    @Test
    public void newTopicIsCreatedAndReturnedToTheCaller() {
        AppHarness.launchHome();
        AppHarness.loginAs("13800000001");
        TopicsSelectorAty selector = open(new Intent(AppHarness.app(), TopicsSelectorAty.class));
        ListView lv = selector.findViewById(R.id.listview);
        // The grid is the list's last header, at adapter position header count minus one. For a
        // header position, getView returns the header's own view.
        RecyclerView grid = (RecyclerView) lv.getAdapter().getView(lv.getHeaderViewsCount() - 1, null, lv); // the grid header
        // At least four topics must load before the new one is added.
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 4));

        ((EditText) selector.findViewById(R.id.et_content)).setText("skate");
        ((com.velnerix.widget.NavigationBar) selector.findViewById(R.id.wx_base_navigation_bar)).getRightView().performClick();
        // The new topic appears with # marks around the typed text. position only sees laid-out
        // items, so it is polled.
        assertTrue(waitFor(() -> position(grid, "#skate#") >= 0));
        tap(grid, position(grid, "#skate#"));
        // Tapping the new topic must finish the selector with RESULT_OK and the picked topic under
        // "selected".
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        TopicsBean picked = (TopicsBean) shadowOf(selector).getResultIntent().getSerializableExtra("selected");
        // The # marks are stripped before comparing, so the check holds whether or not the
        // returned title carries them.
        assertEquals("skate", picked.title.replace("#", ""));
    }

    @Test
    public void bannerActionOpensItsTarget() {
        HomeAty home = AppHarness.launchHome();
        MyBanner banner = home.findViewById(R.id.slideshowView);
        // The banner adapter must hold two pages from the server.
        assertTrue(waitFor(() -> banner.getAdapter().getCount() == 2));
        ((View) banner.getAdapter().instantiateItem(banner, 1)).performClick(); // playsdk://user/u2
        // The banner's action must open the user's page, with the id from its link passed as
        // UserId.
        Intent user = nextStarted();
        assertEquals(PersonalInfoAty.class.getName(), user.getComponent().getClassName());
        assertEquals("u2", user.getStringExtra("UserId"));
    }
}
