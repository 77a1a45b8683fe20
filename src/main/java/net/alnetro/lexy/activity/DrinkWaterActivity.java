/*
 * Runs the drink-water reminder settings screen. It has one master toggle that shows or hides the
 * slot list, and eight slots that each have an on/off toggle and an HH:mm time. initViews binds
 * the views, reads the master flag and the stored WaterDrink list from AppDataManager, and copies
 * them into the widgets by position. All clicks go to one listener that maps each view id to a
 * slot index from 0 to 7. A toggle writes isOn straight back, while a time tap opens a picker
 * whose result reaches updateDrinkTime through the shared calendar and selectedIndex fields.
 */
package net.alnetro.lexy.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.WaterDrink;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;

public class DrinkWaterActivity extends BaseActivity {
    private ToggleButton waterOnOffSwitch;
    private ToggleButton slot1Switch, slot2Switch, slot3Switch, slot4Switch, slot5Switch, slot6Switch, slot7Switch, slot8Switch;
    private TextView firstTimeView, secondTimeView, thirdTimeView, fourthTimeView, fifthTimeView, sixthTimeView, seventhTimeView, eighthTimeView;
    private LinearLayout timeContainer;
    private TextView titleView;
    private LinearLayout backButton;

    /**
     * Slot (0–7) whose time view last opened the picker; updateDrinkTime reads it when the picker
     * returns.
     */
    private int selectedIndex;
    /**
     * 24-hour pattern, so 7:05 pm is stored and shown as 19:05.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Shared by every slot's picker. It starts at the current time and each confirmed pick
     * overwrites its hour and minute, so the next picker opens at the last chosen time rather than
     * the tapped slot's stored time.
     */
    Calendar calendar = Calendar.getInstance(Locale.CHINA);

