/*
 * Checks the level table and the task list reached from the Mine tab, comparing what the screens
 * show and do with the server's record for user u5. mine() starts the app, logs in and waits for
 * the profile's credit text; claim() taps the action of the first task in status 2. The tests
 * cover the current level being selected in the level list, a reward paid once even when an older
 * copy of the list claims the same task again, and the new-task badge raised by following someone
 * and its tip cleared once the task list is opened.
 */
package com.velnerix.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velnerix.AppHarness;
import com.velnerix.adapter.TaskAdapter;
import com.velnerix.bean.TaskBean;
import com.velnerix.browse.BrowseTest;
import com.velnerix.engine.TaskEngine;
import com.velnerix.huangfeng.R;
import com.velnerix.service.MessageService;
import com.velnerix.ui.HomeAty;
import com.velnerix.ui.PersonalInfoAty;
import com.velnerix.ui.fragment.LevelDetailFragment;
import com.velnerix.ui.fragment.PersonalSelfInfoFragment;
import com.velnerix.ui.fragment.TaskFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @After
    public void closeScreens() {
        AppHarness.closeAll();
    }

    /** The app started, logged in as u5, on the Mine tab with its profile loaded. */
    private static PersonalSelfInfoFragment mine() {
        HomeAty home = AppHarness.launchHome();
        AppHarness.loginAs("13800000005");
        home.findViewById(R.id.tv_tab_mine).performClick();
        PersonalSelfInfoFragment f = BrowseTest.page(home, PersonalSelfInfoFragment.class);
        // Text in tv_credit marks the profile as loaded; the waitFor result is not checked, so a
        // timeout shows up in later steps.
        AppHarness.waitFor(() -> ((TextView) f.getView().findViewById(R.id.tv_credit)).length() > 0);
        return f;
    }

    private static long gold() {
        // Gold is read from the server's record, so the assertions check what the server paid, not
        // what a screen shows.
        return AppHarness.server().user("u5").get("gold").getAsLong();
    }

    @Test
    public void theLevelTabShowsMyLevelAgainstTheLevelTable() {
        mine().getView().findViewById(R.id.tv_level).performClick();
        LevelDetailFragment levels = BrowseTest.page(AppHarness.follow(), LevelDetailFragment.class);
        int level = AppHarness.server().user("u5").get("level").getAsInt();
        // The expected label is the _level_cur string formatted with the server's level number.
        String current = levels.getString(R.string._level_cur, level);
        assertTrue(AppHarness.waitFor(() -> levels.getListAdapter().getCount() > 1));
        ListAdapter rows = levels.getListAdapter();
        int found = 0;
        // Row 0 is skipped and found must equal the level, so the row for level L is expected at
        // index L: level 3 must match row 3.
        for (int i = 1; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, levels.getListView());
            if (current.equals(((TextView) row.findViewById(R.id.tv_level)).getText().toString())) {
                found = i;
                assertTrue(row.findViewById(R.id.ll_content).isSelected());
            }
        }
        assertEquals(level, found);
    }

    @Test
    public void aClaimableTaskIsClaimedOnceAndAStaleClaimIsRefused() {
        PersonalSelfInfoFragment mine = mine();
        // Two task screens are opened over the same profile; the second is never refreshed after
        // the first claims, so its bean for the task still has status 2.
        mine.getView().findViewById(R.id.rl_credit).performClick();
        TaskFragment tasks = BrowseTest.page(AppHarness.follow(), TaskFragment.class);
        mine.getView().findViewById(R.id.rl_credit).performClick();
        TaskFragment stale = BrowseTest.page(AppHarness.follow(), TaskFragment.class);
        assertTrue(AppHarness.waitFor(() -> tasks.getListAdapter().getGroupCount() > 0 && stale.getListAdapter().getGroupCount() > 0));

        long before = gold();
        TaskBean task = claim(tasks);
        // Status 3 is the claimed state; waiting on the returned bean requires the list's own
        // object to be updated after the claim.
        assertTrue(AppHarness.waitFor(() -> task.task_status == 3));
        // startsWith with the trimmed resource string lets the toast carry further text after it.
        assertTrue(AppHarness.toastText().startsWith(tasks.getString(R.string._task_reward_success).trim()));
        assertEquals(before + task.product_num, gold());

        TaskBean again = claim(stale);
        assertEquals(task.task_id, again.task_id);
        // The stale claim must get the server's refusal text, leave its bean at 2 and leave gold
        // at before plus a single reward.
        assertTrue(AppHarness.waitFor(() -> "Reward already claimed".equals(AppHarness.toastText())));
        assertEquals(2, again.task_status);
        assertEquals(before + task.product_num, gold());
    }

    @Test
    public void aFinishedTaskRaisesTheNewTaskBadgeUntilTheTasksAreSeen() {
        PersonalSelfInfoFragment mine = mine();
        // The server's hold time is set to 300 ms while MessageService runs and put back to 25000
        // ms at the end of the test.
        AppHarness.server().setHoldMillis(300);
        MessageService service = AppHarness.startService(MessageService.class);
        View badge = mine.getView().findViewById(R.id.v_new_task);
        // The badge starts INVISIBLE, so the later VISIBLE check can only pass through the follow
        // tap.
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Following someone finishes the "follow" task.
        PersonalInfoAty.startPersonalHomepageAty(mine.getActivity(), "u1");
        // The profile page is the fragment in fl_fragment of the started PersonalInfoAty; its
        // nickname filling in marks it ready for the follow tap.
        Fragment page = ((PersonalInfoAty) AppHarness.follow()).getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        AppHarness.waitFor(() -> ((TextView) page.getView().findViewById(R.id.tv_nickname)).length() > 0);
        page.getView().findViewById(R.id.fl_attention).performClick();
        assertTrue(AppHarness.waitFor(() -> badge.getVisibility() == View.VISIBLE));

        mine.getView().findViewById(R.id.rl_credit).performClick();
        BrowseTest.page(AppHarness.follow(), TaskFragment.class);
        // Opening the task list alone must clear TaskEngine's new-task tip.
        assertFalse(TaskEngine.hasTaskNewTip(mine.getActivity()));
        // The service is stopped by calling onDestroy directly.
        service.onDestroy();
        AppHarness.server().setHoldMillis(25000);
    }

    /** Clicks the action of the first claimable task in the list; returns that task. */
    private static TaskBean claim(TaskFragment list) {
        // Scans groups and children in order and taps tv_action on a freshly built child view; the
        // caller then reads the status from the returned bean, and an AssertionError fails the
        // test when no task has status 2.
        TaskAdapter adapter = (TaskAdapter) list.getListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                TaskBean task = (TaskBean) adapter.getChild(g, c);
                if (task.task_status == 2) {
                    View row = adapter.getChildView(g, c, false, null, list.getXListView());
                    row.findViewById(R.id.tv_action).performClick();
                    return task;
                }
            }
        }
        throw new AssertionError("no claimable task");
    }
}
