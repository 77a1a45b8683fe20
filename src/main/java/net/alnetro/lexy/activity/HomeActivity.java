/*
 * Runs the home screen, which shows a device list built from the presenter's roster, a weather
 * header above the list, an add button below it, and a tip that appears while the user is not
 * logged in. The HomePresenter loads roster and weather data and reports back through the view
 * methods here. The roster view methods hand on to the listener methods, which update the
 * DeviceListAdapter. Live device data arrives either as CWMP-RPC informs or as data maps keyed by
 * bare JID, and both are pushed into the adapter. onCreate must bind the weather views and the
 * adapter first, because the callbacks use these fields directly. Each resume while logged in
 * triggers a refresh.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.DeviceListAdapter;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.ConnectionHelper;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.util.StringUtils;

public class HomeActivity extends BaseActivity implements View.OnClickListener,
        net.alnetro.lexy.mvp.view.UpdateView, net.alnetro.lexy.mvp.view.HomeView,
        net.alnetro.lexy.mvp.view.listener.CwmprpcListener,
        net.alnetro.lexy.mvp.view.listener.PresenceListener,
        net.alnetro.lexy.mvp.view.listener.RosterListener {

    private static LinkusLogger logger = LinkusLogger.getLogger(HomeActivity.class.getName());
    /**
     * Set only when the activity starts without saved state. It is cleared after the first-launch
     * refresh, so that refresh runs at most once per fresh creation.
     */
    private boolean firstLoad = false;
    private View offlineTipsView;
    private ListView devicesList = null;
    private View footerView;
    private View addButton;
    private DeviceListAdapter deviceAdapter = null;
    private TextView temperatureCurText;   // 当前温度
    private TextView temperatureDayText;   // 日间温度
    private ImageView weatherIcon;
    private TextView weatherText;
    private TextView pm25Text;
    private TextView cityText;
    private TextView dateText;
    private TextView weekText;

    @Override
    public net.alnetro.lexy.mvp.base.BasePresenter getPresenter() {
        return createPresenter();
    }

    @Override
    protected net.alnetro.lexy.mvp.base.BaseView getView() {
        return this;
    }

    public net.alnetro.lexy.mvp.presenter.HomePresenter createPresenter()
    {
        return new net.alnetro.lexy.mvp.presenter.HomePresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // A null bundle means a fresh start rather than a recreation, so only a fresh start earns
        // the extra first-launch refresh.
        if (null == savedInstanceState) {
            firstLoad = true;
        }

        LayoutInflater inflater = getLayoutInflater();
        // Header and footer are inflated without a parent and added to the list before setAdapter
        // is called below.
        View headerView = inflater.inflate(R.layout.device_list_header, null);
        footerView = inflater.inflate(R.layout.device_list_foot, null);
        addButton = footerView.findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        devicesList = (ListView) findViewById(R.id.devices_list);
        if (devicesList != null) {
            devicesList.addHeaderView(headerView);
            devicesList.addFooterView(footerView);
        }

        initWeatherViews(headerView);
        // offline tips
        offlineTipsView = findViewById(R.id.offline_tips);
        if (offlineTipsView != null) {
            offlineTipsView.setOnClickListener(this);
        }
        // The adapter is given the presenter's roster list once. The roster callbacks later pass
        // no new list; they only call notifyDataSetChanged.
        deviceAdapter = new DeviceListAdapter(this, ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).getRosterItems());
        deviceAdapter.setListView(devicesList);
        devicesList.setAdapter(deviceAdapter);

        ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).queryAllRosterItems();
        super.setBackVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection manager's login state chooses the branch. showLoggedIn hides the offline
        // tip and refreshes, while showLoggedOut only shows the tip.
        if (ManagerFactory.getConnectionManager().isLogin()){
            showLoggedIn();
        } else {
            showLoggedOut();
        }
    }

    /**
     * Adds a presenter refresh on the first login after a fresh creation, then clears the flag.
     * This runs before the unconditional refresh in showLoggedIn.
     */
    private void refreshIfFirstLaunch(){
        if (firstLoad){
            ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).refresh();
            firstLoad = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initWeatherViews(View v) {
        temperatureCurText = (TextView) v.findViewById(R.id.temperature_cur_text);
        temperatureDayText = (TextView) v.findViewById(R.id.temperature_day_text);
        weatherIcon = (ImageView) v.findViewById(R.id.weather_icon);
        weatherText = (TextView) v.findViewById(R.id.weather_text);
        pm25Text = (TextView) v.findViewById(R.id.pm25_cur_text);
        cityText = (TextView) v.findViewById(R.id.city_text);
        dateText = (TextView) v.findViewById(R.id.date_text);
        weekText = (TextView) v.findViewById(R.id.week_text);
    }

    @Override
    public void showUpdate(ApkVersionInfo apkInfo) {
        LogoutDialogHelper.showUpdateDialog(HomeActivity.this, apkInfo);
    }

    @Override
    public void onCwmprpc(CwmprpcIQ iq) {
        // Informs without an inform body are ignored. ConfigChanged sends the changed-config list
        // and RealDataChanged sends the data list, and every other reason is dropped. The row is
        // keyed by the sender's bare JID, so "robot@host/res" becomes "robot@host".
        if (iq.inform != null){
            if (iq.inform.reason == Inform.Reason.ConfigChanged)
                deviceAdapter.updateStatus(StringUtils.parseBareAddress(iq.getFrom()), iq.inform.configChangedList);
            else if (iq.inform.reason == Inform.Reason.RealDataChanged)
                deviceAdapter.updateStatus(StringUtils.parseBareAddress(iq.getFrom()), iq.inform.dataList);
        }
    }

    @Override
    public void onDataChanged(String jid, HashMap<String, String> dataMap) {
        // The JID here is passed through unchanged, so callers must supply the same bare form the
        // adapter keys rows by.
        deviceAdapter.updateStatus(jid, dataMap);
    }

    @Override
    public void onPresenceChanged(RosterItemDB robotDB) {
        // The adapter row is redrawn first, and then the presenter is asked to refresh that one
        // device.
        deviceAdapter.refreshItem(robotDB);
        ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).refreshDevice(robotDB);
        Log.d("HomeActivity", "presenceChange:" + robotDB.devicetype + " mode:" + robotDB.mode + " status:" + robotDB.chargingStatus);
    }

    @Override
    public void onRosterLoaded(List<RosterItemDB> rosterItemDBs) {
        // Only a full load also asks the presenter to refresh the loaded devices. Updates and
        // removals below just redraw the list.
        deviceAdapter.notifyDataSetChanged();
        ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).refreshDevices(rosterItemDBs);
    }

    @Override
    public void onRosterUpdated(List<RosterItemDB> rosterItemDBs) {
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRosterRemoved(List<RosterItemDB> rosterItemDBs) {
        deviceAdapter.notifyDataSetChanged();
    }

    // HomePresenter calls its view by the WeatherView names; they hand on to this screen's own.
    @Override
    public void showRosterPage(List<RosterItemDB> rosterItemDBs) {
        onRosterLoaded(rosterItemDBs);
    }

    @Override
    public void showRosterEntry(RosterItemDB rosterItemDB) {
        onPresenceChanged(rosterItemDB);
    }

    @Override
    public void showRosterSearch(List<RosterItemDB> rosterItemDBs) {
        onRosterUpdated(rosterItemDBs);
    }

    @Override
    public void showRosterFiltered(List<RosterItemDB> rosterItemDBs) {
        onRosterRemoved(rosterItemDBs);
    }

    @Override
    public void showWeatherExtras(String jid, HashMap<String, String> dataMap) {
        onDataChanged(jid, dataMap);
    }

    /**
     * Each constant is named like a weather picture name in lower case. For example, "Duoyun"
     * lowercases to "duoyun" and resolves to duoyun through valueOf.
     */
    public static enum WeatherString
    {
        qing, yin, baoyu, bingbao, dafeng, daxue, dayu, dongyu,
        duoyun, fuchen, leizhenyu, leizhenyubingbao, mai, wu, xiaoxue,
        xiaoyu, yujiaxue, zhenxue, zhenyu, zhongxue, baoxue, zhongyu;
        public static WeatherString getWeatherString(String str) {
            return WeatherString.valueOf(str.toLowerCase());
        }
    }

    @Override
    public void showWeather(WeatherInfo weatherInfo) {
        // A null weatherText means the header views were never bound. In that case, or with no
        // weather info, nothing is shown.
        if (weatherText == null || weatherInfo == null) {
            return;
        }
        cityText.setText(weatherInfo.currentCity);
        dateText.setText(weatherInfo.date);
        pm25Text.setText(weatherInfo.pm25);
        // City, date and PM2.5 are already set at this point, so an empty forecast list still
        // updates those three and leaves the rest as before.
        if (weatherInfo.weather_data == null || weatherInfo.weather_data.size() == 0) {
            return;
        }
        // Only the first forecast entry fills the header.
        WeatherInfo.WeatherData weather_day = weatherInfo.weather_data.get(0);
        temperatureCurText.setText(weatherInfo.subTemperatureCur(weather_day.date));
        temperatureDayText.setText(weather_day.temperature);
        weatherText.setText(weather_day.weather);
        String week = null;
        // Without a date the week label keeps its previous text.
        if (weather_day.date != null) {
            week = weatherInfo.subWeek(weather_day.date);
            weekText.setText(week);
        }
        // The picture name is cut out of the day picture URL and then matched against
        // WeatherString.
        String day_picture_url = weatherInfo.subWeatherPicureUrl(weather_day.dayPictureUrl);
        // An unrecognised or missing picture name (valueOf throws for it) leaves the icon as it is.
        WeatherString picture;
        try {
            picture = WeatherString.getWeatherString(day_picture_url);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Each constant selects the drawable of the same name.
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
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Every key event is passed on to super.onKeyDown, which tracks back so onBackPressed runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the base activity.
        super.onBackPressed();
    }

    @Override
    protected void onReconnected() {
        // After the base class handles the reconnect, the device states are refreshed.
        super.onReconnected();
        refreshDeviceState();
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
    }

    @Override
    public void showLoggedOut() {
        // The offline tip stays visible until showLoggedIn hides it, and tapping it triggers a
        // reconnect.
        offlineTipsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoggedIn() {
        // Hiding the tip comes before the refreshes, so the list is shown even while data is still
        // loading.
        offlineTipsView.setVisibility(View.GONE);
        refreshIfFirstLaunch();
        ((net.alnetro.lexy.mvp.presenter.HomePresenter)presenter).refresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.offline_tips:
                // The application context is passed so the reconnect is not tied to this activity.
                ConnectionHelper.reconnect(getApplicationContext());
                break;
            case R.id.add_btn:
                // The footer's add button opens device onboarding.
                launchActivity(OnboardingSelectDeviceActivity.class);
                break;
            default:
                break;
        }
    }
}
