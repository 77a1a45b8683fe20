/*
 * Fills the demo group to ten purifiers, opens the group's edit screen and checks that an eleventh
 * cannot be chosen until one is unchosen, then that saving writes the new membership to the cloud
 * roster and to the group grid. It builds on GroupControlTest's helpers to add purifiers and open
 * the group; tap finds a row by device id and clicks it through the ListView.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J25: the group's "edit" screen chooses its purifiers, at most ten, and saves them on the roster. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Taps the device's row in the member list. */
    private static void tap(ListView list, String lid) {
        // Host.row gives the device's adapter position; a fresh row view is built for the click,
        // since performItemClick needs one, and the position doubles as the id.
        int i = Host.row(list, lid);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void membersAreChosenUpToTenAndSaved() throws Exception {
        // the living room is full: the purifier and nine more; the balcony's is in no group
        final List<WifiDevice> added = new ArrayList<WifiDevice>();
        // Nine added here plus cloud.purifier already in the group make ten, the cap the toast
        // reports.
        for (int i = 1; i <= 9; i++) {
            added.add(GroupControlTest.addPurifier("净化器" + i, Cloud.DEMO_GROUP));
        }
        final WifiDevice balcony = GroupControlTest.addPurifier("阳台净化器", "阳台");
        // The balcony device is waited on with the others, so the app's roster holds all eleven
        // before the edit screen reads it.
        added.add(balcony);
        final GroupItemActivity group = GroupControlTest.openGroup(Cloud.DEMO_GROUP);
        // the edit screen lists the purifiers of the app's roster as it is when it opens
        Host.waitFor(() -> {
            for (WifiDevice device : added) {
                if (ManagerFactory.getRosterManager().getRosterItem(device.jid) == null) {
                    return false;
                }
            }
            return true;
        });
        group.findViewById(R.id.fun_btn).performClick();
        final ListView list = (ListView) Host.next(GroupMoveActivity.class).findViewById(R.id.listview);
        // Eleven rows: the ten group members and the balcony purifier.
        Host.waitFor(() -> list.getCount() == 11);

        // With ten chosen the balcony tap is refused with the cap toast; unchoosing the
        // living-room purifier frees a slot, so the second balcony tap is taken.
        tap(list, balcony.jid);
        assertEquals(Host.string(R.string.reach_max_favorite2), ShadowToast.getTextOfLatestToast());
        tap(list, cloud.purifier.jid);
        tap(list, balcony.jid);
        // Host.top() is the edit screen at this point; its fun_btn saves.
        Host.top().findViewById(R.id.fun_btn).performClick();

        // saved on the roster; the group screen is back with the new members
        Host.waitFor(() -> Host.top() == group && cloud.demo.roster.get(balcony.jid).groups.contains(Cloud.DEMO_GROUP)
                && GroupControlTest.cells(group).toString().contains("阳台净化器"));
        assertFalse(cloud.demo.roster.get(cloud.purifier.jid).groups.contains(Cloud.DEMO_GROUP));
        // Ten cells: the nine added purifiers and the balcony's, with the living-room purifier
        // gone.
        assertEquals(10, GroupControlTest.cells(group).size());
        assertFalse(GroupControlTest.cells(group).toString().contains("客厅净化器"));
    }
}
