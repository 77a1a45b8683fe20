/*
 * Drives the home tab. It finds the city with the AMap location client and fetches that city's
 * weather. It also refreshes device types, the user profile and the update check, and reads live
 * parameters for online devices. It passes the saved BLE device ids to BleManager to start
 * auto-connect scanning. Each network or database call runs in an RxJava Observable that is moved
 * from an I/O thread to the main thread, and each subscription is registered through
 * addSubscription. Four helper presenters are attached to the activity only by the one-argument
 * constructor, and detachView detaches all of them and stops location.
 */
package net.alnetro.lexy.mvp.presenter;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.WeatherView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.UserInfo;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;

public class HomePresenter extends RosterPresenter<WeatherView> {

    private static LinkusLogger LOG = LinkusLogger.getLogger(HomePresenter.class.getName());
    /**
     * Runs the update check that refresh starts.
     */
    private CheckUpdatePresenter<HomeTabActivity> activityHelper = new CheckUpdatePresenter<>();
    private final LoginStatusPresenter<HomeTabActivity> rosterHelper = new LoginStatusPresenter<>();
    private final BleCwmprpcPresenter deviceHelper = new BleCwmprpcPresenter();
    /**
     * Supplies the parameter Observable that loadDeviceStatus subscribes to.
     */
    private final DevicePresenter connectionHelper = new DevicePresenter<>();
    /**
     * Created lazily by startLocation and destroyed and nulled by stopLocation, so the next
     * startLocation builds and configures a fresh client.
     */
    private AMapLocationClient locationClient;
    /**
     * City from the last successful location fix.
     */
    private String city;

    public HomePresenter(HomeTabActivity activity) {
        // This helper gets the activity cast to BaseView, while the other three take it directly.
        connectionHelper.attachView((BaseView) activity);
        activityHelper.attachView(activity);
        rosterHelper.attachView(activity);
        deviceHelper.attachView(activity);
    }

    /**
     * Without the tab screen the helpers stay unattached.
     */
    public HomePresenter() {
    }

    @Override
    public void attachView(WeatherView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        // Helpers and location are released before the base detach.
        activityHelper.detachView();
        rosterHelper.detachView();
        connectionHelper.detachView();
        deviceHelper.detachView();
        stopLocation();
        super.detachView();
    }

