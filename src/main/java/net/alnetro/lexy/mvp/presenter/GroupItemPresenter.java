/*
 * Drives a screen for the members of one roster group. It loads the group's devices, asks each
 * online device for its air-purifier values, and sends power, mode and speed changes to them.
 * Loading and device calls run as Rx observables that switch from an IO thread to the main thread
 * through RxSchedulers, and each subscription is passed to addSubscription. Parameter reads and
 * writes go through a DevicePresenter, and a BleCwmprpcPresenter is attached next to it; both use
 * the activity as their view and are detached together with this presenter. While attached, it
 * also listens to the roster manager and refreshes the view when supported devices change.
 */
package net.alnetro.lexy.mvp.presenter;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.activity.GroupItemActivity;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.RosterView;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class GroupItemPresenter extends BasePresenter<RosterView> implements RosterItemsListener {

    /**
     * Helper that makes the actual get and set parameter calls; it is attached to the same
     * activity as this presenter.
     */
    private final DevicePresenter paramManager;
    /**
     * Only attached and detached here; no other method in this class calls it.
     */
    private final BleCwmprpcPresenter lifecycleHelper;

    /**
     * Both helpers are attached at construction, before attachView runs on this presenter, so they
     * are usable as soon as the object exists.
     */
    public GroupItemPresenter(GroupItemActivity deviceManage_activity) {
        paramManager = new DevicePresenter();
        paramManager.attachView(deviceManage_activity);

        lifecycleHelper = new BleCwmprpcPresenter();
        lifecycleHelper.attachView(deviceManage_activity);
    }

    @Override
    public void attachView(RosterView mvpView) {
        super.attachView(mvpView);
        // Because the listener is registered here, roster callbacks can reach the view only
        // between attachView and detachView.
        ManagerFactory.getRosterManager().addRosterItemsListener(this);
    }

    @Override
    public void detachView() {
        // The helpers are detached first, then the roster listener added in attachView is removed,
        // and only after that does the base class detach.
        paramManager.detachView();
        lifecycleHelper.detachView();

        ManagerFactory.getRosterManager().removeRosterItemsListener(this);
        super.detachView();
    }

    /**
     * Loads the supported devices of one group and shows them. onStart shows the empty tip before
     * any work; a null groupName emits nothing, so in that case the tip is the only view call.
     */
    public void loadGroupMembers(final String groupName) {
        Observable<List<RosterItemDB>> observable = Observable.create(new Observable.OnSubscribe<List<RosterItem>>() {

            @Override
            public void call(Subscriber<? super List<RosterItem>> o) {
                if (!o.isUnsubscribed() && groupName != null) {
                    List<RosterItem> data = new ArrayList<>();
                    // Copying into a new list gives the map step its own list instead of the
                    // manager's.
                    data.addAll(ManagerFactory.getRosterManager().getRosterItemsByGroupName(groupName));
                    o.onNext(data);
                }
            }
        }).map(new Func1<List<RosterItem>, List<RosterItemDB>>() {
            @Override
            public List<RosterItemDB> call(List<RosterItem> list) {
                List<RosterItemDB> items = new ArrayList<>();
                for (RosterItem item : list) {
                    // Items whose device type is not group-capable are dropped, so a group of
                    // three devices with one unsupported type shows two.
                    if (RosterItemDB.isSupportGroup(item.devicetype)) {
                        items.add(new RosterItemDB(item));
                    }
                }
                return items;
            }
        });

        addSubscription(observable.compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<List<RosterItemDB>>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        view.showEmptyTip();
                    }

                    @Override
                    public void onValue(List<RosterItemDB> list) {
                        view.showRosterList(list);
                        view.showEmpty();
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        super.onLinkusError(e);
                        // On failure the view gets showLoading and then showEmpty, and no roster
                        // list is shown.
                        view.showLoading();
                        view.showEmpty();
                    }
                }));
    }

    /**
     * Sends a state request for every item; each item starts its own subscription.
     */
    public void sendStatusToAll(List<RosterItemDB> rosterList) {
        for (RosterItemDB rosterItem : rosterList) {
            queryItemState(rosterItem);
        }
    }

    public void queryItemState(RosterItemDB rosterItem) {
        // Offline items are drawn at once from their cached fields; only online items cost a
        // network query.
        if (!rosterItem.isOnline()) {
            view.showRosterItem(rosterItem);
        } else {
            queryParameters(rosterItem);
        }
    }

    public void queryParameters(final RosterItemDB rosterItem) {
        Log.d("sendGetParamterValues", "sendGetParamterValues");
        // Seven keys are requested in one call: power, mode, speed, PM2.5 and three filter times.
        String[] keys = new String[]{DeviceKeys.AIR_PURIFIER_POWER_KEY, DeviceKeys.AIR_PURIFIER_MODE_KEY, DeviceKeys.AIR_PURIFIER_SPEED_KEY,
                DeviceKeys.AIR_PURIFIER_PM25_KEY, DeviceKeys.AIR_PURIFIER_FILTER1_TIME_KEY, DeviceKeys.AIR_PURIFIER_FILTER2_TIME_KEY,
                DeviceKeys.AIR_PURIFIER_FILTER3_TIME_KEY,};
        // getDeviceParameters is typed as Object here, so the result is cast to an observable of
        // key-to-value maps before subscribing.
        Object obj = paramManager.getDeviceParameters(rosterItem, keys);
        addSubscription(((Observable<HashMap<String, String>>) obj).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<HashMap<String, String>>() {

                    @Override
                    public void onValue(HashMap<String, String> values) {
                        // Values are keyed by the item's LID so the view can match them to the
                        // right row.
                        view.showRosterDetail(rosterItem.LID, values);
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        super.onLinkusError(e);
                        Log.d("rosteritem", "sendGetParamterValues:" + e.getMessage());
                        // A failed query replaces the row's name text with a fixed message instead
                        // of showing values.
                        view.updateRosterName(rosterItem.LID, "请求服务器超时");
                    }
                }));
    }

    /**
     * 向，rosterList设置windSpeed
     */
    public void setWindSpeed(int windSpeed, List<RosterItemDB> rosterList) {
        // One map is built, and the same instance is passed to every send in the loop.
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put(DeviceKeys.AIR_PURIFIER_SPEED_KEY, String.valueOf(windSpeed));

        // A null or empty list returns before any request is made.
        if (rosterList == null || rosterList.size() == 0) return;
        for (RosterItemDB rosterItem : rosterList) {
            if (!rosterItem.isOnline()) {
                continue;
            }
            // Example: setWindSpeed(4, list) maps to the high-speed label. An item already showing
            // that label is skipped, and every other online item gets one request.
            if (isWindSpeedChanged(windSpeed, rosterItem)) {
                sendParameters(rosterItem, kvs);
            }
        }
    }

    /**
     * 判断此次的风速设置和原来的风速设置是否相同
     */
    private boolean isWindSpeedChanged(int windSpeed, RosterItemDB rosterItem) {
        // Speeds 2, 3 and 4 map to the low, medium and high labels stored on the item, so the
        // check compares display labels, not numbers.
        String string = "";
        switch (windSpeed) {
            case 2:
                string = "风速-低";
                break;
            case 3:
                string = "风速-中";
                break;
            case 4:
                string = "风速-高";
                break;
        }
        return !rosterItem.windSpeed.equals(string);
    }


    public void setPower(int power, List<RosterItemDB> rosterList) {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put(DeviceKeys.AIR_PURIFIER_POWER_KEY, String.valueOf(power));

        if (rosterList == null || rosterList.size() == 0) return;
        for (RosterItemDB rosterItem : rosterList) {
            if (!rosterItem.isOnline()) {
                continue;
            }
            // Only online items whose stored power label differs are sent, so pressing the same
            // state again makes no requests.
            if (isPowerChanged(power, rosterItem)) {
                sendParameters(rosterItem, kvs);
            }
        }
    }

    /**
     * 判断改动前后的power是否相同
     */
    private boolean isPowerChanged(int power, RosterItemDB rosterItem) {
        // Any value other than 1 is treated as off, and calling equals on the literal lets a null
        // stored power count as changed.
        String string = power == 1 ? "开" : "关";
        return !string.equals(rosterItem.power);
    }

    public void setMode(int mode, List<RosterItemDB> rosterList) {
        HashMap<String, String> kvs = new HashMap<>();
        kvs.put(DeviceKeys.AIR_PURIFIER_MODE_KEY, String.valueOf(mode));

        if (rosterList == null || rosterList.size() == 0) return;
        for (RosterItemDB rosterItem : rosterList) {
            if (!rosterItem.isOnline()) {
                continue;
            }
            if (isModeChanged(mode, rosterItem)) {
                sendParameters(rosterItem, kvs);
            }
        }
    }

    /**
     * 判断改动前后的mode是否相同
     */
    private boolean isModeChanged(int mode, RosterItemDB rosterItem) {
        String string = "";
        // Modes 1, 2 and 3 map to the smart, fast and silent mode labels stored on the item.
        switch (mode) {
            case 1:
                string = "智能模式";
                break;
            case 2:
                string = "极速模式";
                break;
            case 3:
                string = "静音模式";
                break;
        }
        // Like the power check, comparing from the label side lets a null stored mode count as
        // changed instead of throwing.
        return !string.equals(rosterItem.mode);
    }


    /**
     * 发送所有的设体值
     */
    public void sendParameters(final RosterItemDB rosterItem, HashMap<String, String> kvs) {
        // The 300 ms delay holds back the result of the set call before it reaches the main
        // thread. On success the row's name override is cleared with null; on failure the row
        // shows the error message.
        addSubscription(paramManager.setDeviceParameters(rosterItem, kvs).delay(300L, TimeUnit.MILLISECONDS).compose(RxSchedulers
                .ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onValue(Boolean success) {
                view.updateRosterName(rosterItem.LID, null);
            }

            @Override
            public void onLinkusError(LinkusException e) {
                super.onLinkusError(e);
                view.updateRosterName(rosterItem.LID, e.getMessage());
            }
        }));
    }


    // ==================================================================================
    // **********************************RosterItemsListener************************************
    // ==================================================================================

    @Override
    public void presenceChange(RosterItem rosterItem) {
        Log.d("roster", "presenceChange() " + rosterItem.name);
        // A presence change for a supported device updates just that entry and does not reload the
        // page.
        if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
            view.showRosterEntry(new RosterItemDB(rosterItem));
        }
    }

    @Override
    public void rosterItemAdded(ArrayList<RosterItem> rosterItems) {
        Log.d("roster", "rosterItemAdded() ");
        for (RosterItem rosterItem : rosterItems) {
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                // One supported item in the batch is enough; the break keeps the view from being
                // asked to reload once per item.
                view.showRosterPage(null);
                break;
            }
        }
    }

    @Override
    public void rosterItemUpdated(ArrayList<RosterItem> rosterItems) {
        Log.d("roster", "rosterItemUpdated() ");
        for (RosterItem rosterItem : rosterItems) {
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                // Same rule as rosterItemAdded: at most one page refresh per batch.
                view.showRosterPage(null);
                break;
            }
        }
    }

    @Override
    public void rosterItemRemoved(ArrayList<RosterItem> rosterItems) {
        Log.d("roster", "rosterItemRemoved() ");
        for (RosterItem rosterItem : rosterItems) {
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                // Same rule as rosterItemAdded: at most one page refresh per batch.
                view.showRosterPage(null);
                break;
            }
        }
    }
}
