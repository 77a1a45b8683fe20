/*
 * Drives the home screen's Groups tab and checks each step twice: once in the rows the list
 * adapter renders, and once in the group set that Cloud.current() keeps for the demo account. The
 * single test runs its steps in order, so each step starts from the state the last one left. First
 * the demo group is listed, then a group is added, renamed and deleted, and last a group written
 * straight into the Cloud appears only after a pull to refresh. rows() and waitForRows read the
 * list field, which is set only once the tab is open, and Host.stop() after the test ends whatever
 * Host started.
 */
package net.alnetro.lexy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.bean.GroupListItemBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J24: the Groups tab lists the account's groups with their counts; groups are added, renamed, deleted and reloaded. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTabTest {
    /**
     * Taken when the test instance is built; the assertions read and write cloud.demo.groups
     * directly, so this must be the same Cloud the app talks to.
     */
    private final Cloud cloud = Cloud.current();
    /**
     * Set in the test once the Groups tab is open; rows() dereferences it, so calling rows()
     * before then throws a NullPointerException.
     */
    private ListView list;

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The rows shown: "name online/all". */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items of any other type are skipped, so only group entries are compared, each
            // formatted like "name 1/1" for one online device out of one.
            if (list.getItemAtPosition(i) instanceof GroupListItemBean) {
                // Each position gets a freshly built view with no convertView, so the text comes
                // from the adapter's binding of that item.
                View row = list.getAdapter().getView(i, null, list);
                rows.add(text(row, R.id.group_name) + " " + text(row, R.id.onlineNum) + "/" + text(row, R.id.allNum));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForRows(final String... rows) throws Exception {
        // The list fills in after the cloud answers, so this polls until the rows equal the
        // expected list exactly, in order, instead of checking once.
        Host.waitFor(() -> rows().equals(Arrays.asList(rows)));
    }

    /** Types the name into the group name dialog and taps OK; returns the dialog. */
    private static Dialog enterName(String name) throws Exception {
        // Takes the most recent dialog, so this must follow the tap that opened the name dialog;
        // on the second call it finds the same dialog still open after the refusal.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.clearEditText1)).setText(name);
        Host.confirm();
        return dialog;
    }

    @Test
    public void groupsAreListedAddedRenamedDeletedAndReloaded() throws Exception {
        HomeTabActivity home = Host.home();
        home.findViewById(R.id.tab_item_group).performClick();
        list = ((PullToRefreshListView) home.findViewById(R.id.group_list)).getRefreshableView();
        // the living room holds the purifier, which is online
        waitForRows(Cloud.DEMO_GROUP + " 1/1");

        // add: the name of the "no group" list is refused, the dialog stays open
        for (int i = 0; i < list.getCount(); i++) {
            // Every position's view is built and any add_btn found is clicked, which opens the
            // name dialog used below.
            View add = list.getAdapter().getView(i, null, list).findViewById(R.id.add_btn);
            if (add != null) {
                add.performClick();
            }
        }
        // The localized no-group name is refused with a toast that names it, and the dialog is
        // left open for another try.
        Dialog dialog = enterName(home.getString(R.string.no_group));
        assertEquals(home.getString(R.string.ungrouped_name_not_allowed, home.getString(R.string.no_group)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enterName("卧室");
        assertFalse(dialog.isShowing());
        // The new group has no devices, hence 0/0, and it is listed before the demo group.
        waitForRows("卧室 0/0", Cloud.DEMO_GROUP + " 1/1");
        assertTrue(cloud.demo.groups.contains("卧室"));

        // rename through the row's swipe menu; names are cut at 16 characters as they are typed
        Host.tapGroup(list, "卧室", R.id.modify_btn);
        // Eighteen characters are typed and only the first 16 survive, so nine repeats of the pair
        // become eight.
        enterName("书房书房书房书房书房书房书房书房书房");
        waitForRows("书房书房书房书房书房书房书房书房 0/0", Cloud.DEMO_GROUP + " 1/1");
        // The old name must be gone from the Cloud, which shows a rename rather than a second
        // group.
        assertFalse(cloud.demo.groups.contains("卧室"));

        // delete through the swipe menu
        Host.tapGroup(list, "书房书房书房书房书房书房书房书房", R.id.delete_btn);
        waitForRows(Cloud.DEMO_GROUP + " 1/1");
        // Only the demo group remains, both in the list and in the Cloud.
        assertEquals(1, cloud.demo.groups.size());

        // a group made elsewhere shows after a pull to refresh
        cloud.demo.groups.add("阳台");
        // The group was written to the Cloud without the app's involvement, so the test expects it
        // only after the pull-down reload; it is listed after the demo group.
        Host.pullDown(home.findViewById(R.id.group_list));
        waitForRows(Cloud.DEMO_GROUP + " 1/1", "阳台 0/0");
    }
}
