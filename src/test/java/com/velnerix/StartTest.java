/*
 * Launches the app through AppHarness twice in one test. The first launch must land on the guide
 * and set HttpManager's entry point to the harness server's base URL. The guide's start button
 * leads to home, whose category list fills from the server. A second launch must go straight to
 * home, so the first run's completion has to outlast the first launch.
 */
package com.velnerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.velnerix.huangfeng.R;
import com.velnerix.manager.HttpManager;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.guide.GuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: splash → entry point → guide on the first run, home (categories from /home) after. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    @Test
    public void firstRunShowsTheGuideThenHomeFilledFromTheServer() {
        Activity first = AppHarness.launch();
        assertTrue(first instanceof GuideActivity);
        assertEquals(AppHarness.server().baseUrl(), HttpManager.sEntryPoint);

        first.findViewById(R.id.btn_start).performClick();
        HomeAty home = AppHarness.follow();
        final RecyclerView categories = (RecyclerView) home.findViewById(R.id.rv_home_tab);
        // The category request answers asynchronously, so the adapter is polled until it exists
        // and holds three items.
        assertTrue(AppHarness.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() == 3));

        assertTrue(AppHarness.launch() instanceof HomeAty);
    }
}
