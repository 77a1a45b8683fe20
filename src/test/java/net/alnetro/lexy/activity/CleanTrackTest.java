/*
 * Opens the cleaning map twice through the skin's JS bridge. Before any cleaning it expects the
 * no-track toast and area "000". After an auto clean is started and the cloud is ticked twelve
 * times, it expects no toast, area "001" and ten content points in the CleanTrackView. Those point
 * lists are private fields, so points() reads them by reflection.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.view.CleanTrackView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J23: the robot's skin opens the cleaning map, which shows the track the robot stored while
 * cleaning (history and times from the cloud) with its area, and says so when there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanTrackTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void tearDown() {
        Host.stop();
    }

    private static DeviceCleanTrackActivity openMap(DeviceDataActivity page) throws Exception {
        // Clears toasts from an earlier open; without this the null assertion after the second
        // open could see the first open's toast.
        ShadowToast.reset();
        SkinPanelTest.callBridge(page, "toRobotCleanPage");
        final DeviceCleanTrackActivity map = Host.next(DeviceCleanTrackActivity.class);
        // The area text is filled only when the track data has arrived, so a non-empty area means
        // loading finished.
        Host.waitFor(() -> ((TextView) map.findViewById(R.id.tv_area)).length() > 0);
        return map;
    }

    @Test
    public void theMapShowsTheTrackOfTheLastCleaning() throws Exception {
        Host.home();
        final DeviceDataActivity page = Host.openDevice(cloud.robot.jid);

        // the robot has never cleaned
        DeviceCleanTrackActivity map = openMap(page);
        assertEquals("暂无轨迹", ShadowToast.getTextOfLatestToast());
        assertEquals("000", ((TextView) map.findViewById(R.id.tv_area)).getText().toString());
        map.findViewById(R.id.back_btn).performClick();
        // Makes sure the device page is back on top before the bridge is called on it again.
        Host.next(DeviceDataActivity.class);

        // the skin starts a cleaning; the robot moves twelve steps of 0.09 m2
        SkinPanelTest.callBridge(page, "sendXmppPacket", "1", "<SetParameterValues><ParameterList><ParameterValueStruct>"
                + "<Name>D.RC.Mode</Name><Value>auto</Value></ParameterValueStruct></ParameterList></SetParameterValues>");
        // The charge status changes only once the mode command has reached the robot, so the ticks
        // below happen while it is cleaning.
        Host.waitFor(() -> "discharging".equals(cloud.robot.get("D.RC.ChargeStatus")));
        // Twelve steps of 0.09 m2 give 1.08 m2, which the map shows as "001".
        for (int i = 0; i < 12; i++) {
            cloud.tick();
        }
        map = openMap(page);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("001", ((TextView) map.findViewById(R.id.tv_area)).getText().toString());
        // the stored track (ten points) is what the map draws
        final CleanTrackView view = (CleanTrackView) map.findViewById(R.id.clean_track_view);
        Host.waitFor(() -> points(view, "outlinePoints").size() > 0);
        // The map must draw the ten stored points, not one point per tick.
        assertEquals(10, points(view, "contentPoints").size());
    }

    /**
     * The names must match the view's private field names exactly; a rename there makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static List<?> points(CleanTrackView view, String name) throws Exception {
        Field field = CleanTrackView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (List<?>) field.get(view);
    }
}
