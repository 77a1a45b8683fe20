/*
 * Robolectric test that puts purifiers in a group on the fake cloud, opens the group's screen from
 * the Groups tab and reads its grid back as plain text cells. addPurifier and openGroup set up the
 * group and navigate to it, cells binds every adapter position into a fresh view holder and joins
 * six text views, and waitForCell polls those strings through Host.waitFor. The test drives the
 * power, mode and wind-speed popups, waits for each value on the cloud purifier, then ticks the
 * cloud so a new PM2.5 reading reaches the cell. GroupMembersTest reuses the static helpers.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.GroupListItemBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J26: a group's screen shows its purifiers' values and its bottom menu sets power, mode and wind
 * speed on the online members; Informs update the cells.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupControlTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void tearDown() {
        // JUnit runs this after each test, whether it passed or failed.
        Host.stop();
    }

    /** A purifier on the home router, given to the demo account, in the group. */
    static WifiDevice addPurifier(String name, String group) {
        // 4037 is passed as it stands; NotificationsTest builds its shared purifier with the same
        // number.
        WifiDevice device = Host.homeDevice(4037, name);
        // Edits the demo account's roster entry on the cloud side, not the app's own roster, which
        // GroupMembersTest waits on separately before it opens the edit screen.
        Cloud.current().demo.roster.get(device.jid).groups.add(group);
        return device;
    }

    /** From the app's start: the Groups tab, the group's row. */
    static GroupItemActivity openGroup(String group) throws Exception {
        HomeTabActivity home = Host.home();
        home.findViewById(R.id.tab_item_group).performClick();
        // The pull-to-refresh wrapper holds the real ListView, whose positions include its own
        // header view.
        final ListView list = ((PullToRefreshListView) home.findViewById(R.id.group_list)).getRefreshableView();
        // Position 1 rather than 0: the wait passes once a group bean sits after the list's header
        // view.
        Host.waitFor(() -> list.getItemAtPosition(1) instanceof GroupListItemBean);
        // The tap goes to the row's swipe_content child rather than to the row itself.
        Host.tapGroup(list, group, R.id.swipe_content);
        return Host.next(GroupItemActivity.class);
    }

    /** The grid's cells, each "name PM2.5 mode power wind-speed message". */
    static List<String> cells(GroupItemActivity screen) {
        RecyclerView grid = (RecyclerView) screen.findViewById(R.id.recycler_view);
        List<String> cells = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A new holder of view type 0 is bound for each position, so rows the RecyclerView has
            // not laid out are read too; every cell is taken to use type 0.
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            StringBuilder cell = new StringBuilder();
            // Six fields in a fixed order, each followed by a space except tv_error, so a cell
            // with no message ends in a space, as in "客厅净化器 075 智能模式 关 风速-低 ".
            for (int id : new int[] {R.id.tv_name, R.id.tv_pm, R.id.tv_model, R.id.tv_switch, R.id.tv_wind_speed, R.id.tv_error}) {
                cell.append(((TextView) holder.itemView.findViewById(id)).getText()).append(id == R.id.tv_error ? "" : " ");
            }
            cells.add(cell.toString());
        }
        return cells;
    }

    /**
     * Prefix matching lets a caller leave off the trailing fields of a cell.
     */
    static void waitForCell(final GroupItemActivity screen, final String text) throws Exception {
        Host.waitFor(() -> {
            for (String cell : cells(screen)) {
                if (cell.startsWith(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The last popup the app showed; every menu button opens a new one, so this is read right
     * after its click.
     */
    private static View popup() {
        return shadowOf(Host.app()).getLatestPopupWindow().getContentView();
    }

    private void waitForValue(final WifiDevice device, final String name, final String value) throws Exception {
        // Reads the parameter on the cloud device, so it passes only once the app's set request
        // has reached the device.
        Host.waitFor(() -> value.equals(device.get(name)));
    }

    @Test
    public void theMenuSetsTheOnlinePurifiersAndInformsUpdateTheCells() throws Exception {
        // a second purifier of the living room is unplugged
        WifiDevice unplugged = addPurifier("卧室净化器", Cloud.DEMO_GROUP);
        // Set offline before the screen opens, so its cell starts out with PM 000, "--" for wind
        // speed and the offline message.
        unplugged.setOnline(false);
        String offline = Host.string(R.string.device_outline);
        final GroupItemActivity screen = openGroup(Cloud.DEMO_GROUP);
        waitForCell(screen, "卧室净化器 000 智能模式 关 -- " + offline);
        waitForCell(screen, "客厅净化器 075 智能模式 关 风速-低 ");

        // Turning power on first; the mode and speed popups follow, each waited on before the
        // next.
        screen.findViewById(R.id.rb_switch).performClick();
        popup().findViewById(R.id.bt_turn_on).performClick();
        waitForValue(cloud.purifier, "D.AP.Power", "1");
        screen.findViewById(R.id.rb_model).performClick();
        popup().findViewById(R.id.bt_jisu).performClick();
        waitForValue(cloud.purifier, "D.AP.Mode", "2");
        // the wind speed slider let go in its middle third
        screen.findViewById(R.id.rb_windSpeed).performClick();
        SeekBar bar = (SeekBar) popup().findViewById(R.id.seekBar_speed);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // by hand; it snaps 60 to 50, the middle stop, which the purifier receives as D.AP.Speed
        // 3.
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(50, bar.getProgress());
        waitForValue(cloud.purifier, "D.AP.Speed", "3");
        // nothing is sent to the offline one
        assertEquals("0", unplugged.get("D.AP.Power"));

        // the running purifier cleans the air: its Inform updates the cell
        cloud.tick();
        Host.waitFor(() -> {
            // Pads the new reading as the cell does, e.g. 42 becomes 042; requiring it to differ
            // from 075 keeps the wait going until the tick has changed the value.
            String pm = String.format("%03d", Integer.parseInt(cloud.purifier.get("D.AP.PM25")));
            return !pm.equals("075") && cells(screen).toString().contains("客厅净化器 " + pm + " ");
        });
    }
}
