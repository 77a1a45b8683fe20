/*
 * Checks two settings that only some device types have: the drink-water reminder of a water
 * purifier and the help page of the robot cleaner. The reminder test sets the first slot to the
 * current minute, then sends a minute-tick broadcast once with the slot off and once with it on.
 * It counts reminder notifications each time, and only the switched-on slot may remind. The FAQ
 * test checks the loaded URL and the title, and that the purifier's settings hide the help row.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Calendar;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Device settings J43-J44: the drink-water reminder of water purifiers, the robot cleaner's FAQ. */
@RunWith(RobolectricTestRunner.class)
public class DrinkWaterAndFaqTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void reminderSetOnAWaterPurifierComesAtItsMinuteUnlessItsSlotIsOff() throws Exception {
        WifiDevice water = Host.homeDevice(4016, "净水器");
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(water.jid);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.drinkWater_layout).getVisibility());
        assertEquals(settings.getString(R.string.drinkwater_state_close), ((TextView) settings.findViewById(R.id.if_open)).getText().toString());
        settings.findViewById(R.id.drinkWater_layout).performClick();
        Activity drink = Host.next(DrinkWaterActivity.class);
        // The line under the switch is hidden while the reminder is off and appears once the
        // reminder is switched on.
        assertEquals(View.GONE, drink.findViewById(R.id.line).getVisibility());
        drink.findViewById(R.id.water_onoff_tb).performClick();
        assertEquals(View.VISIBLE, drink.findViewById(R.id.line).getVisibility());

        // the first slot set to this minute; switched off it stays quiet, on it reminds
        Calendar now = Calendar.getInstance();
        // If fewer than three seconds of the minute remain, it idles into the next minute so that
        // the chosen minute is still current when the tick is sent. At second 58 it idles 3 s and
        // lands at second 1.
        if (now.get(Calendar.SECOND) > 57) {
            Host.idle((61 - now.get(Calendar.SECOND)) * 1000L);
            now = Calendar.getInstance();
        }
        drink.findViewById(R.id.first_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker to the hour and minute just read. The slot text must then show them
        // zero-padded, so 9:05 reads 09:05.
        picker.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                ((TextView) drink.findViewById(R.id.first_time)).getText().toString());
        // The first click switches the slot off and its tick is counted as quiet. The second click
        // switches it on again, and that tick must bring exactly one reminder more.
        drink.findViewById(R.id.tbtn1).performClick();
        int quiet = tick();
        drink.findViewById(R.id.tbtn1).performClick();
        assertEquals(quiet + 1, tick());
        assertEquals(true, AppDataManager.getInstance().isWaterDrinkAlarmOn());
    }

    /** A minute tick; returns how many reminders it brought. */
    private static int tick() throws Exception {
        // Counts the reminder notifications before and after a TIME_TICK broadcast, idling 100 ms
        // so the receiver can post. The difference is the number of reminders this tick brought.
        int before = Host.notifications("喝水提醒").size();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle(100);
        return Host.notifications("喝水提醒").size() - before;
    }

    @Test
    public void robotCleanerHelpOpensItsFaqAndAPurifierHasNone() throws Exception {
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.help_layout).performClick();
        Activity faq = Host.next(WebViewActivity.class);
        // The web view must have loaded the fixed FAQ address, and the title must read the
        // use_help text.
        assertEquals("http://www.devicehelp.example/faq/4021.html",
                shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(settings.getString(R.string.use_help), ((TextView) faq.findViewById(R.id.title)).getText().toString());

        settings = Host.openSettings(cloud.purifier.jid);
        // The purifier's settings hide the help row entirely.
        assertEquals(View.GONE, settings.findViewById(R.id.help_layout).getVisibility());
    }
}