    /**
     * Runs only when the user confirms the dialog; cancelling leaves the calendar and the stored
     * slot untouched.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Only hour and minute are set; the date and seconds keep their earlier values, which
            // the HH:mm format does not show.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            updateDrinkTime();
        }
    };

    /**
     * No presenter backs this screen; all state goes through AppDataManager directly.
     */
    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected BaseView getView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drink_water);
        initViews();
    }

    /**
     * Binds the widgets, registers the shared click listener and fills them from stored settings;
     * it must run after setContentView, or findViewById finds nothing.
     */
    private void initViews() {
        waterOnOffSwitch = (ToggleButton) findViewById(R.id.water_onoff_tb);
        slot1Switch = (ToggleButton) findViewById(R.id.tbtn1);
        slot2Switch = (ToggleButton) findViewById(R.id.tbtn2);
        slot3Switch = (ToggleButton) findViewById(R.id.tbtn3);
        slot4Switch = (ToggleButton) findViewById(R.id.tbtn4);
        slot5Switch = (ToggleButton) findViewById(R.id.tbtn5);
        slot6Switch = (ToggleButton) findViewById(R.id.tbtn6);
        slot7Switch = (ToggleButton) findViewById(R.id.tbtn7);
        slot8Switch = (ToggleButton) findViewById(R.id.tbtn8);
        firstTimeView = (TextView) findViewById(R.id.first_time);
        secondTimeView = (TextView) findViewById(R.id.second_time);
        thirdTimeView = (TextView) findViewById(R.id.third_time);
        fourthTimeView = (TextView) findViewById(R.id.fourth_time);
        fifthTimeView = (TextView) findViewById(R.id.fifth_time);
        sixthTimeView = (TextView) findViewById(R.id.sixth_time);
        seventhTimeView = (TextView) findViewById(R.id.seventh_time);
        eighthTimeView = (TextView) findViewById(R.id.eigth_time);

        timeContainer = (LinearLayout) findViewById(R.id.line);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (LinearLayout) findViewById(R.id.back_btn);

        firstTimeView.setOnClickListener(clickListener);
        waterOnOffSwitch.setOnClickListener(clickListener);
        slot1Switch.setOnClickListener(clickListener);
        slot2Switch.setOnClickListener(clickListener);
        slot3Switch.setOnClickListener(clickListener);
        slot4Switch.setOnClickListener(clickListener);
        slot5Switch.setOnClickListener(clickListener);
        slot6Switch.setOnClickListener(clickListener);
        slot7Switch.setOnClickListener(clickListener);
        slot8Switch.setOnClickListener(clickListener);

        firstTimeView.setOnClickListener(clickListener);
        secondTimeView.setOnClickListener(clickListener);
        thirdTimeView.setOnClickListener(clickListener);
        fourthTimeView.setOnClickListener(clickListener);
        fifthTimeView.setOnClickListener(clickListener);
        sixthTimeView.setOnClickListener(clickListener);
        seventhTimeView.setOnClickListener(clickListener);
        eighthTimeView.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);

        titleView.setText(R.string.drinkwater_warn);

        // The slot list is visible only while the master reminder is on, the same rule the toggle
        // handler applies on each click.
        if (AppDataManager.getInstance().isWaterDrinkAlarmOn()) {
            waterOnOffSwitch.setChecked(true);
            timeContainer.setVisibility(View.VISIBLE);
        } else {
            timeContainer.setVisibility(View.GONE);
            waterOnOffSwitch.setChecked(false);
        }

        // Entries are matched to rows by list position, so index 0 fills the first row; entries
        // past index 7 are ignored, and rows without an entry keep their layout defaults.
        ArrayList<WaterDrink> lists = AppDataManager.getInstance().getWaterDrinks();
        for (int i = 0; i < lists.size(); i++) {
            WaterDrink drink = lists.get(i);
            String time = drink.time;
            boolean isOn = drink.isOn;
            switch (i) {
                case 0:
                    firstTimeView.setText(time);
                    slot1Switch.setChecked(isOn);
                    break;
                case 1:
                    secondTimeView.setText(time);
                    slot2Switch.setChecked(isOn);
                    break;
                case 2:
                    thirdTimeView.setText(time);
                    slot3Switch.setChecked(isOn);
                    break;
                case 3:
                    fourthTimeView.setText(time);
                    slot4Switch.setChecked(isOn);
                    break;
                case 4:
                    fifthTimeView.setText(time);
                    slot5Switch.setChecked(isOn);
                    break;
                case 5:
                    sixthTimeView.setText(time);
                    slot6Switch.setChecked(isOn);
                    break;
                case 6:
                    seventhTimeView.setText(time);
                    slot7Switch.setChecked(isOn);
                    break;
                case 7:
                    eighthTimeView.setText(time);
                    slot8Switch.setChecked(isOn);
                    break;
            }
        }
    }

    /**
     * One listener for all clickable views, dispatched on view id. A ToggleButton has already
     * flipped its checked state when onClick runs, so isChecked() reports the new value.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    goBack();
                    break;
                case R.id.water_onoff_tb:
                    // Persist the master flag and show or hide the slot rows to match it.
                    if (waterOnOffSwitch.isChecked()) {
                        timeContainer.setVisibility(View.VISIBLE);
                        AppDataManager.getInstance().setWaterDrinkAlarmOn(true);
                    } else {
                        timeContainer.setVisibility(View.GONE);
                        AppDataManager.getInstance().setWaterDrinkAlarmOn(false);
                    }
                    break;
                // Toggle ids map to zero-based slots: tbtn1 is slot 0 and tbtn8 is slot 7.
                case R.id.tbtn1:
                    setDrinkOn(slot1Switch.isChecked(), 0);
                    break;
                case R.id.tbtn2:
                    setDrinkOn(slot2Switch.isChecked(), 1);
                    break;
                case R.id.tbtn3:
                    setDrinkOn(slot3Switch.isChecked(), 2);
                    break;
                case R.id.tbtn4:
                    setDrinkOn(slot4Switch.isChecked(), 3);
                    break;
                case R.id.tbtn5:
                    setDrinkOn(slot5Switch.isChecked(), 4);
                    break;
                case R.id.tbtn6:
                    setDrinkOn(slot6Switch.isChecked(), 5);
                    break;
                case R.id.tbtn7:
                    setDrinkOn(slot7Switch.isChecked(), 6);
                    break;
                case R.id.tbtn8:
                    setDrinkOn(slot8Switch.isChecked(), 7);
                    break;

                // Time views open the picker for the same zero-based slot index as their row's
                // toggle.
                case R.id.first_time:
                    showTimePicker(0);
                    break;
                case R.id.second_time:
                    showTimePicker(1);
                    break;
                case R.id.third_time:
                    showTimePicker(2);
                    break;
                case R.id.fourth_time:
                    showTimePicker(3);
                    break;
                case R.id.fifth_time:
                    showTimePicker(4);
                    break;
                case R.id.sixth_time:
                    showTimePicker(5);
                    break;
                case R.id.seventh_time:
                    showTimePicker(6);
                    break;
                case R.id.eigth_time:
                    showTimePicker(7);
                    break;
            }
        }
    };

    /**
     * Reads the stored entry at slot i, sets its flag and hands it back with the same index. The
     * stored list must hold at least i+1 entries, or get throws IndexOutOfBoundsException.
     */
    private void setDrinkOn(boolean on, int i) {
        WaterDrink drink = AppDataManager.getInstance().getWaterDrinks().get(i);
        drink.isOn = on;
        AppDataManager.getInstance().addWaterDrink(drink, i);
    }

    /**
     * Opens a 24-hour picker seeded from the shared calendar. The chosen time arrives later
     * through timeSetListener, after this method has returned, so selectedIndex is already set
     * when it is read.
     */
    private void showTimePicker(int i) {
        new TimePickerDialog(this, timeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true)
                .show();
        selectedIndex = i;
    }

    /**
     * Formats the picked time, so hour 9 and minute 5 give 09:05. It stores the result on the
     * selected slot's entry and passes the entry back with its index.
     */
    private void updateDrinkTime() {
        String time = timeFormat.format(calendar.getTime());
        WaterDrink drink = AppDataManager.getInstance().getWaterDrinks().get(selectedIndex);
        drink.time = time;
        AppDataManager.getInstance().addWaterDrink(drink, selectedIndex);
        // Show the new time in the row that was tapped, using the same index mapping as the click
        // listener.
        switch (selectedIndex) {
            case 0:
                firstTimeView.setText(time);
                break;
            case 1:
                secondTimeView.setText(time);
                break;
            case 2:
                thirdTimeView.setText(time);
                break;
            case 3:
                fourthTimeView.setText(time);
                break;
            case 4:
                fifthTimeView.setText(time);
                break;
            case 5:
                sixthTimeView.setText(time);
                break;
            case 6:
                seventhTimeView.setText(time);
                break;
            case 7:
                eighthTimeView.setText(time);
                break;
        }
    }
}
