/*
 * Runs through the Me tab's notification centre against alarms from the fake cloud. The setup adds
 * a device of an unsupported type and a pending share invitation, so the app starts with only the
 * invitation's notification; eleven purifier alarms and one dropped alarm then bring the count to
 * twelve. The helpers read the pull-to-refresh ListView by data row, skipping its header and
 * footer views, and the test checks paging by ten, the unread count and badge, taps that open
 * pages, a new alarm at the top, and clear all.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J45, J46: device alarms are notified and kept; the notification centre of the Me tab lists, pages and clears them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // the pull-to-refresh list adds header and footer views of its own
    private static int rows(ListView list) {
        // With one header and one footer, a count of 12 means 10 data rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int index) {
        // populateItems lays the adapter's rows out as children so getChildAt reaches them; the
        // index is shifted past the header views.
        shadowOf(list).populateItems();
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    private static View rowNamed(ListView list, String name) {
        // Scans data rows by their message_name text and fails the test if none matches.
        for (int i = 0; i < rows(list); i++) {
            if (name.equals(text(row(list, i), R.id.message_name))) {
                return row(list, i);
            }
        }
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void alarmsAreNotifiedListedPagedAndCleared() throws Exception {
        final Cloud cloud = Cloud.current();
        // a device of a type the app does not support: its alarm is dropped
        WifiDevice unknown = cloud.newDevice(4999);
        cloud.store.grant(cloud.demo, unknown, 1, "鱼缸");
        // another user's device, shared with the demo account while it was away
        WifiDevice shared = cloud.newDevice(4037);
        cloud.store.addDevice(shared);
        CloudStore.Invitation invitation = new CloudStore.Invitation();
        invitation.deviceJid = shared.jid;
        invitation.inviter = cloud.store.register("13900139000", CloudStore.md5("other123"), "o@alnetro.example").uid;
        invitation.inviterNickname = "Bob";
        invitation.invitee = cloud.demo.uid;
        invitation.auth = 2;
        cloud.store.invitations.add(invitation);

        final HomeTabActivity home = Host.meTab();
        // At the start the only notification is the invitation's; waiting for the purifier in the
        // roster DAO makes sure the roster has loaded before alarms are sent.
        Host.waitFor(() -> Host.notifications().size() == 1 && DaoFactory.getRosterDao().findByLid(cloud.purifier.jid) != null);
        assertEquals("Bob", Host.notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        unknown.alarm("水位低");
        for (int i = 1; i <= 11; i++) {
            cloud.purifier.alarm("滤网需要更换 " + i);
        }
        // Eleven purifier alarms plus the invitation make twelve; the unknown device's alarm adds
        // none.
        Host.waitFor(() -> Host.notifications().size() == 12);
        int alarms = 0;
        for (Notification n : Host.notifications()) {
            if ("客厅净化器".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("滤网需要更换 "));
                alarms++;
            }
        }
        assertEquals(11, alarms);
        Host.waitFor(() -> home.findViewById(R.id.message_icon).getVisibility() == View.VISIBLE);

        // the centre: the newest page of 10, one date header for the day, rows marked read as shown
        home.findViewById(R.id.message_layout).performClick();
        final NotifiActivity centre = Host.next(NotifiActivity.class);
        final ListView list = ((PullToRefreshListView) centre.findViewById(R.id.listview)).getRefreshableView();
        // The centre holds 12 entries, the invitation and 11 alarms, and shows the newest 10
        // first.
        assertEquals(10, rows(list));
        View first = row(list, 0), second = row(list, 1);
        // All entries fall on the same day, so only the first row carries the date header.
        assertEquals(View.VISIBLE, first.findViewById(R.id.date_layout).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.date_layout).getVisibility());
        // Showing the first page marks its ten rows read, leaving the two not yet shown unread.
        Host.waitFor(() -> DaoFactory.getAlarmDao().countUnread() == 2);

        // pulling loads the next page, then there is no more; every row has been seen
        Host.pullDown(centre.findViewById(R.id.listview));
        Host.waitFor(() -> rows(list) == 12);
        // The second pull finds nothing more; row 11 is then built so the last entry is seen,
        // after which the badge hides.
        Host.pullDown(centre.findViewById(R.id.listview));
        Host.waitForToast(R.string.no_more_data);
        row(list, 11);
        Host.waitFor(() -> home.findViewById(R.id.message_icon).getVisibility() == View.GONE);

        // the invitation opens its accept page
        rowNamed(list, "Bob").findViewById(R.id.message_text).performClick();
        Host.next(AuthAcceptActivity.class);
        Host.backTo(NotifiActivity.class);

        // a new alarm (in a later second: the list asks for newer times) comes in at the top; a tap on it opens its device
        Host.idle(1000 - System.currentTimeMillis() % 1000);
        cloud.purifier.alarm("PM2.5 过高");
        Host.waitFor(() -> rows(list) == 13);
        assertEquals("PM2.5 过高", text(row(list, 0), R.id.message_text));
        row(list, 0).findViewById(R.id.message_text).performClick();
        // The tap starts DeviceDataActivity with the purifier's jid under device_lid.
        assertEquals(cloud.purifier.jid, Host.next(DeviceDataActivity.class).getIntent().getStringExtra("device_lid"));
        Host.backTo(NotifiActivity.class);

        // clear all, after confirming
        centre.rightButton.performClick();
        // Clear all acts only after the confirm dialog; it empties the alarm table and the
        // notifications and shows the empty view.
        Host.confirm();
        assertTrue(DaoFactory.getAlarmDao().getAlarmPage(0, 10).isEmpty());
        assertTrue(Host.notifications().isEmpty());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.no_notifi).getVisibility());
    }
}