    /**
     * 开启定位
     */
    public void startLocation() {
        // Only the first call, or the first after stopLocation, configures the options and the
        // listener. Later calls just restart the existing client.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(LinkusApplication.getInstance());
            //初始化定位参数
            AMapLocationClientOption option = new AMapLocationClientOption();
            //设置定位模式为高精度模式
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位间隔,单位毫秒
            option.setInterval(2000);
            // High-accuracy fixes every 2000 ms keep arriving until stopLocation runs, and the
            // weather success path is what calls it.
            locationClient.setLocationOption(option);
            //设置定位监听
            locationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    // A zero error code marks a good fix. Failed fixes are ignored and the client
                    // keeps polling.
                    if (location != null && location.getErrorCode() == 0) { // 定位成功
                        city = location.getCity();
                        // Every good fix that arrives before weather has loaded starts another
                        // weather request, one roughly every two seconds.
                        loadWeather(city);
                    }
                }
            });
        }
        //启动定位
        locationClient.startLocation();
    }

    /**
     * 关闭定位
     */
    private void stopLocation() {
        // After the first call the field is null, so repeated calls do nothing.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
    }


    /**
     * 请求天气信息
     * @param cityName
     */
    public void loadWeather(final String cityName) {
        Observable<WeatherInfo> weatherInfoObservable = Observable.create(new Observable.OnSubscribe<WeatherInfo>() {
            @Override
            public void call(Subscriber<? super WeatherInfo> subscriber) {
                try {
                    // Runs on the I/O side of ioToMainTransformer. Only a LinkusException is
                    // forwarded to onError, and onCompleted is never sent.
                    WeatherInfo weatherInfo = ApiFactory.getFeedbackApi().getWeatherInfo(cityName);
                    subscriber.onNext(weatherInfo);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        });
        addSubscription(weatherInfoObservable.compose(RxSchedulers.<WeatherInfo> ioToMainTransformer())
                .subscribe(new LinkusSubscriber<WeatherInfo>() {
                    @Override
                    public void onValue(WeatherInfo weatherInfo) {
                        view.showWeather(weatherInfo);
                        // Location stops only once weather is shown. A failed request leaves the
                        // client running, so the next fix retries.
                        stopLocation();
                    }

                    @Override
                    public void onLinkusError(LinkusException exception) {}
                }));
    }

    public void loadDeviceList() {
        Observable<Void> deviceListObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    ArrayList<DeviceType> deviceList = ApiFactory.getDeviceApi().getDeviceTypes();
                    // A null list leaves the stored device types untouched but still signals the
                    // subscriber.
                    if (null != deviceList) {
                        // On the first load the types are saved before every roster row has its
                        // display name reset and written back, so setDisplayName runs with the
                        // types already stored. The roster is then queried again.
                        if (AppDataManager.getInstance().getDeviceTypes() == null) {
                            AppDataManager.getInstance().saveDeviceTypes(deviceList);
                            for (RosterItemDB item : DaoFactory.getRosterDao().loadAll()) {
                                item.setDisplayName();
                                DaoFactory.getRosterDao().update(item);
                            }
                            // HomePresenter.super reaches the RosterPresenter query from inside
                            // the anonymous class, and it runs on the I/O thread.
                            HomePresenter.super.queryAllRosterItems();
                        } else {
                            AppDataManager.getInstance().saveDeviceTypes(deviceList);
                        }
                    }
                    // The null value only marks that the side effects are done, and the subscriber
                    // ignores it.
                    subscriber.onNext(null);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        });

        addSubscription(deviceListObservable.compose(RxSchedulers.<Void> ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                    @Override
                    public void onValue(Void aVoid){}

                    @Override
                    public void onLinkusError(LinkusException exception) {}
                }));
    }

    /**
     * 获取UserInfo，并更新AppDataManager现在保存的User
     *
     */
    public void loadUserInfo() {
        Observable<Void> deviceListObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    UserInfo userInfo = ManagerFactory.getRosterManager().getUserInfo();
                    User currentUser = LinkusApplication.getCurrentUser();
                    /* 把UserInfo里面的数据合并到currentUser里面 */
                    currentUser.setUserInfo(userInfo);
                    // The merged current user is saved before the login-history entry is added.
                    AppDataManager.getInstance().saveLoggedUser(currentUser);
                    // The history entry is a new User built from username, JID and uid, plus the
                    // avatar URL and mobile from the fetched UserInfo.
                    User loginUser = new User(currentUser.username, currentUser.JID, currentUser.uid);
                    loginUser.avatarUrl = userInfo.avatarUrl;
                    loginUser.mobile = userInfo.mobile;
                    AppDataManager.getInstance().addLoginHistory(loginUser);
                    subscriber.onNext(null);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        });

        addSubscription(deviceListObservable.compose(RxSchedulers.<Void> ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                    @Override
                    public void onValue(Void aVoid) {}

                    @Override
                    public void onLinkusError(LinkusException exception) {}
                }));
    }

    public void loadDeviceStatus(final RosterItemDB item) {
        String[] keys;

        // Robot cleaners are tested first. The second-generation cleaner uses the _KEY names and
        // the other cleaner the _ATTR names, each with five keys: power, reservation, charge
        // status, mode and battery life.
        if (item.isRobotCleanerDevice()) {
            if (item.isRobotCleaner2Device()) {
                keys = new String[]{DeviceKeys.ROBOT_POWER_KEY, DeviceKeys.ROBOT_RESERVE_KEY
                        , DeviceKeys.ROBOT_CHARGE_STATUS_KEY, DeviceKeys.ROBOT_MODE_KEY, DeviceKeys.ROBOT_BATTERY_LIFE_KEY};
            } else {
                keys = new String[]{DeviceKeys.ROBOT_POWER_ATTR, DeviceKeys.ROBOT_RESERVATION_ATTR
                        , DeviceKeys.ROBOT_CHARGING_STATUS_ATTR, DeviceKeys.ROBOT_MODE_ATTR, DeviceKeys.ROBOT_BATTERY_LIFE_ATTR};
            }
        } else if (item.isAirPurifierDevice()) {
            keys = new String[]{DeviceKeys.AIR_PURIFIER_POWER, DeviceKeys.AIR_PURIFIER_WORKING_MODE};
        } else if (item.isAirPurifier2Device()) {
            // Reached only when isAirPurifierDevice is false.
            keys = new String[]{DeviceKeys.AIR_PURIFIER_POWER_KEY, DeviceKeys.AIR_PURIFIER_MODE_KEY};
        } else {
            /* 未知类型*/
            return;
        }

        // Only a matched device type gets here, because any other type returned above without a
        // request.
        Observable<HashMap<String, String>> observable = connectionHelper.getDeviceParameters(item, keys);

        addSubscription(observable.compose(RxSchedulers.<HashMap<String, String>> ioToMainTransformer())
                .subscribe(new LinkusSubscriber<HashMap<String, String>>() {
                    @Override
                    public void onValue(HashMap<String, String> map) {
                        if (null != map) {
                            // The values reach the view tagged with the item's LID, and a null map
                            // is skipped.
                            view.showWeatherExtras(item.LID, map);
                        }
                    }

                    @Override
                    public void onLinkusError(LinkusException exception) {}
                }));
    }

    /**
     * 刷新全部UI数据
     */
    public void refresh() {
        loadDeviceList();
        // The update check runs between the two loads, but none of the three waits for another.
        activityHelper.checkUpdate(LinkusApplication.getInstance(), false);
        loadUserInfo();
    }

    /**
     * One status request per item. An empty list does nothing.
     */
    public void refreshDevices(List<RosterItemDB> onlineItems) {
        for (RosterItemDB item : onlineItems) {
            refreshDevice(item);
        }
    }

    /**
     * 刷新设备
     *
     * @param item 设备DBItem
     */
    public void refreshDevice(RosterItemDB item) {
        // Offline items are skipped, so a mixed list queries only the online ones.
        if (item.isOnline()) loadDeviceStatus(item);
    }

    /**
     * 从数据库中查询信任列表
     *
     */
    public void loadTrustList() {
        addSubscription(Observable.create(new Observable.OnSubscribe<Set<String>>() {
            @Override
            public void call(Subscriber<? super Set<String>> subscriber) {
                // Skips the database read if the subscriber has already unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(DaoFactory.getRosterDao().getBleDeviceIds());
                }
            }
        }).compose(RxSchedulers.<Set<String>> ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Set<String>>() {
                    @Override
                    public void onValue(Set<String> list) {
                        // The id set is handed over even when null or empty. Scanning starts only
                        // for a non-empty set.
                        BleManager.getInstance().setAddedDeviceIds(list);
                        if (list != null && list.size() != 0) {
                            /* 启动BLE扫描操作 */
                            BleManager.getInstance().startAutoConnectScan();
                        } else {
                            LOG.d("trustList is null or size is 0");
                        }
                    }
                }));
    }

}
