/*
 * Shows the home screen: a list of devices with a weather header, an add-device footer, and a
 * banner shown while the connection manager reports no login. The list is fed from outside through
 * public methods: setRosterItems replaces all entries, updateDevice refreshes one, and
 * updateDeviceStatus and updateDeviceData pass changed values for a device id to
 * DeviceListAdapter. showWeather fills the header from a WeatherInfo and picks the icon through
 * WeatherString. Every update method does nothing until onCreateView has created the adapter.
 */
package net.alnetro.lexy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BluetoothPairActivity;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.OnboardingActivity;
import net.alnetro.lexy.adapter.DeviceListAdapter;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.listener.IndexListener;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.view.actionsheet.AddDeviceActionSheet;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Uses the raw BaseFragment type and returns null from both factories, and its onCreateView does
 * not call super, so presenter stays null.
 */
public class DevicesListFragment extends BaseFragment implements View.OnClickListener {

    private ListView deviceList = null;
    private DeviceListAdapter adapter = null;

    private View footerView;
    private View addButton;
    /**
     * Banner for the logged-out state; a tap opens the network settings.
     */
    private View offlineTips;

    private TextView temperatureCurText;
    private TextView temperatureDayText;
    private TextView weatherText;
    private ImageView weatherIcon;
    private TextView pm25Text;
    private TextView cityText;
    private TextView dateText;
    private TextView weekText;
    private TextView addDeviceText;

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected BaseView createView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.activity_home, container, false);

        deviceList = (ListView) parent.findViewById(R.id.devices_list);
        // Header and footer are inflated with the list as parent so they get its layout params,
        // but they are not attached; addHeaderView and addFooterView attach them.
        View headerView = inflater.inflate(R.layout.device_list_header, deviceList, false);

        footerView = inflater.inflate(R.layout.device_list_foot, deviceList, false);
        addButton = footerView.findViewById(R.id.add_btn);

        addButton.setOnClickListener(this);

        // Header and footer are added before setAdapter below, the order that older ListView
        // versions require.
        if (deviceList != null) {
            deviceList.addHeaderView(headerView);
            deviceList.addFooterView(footerView);
        }

        // The weather ids live in the header layout, so they are looked up there rather than in
        // parent.
        this.bindWeatherViews(headerView);

        offlineTips = parent.findViewById(R.id.offline_tips);
        if (offlineTips != null) {
            offlineTips.setOnClickListener(this);
        }

        addDeviceText = (TextView) parent.findViewById(R.id.tv_device_add);
        addDeviceText.setOnClickListener(this);

        // The adapter is set up before the host activity is asked to refresh its data, because the
        // update methods ignore calls while adapter is null.
        adapter = new DeviceListAdapter(getContext());
        adapter.setListView(deviceList);
        deviceList.setAdapter(adapter);

        ((HomeTabActivity) getActivity()).refreshPresenterData();

        return parent;
    }

    /**
     * Login is checked again on every resume so the banner follows the connection state, for
     * example after returning from the network settings that the banner opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ManagerFactory.getConnectionManager().isLogin()) {
            hideOfflineTips();
        } else {
            showOfflineTips();
        }
    }

    /**
     * Picture names accepted from the weather data; each one has a drawable of the same name in
     * showWeather.
     */
    public enum WeatherString {
        qing, yin, baoyu, bingbao, dafeng, daxue,
        dayu, dongyu, duoyun, fuchen, leizhenyu, leizhenyubingbao, mai, wu,
        xiaoxue, xiaoyu, yujiaxue, zhenxue, zhenyu, zhongxue, baoxue, zhongyu;

        /**
         * Lower-cases the value before the exact-name lookup, so "Qing" and "QING" both give qing;
         * valueOf throws IllegalArgumentException for any name outside the enum.
         */
        public static WeatherString getWeatherString(String value) {
            return valueOf(value.toLowerCase());
        }

    }

    private void bindWeatherViews(View headerView) {
        temperatureCurText = (TextView) headerView.findViewById(R.id.temperature_cur_text);
        temperatureDayText = (TextView) headerView.findViewById(R.id.temperature_day_text);
        weatherIcon = (ImageView) headerView.findViewById(R.id.weather_icon);
        weatherText = (TextView) headerView.findViewById(R.id.weather_text);
        pm25Text = (TextView) headerView.findViewById(R.id.pm25_cur_text);
        cityText = (TextView) headerView.findViewById(R.id.city_text);
        dateText = (TextView) headerView.findViewById(R.id.date_text);
        weekText = (TextView) headerView.findViewById(R.id.week_text);
    }

    /**
     * Chooses the payload by inform reason: ConfigChanged sends configChangedList, RealDataChanged
     * sends dataList, and other reasons change nothing. The device id is the sender's bare
     * address, so "dev1@host/res" becomes "dev1@host".
     */
    public void updateDeviceStatus(CwmprpcIQ iq) {
        if (adapter != null) {
            if (iq.inform.reason == Inform.Reason.ConfigChanged)
                adapter.updateStatus(StringUtils.parseBareAddress(iq.getFrom()), iq.inform.configChangedList);
            else if (iq.inform.reason == Inform.Reason.RealDataChanged) {
                adapter.updateStatus(StringUtils.parseBareAddress(iq.getFrom()), iq.inform.dataList);
            }
        }
    }

    /**
     * Same adapter update as updateDeviceStatus, for callers that already have the id and the
     * values.
     */
    public void updateDeviceData(String devId, HashMap<String, String> data) {
        if (adapter != null) {
            adapter.updateStatus(devId, data);
        }
    }

    public void updateDevice(RosterItemDB entry) {
        if (adapter != null) {
            adapter.refreshItem(entry);
        }
    }

    /**
     * Clears and refills the adapter's own list, then notifies once and makes the list visible;
     * addAll throws on a null entries list.
     */
    public void setRosterItems(List<RosterItemDB> entries) {
        if (adapter != null) {
            adapter.getList().clear();
            adapter.getList().addAll(entries);
            adapter.notifyDataSetChanged();
            deviceList.setVisibility(View.VISIBLE);
        }
    }

    public void showWeather(WeatherInfo weatherInfo) {
        // weatherText stands for the whole header: once it is non-null, the other header fields
        // are used without checks.
        if (weatherText != null && weatherInfo != null) {
            cityText.setText(weatherInfo.currentCity);
            dateText.setText(weatherInfo.date);
            pm25Text.setText(weatherInfo.pm25);

            // City, date and PM2.5 are set even when there is no forecast; only the first
            // weather_data entry feeds the rest.
            if (weatherInfo.weather_data == null || weatherInfo.weather_data.size() == 0)
                return;

            WeatherInfo.WeatherData weatherData = weatherInfo.weather_data.get(0);

            temperatureCurText.setText(weatherInfo.subTemperatureCur(weatherData.date));
            temperatureDayText.setText(weatherData.temperature);
            weatherText.setText(weatherData.weather);

            // The week text keeps its old value when the entry has no date.
            if (weatherData.date != null) {
                String subWeek = weatherInfo.subWeek(weatherData.date);
                weekText.setText(subWeek);
            }

            // WeatherInfo reduces the day picture URL to the name that is matched against
            // WeatherString.
            String subWeatherPicureUrl = weatherInfo.subWeatherPicureUrl(weatherData.dayPictureUrl);

            // A picture name outside WeatherString, or none, leaves the icon as it is.
            WeatherString picture;
            try {
                picture = WeatherString.getWeatherString(subWeatherPicureUrl);
            } catch (IllegalArgumentException e) {
                return;
            }
            // Each constant maps to the drawable of the same name; a constant added without its
            // own case leaves the icon unchanged.
            switch (picture) {
                case qing:
                    weatherIcon.setImageResource(R.drawable.qing);
                    break;
                case yin:
                    weatherIcon.setImageResource(R.drawable.yin);
                    break;
                case baoyu:
                    weatherIcon.setImageResource(R.drawable.baoyu);
                    break;
                case bingbao:
                    weatherIcon.setImageResource(R.drawable.bingbao);
                    break;
                case dafeng:
                    weatherIcon.setImageResource(R.drawable.dafeng);
                    break;
                case daxue:
                    weatherIcon.setImageResource(R.drawable.daxue);
                    break;
                case dayu:
                    weatherIcon.setImageResource(R.drawable.dayu);
                    break;
                case dongyu:
                    weatherIcon.setImageResource(R.drawable.dongyu);
                    break;
                case duoyun:
                    weatherIcon.setImageResource(R.drawable.duoyun);
                    break;
                case fuchen:
                    weatherIcon.setImageResource(R.drawable.fuchen);
                    break;
                case leizhenyu:
                    weatherIcon.setImageResource(R.drawable.leizhenyu);
                    break;
                case leizhenyubingbao:
                    weatherIcon.setImageResource(R.drawable.leizhenyubingbao);
                    break;
                case mai:
                    weatherIcon.setImageResource(R.drawable.mai);
                    break;
                case wu:
                    weatherIcon.setImageResource(R.drawable.wu);
                    break;
                case xiaoxue:
                    weatherIcon.setImageResource(R.drawable.xiaoxue);
                    break;
                case xiaoyu:
                    weatherIcon.setImageResource(R.drawable.xiaoyu);
                    break;
                case yujiaxue:
                    weatherIcon.setImageResource(R.drawable.yujiaxue);
                    break;
                case zhenxue:
                    weatherIcon.setImageResource(R.drawable.zhenxue);
                    break;
                case zhenyu:
                    weatherIcon.setImageResource(R.drawable.zhenyu);
                    break;
                case zhongxue:
                    weatherIcon.setImageResource(R.drawable.zhongxue);
                    break;
                case baoxue:
                    weatherIcon.setImageResource(R.drawable.baoxue);
                    break;
                case zhongyu:
                    weatherIcon.setImageResource(R.drawable.zhongyu);
                    break;
            }
        }
    }

    public void showOfflineTips() {
        if (offlineTips != null) offlineTips.setVisibility(View.VISIBLE);
    }

    public void hideOfflineTips() {
        if (offlineTips != null) offlineTips.setVisibility(View.GONE);
    }


    /**
     * Dispatches on the clicked view's id; ids without a case are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_btn:
                showAddDeviceMenu();
                break;
            case R.id.offline_tips:
                FileOpener.openNetworkSettings(this.getActivity());
                break;
        }
    }

    /**
     * Created on the first showAddDeviceMenu call and reused for later ones, so the listener below
     * is set up only once.
     */
    private AddDeviceActionSheet addDevicePopup;

    public void showAddDeviceMenu() {
        if (addDevicePopup == null) {
            addDevicePopup = new AddDeviceActionSheet(getActivity(), new IndexListener() {
                @Override
                public void onIndexSelected(int resId) {
                    // photograph starts OnboardingActivity and from_photo_album starts
                    // BluetoothPairActivity, both with the slide transition from
                    // startActivityAnim; other ids do nothing.
                    switch (resId) {
                        case R.id.photograph:
                            startActivityAnim(OnboardingActivity.class);
                            break;

                        case R.id.from_photo_album:
                            // Builds the Intent from the context field that BaseFragment sets in
                            // onAttach.
                            startActivityAnim(new Intent(context, BluetoothPairActivity.class));
                            break;
                    }
                }
            });
        }

        addDevicePopup.show();
    }
}
