/*
 * Drives adding a device to the user's Wi-Fi and reporting the outcome to the server. After a
 * screen attaches, the presenter collects router and phone network data through loadWifiInfo or
 * setRouterInfo; setRouterInfo also registers a Wi-Fi change receiver. One of two start methods
 * then runs the onboarding SDK call on an io thread. Device lookups are polled every 3s on a
 * two-thread scheduler with a 60s timeout. Polling begins 11s after startOnboarding, or right
 * after the receiver sees the phone back on the router and performs the handshake. Success,
 * failure and timeout all end in onBoardingListener, which stops onboarding, cancels polling,
 * updates the view on the main thread and posts a result log.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.bean.QueryDeviceQrInfoParams;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.OnboardingView;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;
import net.alnetro.linkus.sdk.onboarding.OnBoardingListener;
import net.alnetro.linkus.sdk.onboarding.OnboardingManager;
import net.alnetro.linkus.sdk.onboarding.WifiHelper;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;

/**
 * Presenter for onboarding flow operations.
 * Starts onboarding in the background, polls the server for the device every 3s and gives up after 60s.
 */
public class OnboardingPresenter extends BasePresenter<OnboardingView> {

    /**
     * Router network the device should join; read by the start calls, the MD5 query and every
     * result report. routerSsid must be non-null before the receiver handles an onboarding
     * broadcast, since equalsIgnoreCase is called on it.
     */
    public String routerSsid = null;
    public String routerPassword = null;
    public String routerBssid = null;

    /**
     * Dotted IPv4 string of the phone; if it is empty when onBoardingError runs, a phone-IP error
     * is reported instead of the SDK's code.
     */
    public String phoneIp = null;
    /**
     * SSID of the device's own network; set by loadWifiInfo or by any prefix match in
     * matchDeviceSsid, and parsed into query params when no device JSON was delivered.
     */
    public String deviceSsid = null;

    public WifiHelper wifiHelper = null;
    /**
     * Set true only by startDirectOnboarding and cleared by the success and error callbacks; it
     * switches NetChangeReceiver between tracking deviceConnected and waiting for the router
     * handshake.
     */
    public boolean onboarding = false;
    /**
     * Limits the handshake to once per direct onboarding run; once set, later broadcasts are
     * ignored until startDirectOnboarding resets it.
     */
    private boolean handshakeDone = false;
    public boolean deviceConnected = false;

    /**
     * Mode label from the constructor, copied into each OnboardingResult.
     */
    private String onboardingMode;
    /**
     * Server timestamp taken at start, sent as onboarding_start with every device query.
     */
    private long lastServerTime;
    private ScheduledExecutorService executor;
    /**
     * Only the most recently scheduled polling and timeout futures are kept, so
     * cancelScheduledTasks reaches only that pair.
     */
    private ScheduledFuture queryTask;
    private ScheduledFuture timeoutTask;
    private NetChangeReceiver netChangeReceiver;
    /**
     * Device JSON from the SDK's reconnect callback; when present, queryDeviceParams builds the
     * query from it instead of from deviceSsid.
     */
    private String pendingDeviceJson;

    /**
     * The polling and timeout tasks call these methods from executor threads, so each view call is
     * posted through runOnMainThread.
     */
    private OnBoardingListener onBoardingListener = new OnBoardingListener() {
        @Override
        public void onBoardingTimeout() {

        }

        // The search and confirm steps only ask the view to run initPresenter, posted to the main
        // thread.
        @Override
        public void onSendDeviceSearchData() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getView().initPresenter();
                }
            });
        }

        @Override
        public void onSendDeviceConfirmData() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getView().initPresenter();
                }
            });
        }

        @Override
        public void onWaitingReconnectWiFi() {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getView().showWaitingReconnect();
                }
            });
        }

        @Override
        public void onWaitingReconnectWiFi(String deviceInfoJson) {
            super.onWaitingReconnectWiFi(deviceInfoJson);
            // Kept so queryDeviceParams, which runs after the handshake, can build its query from
            // this JSON.
            pendingDeviceJson = deviceInfoJson;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getView().showWaitingReconnect();
                }
            });
        }

        @Override
        public void onBoardingError(OnboardingManager.ErrorCode jsonObject) {
            // Onboarding and polling are stopped before anything is reported, so no further query
            // task can report a second outcome.
            onboarding = false;
            ManagerFactory.getOnboardingManager().stopOnBoarding();
            cancelScheduledTasks();

            // These defaults cover a null code, as sent by the timeout task, and any unlisted
            // code. For example null stays ERROR_CODE_TIMEOUT with "Onboarding timeout", while
            // ONBD_RS_ADDRESS_GET_FAIL becomes ERROR_CODE_ADDRESS_GET_FAIL.
            int err_code = OnboardingResult.ERROR_CODE_TIMEOUT;
            String err_msg = "Onboarding timeout";
            if (jsonObject != null) {
                switch (jsonObject) {
                    case ONBD_RS_ADDRESS_BIND_FAIL:
                        err_code = OnboardingResult.ERROR_CODE_ADDRESS_BIND_FAIL;
                        err_msg = "Address bind fail";
                        break;

                    case ONBD_RS_ADDRESS_GET_FAIL:
                        err_code = OnboardingResult.ERROR_CODE_ADDRESS_GET_FAIL;
                        err_msg = "Address get fail";
                        break;

                    default:
                        break;
                }
            }
            // Checked last, so an empty phoneIp overrides whatever code was chosen above; a bind
            // failure with phoneIp "" is reported as ERROR_CODE_GET_PHONE_IP_FAIL.
            if (TextUtils.isEmpty(phoneIp)) {
                err_msg = "Phone ip is null!";
                err_code = OnboardingResult.ERROR_CODE_GET_PHONE_IP_FAIL;
            }
            reportOnboardingResult(err_code, err_msg, "");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getView().showOnboardingFailed();
                }
            });
        }

        @Override
        public void onBoardingSuccess(String deviceInfoJson) {
            // Called by the polling task once for each element of a returned array; it stops
            // onboarding and cancels polling before parsing.
            onboarding = false;
            ManagerFactory.getOnboardingManager().stopOnBoarding();
            cancelScheduledTasks();

            final DeviceQrInfo info = DeviceQrInfo.parseWithJson(deviceInfoJson);
            // A result without a LID counts as failure; on success the LID is sent as the device
            // JID of the report.
            if (info == null || TextUtils.isEmpty(info.LID)) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().showOnboardingFailed();
                    }
                });
                reportOnboardingResult(OnboardingResult.ERROR_CODE_DEVICE_INFO_IS_NULL, "Device info is null", "");
            } else {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        getView().showDeviceAdded(info);
                    }
                });
                reportOnboardingResult(OnboardingResult.ERROR_CODE_SUCCESS, "", info.LID);
            }

        }
    };


    public OnboardingPresenter(String onboardingMode) {
        this.onboardingMode = onboardingMode;
    }

    /**
     * super.attachView must run first because it sets context, and only when the view itself is a
     * Context, before WifiHelper is built from it. The listener added here is removed in
     * detachView.
     */
    @Override
    public void attachView(OnboardingView view) {
        super.attachView(view);
        wifiHelper = new WifiHelper(context);
        ManagerFactory.getOnboardingManager().addOnBoardingListener(onBoardingListener);
    }

    @Override
    public void detachView() {
        // The listener is removed first so SDK callbacks stop reaching the view. The receiver is
        // unregistered while context is still set. super.detachView runs last to null the view and
        // release all Rx subscriptions, including pending reports and main-thread posts.
        ManagerFactory.getOnboardingManager().removeOnBoardingListener(onBoardingListener);
        ManagerFactory.getOnboardingManager().stopOnBoarding();
        cancelScheduledTasks();
        shutdownExecutor();
        unregisterNetReceiver();
        super.detachView();
    }

    /**
     * Load router SSID, BSSID and phone IP from WifiHelper.
     * @param ssid device SSID
     */
    public void loadWifiInfo(String ssid) {
        deviceSsid = ssid;
        routerSsid = wifiHelper.getSSID();
        routerBssid = wifiHelper.getBSSID();
        // Removes quotes and turns colons into dashes, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "aa-bb-cc-dd-ee-ff"; a null BSSID is left null.
        if (routerBssid != null) {
            routerBssid = routerBssid.replace("\"", "").replace(":", "-");
        }
        long ipAddress = wifiHelper.getIPAddress();
        phoneIp = String.format("%d.%d.%d.%d",
                ipAddress & 0xff,
                ipAddress >> 8 & 0xff,
                ipAddress >> 16 & 0xff,
                ipAddress >> 24 & 0xff);
    }

    /**
     * Set router info and register the Wi-Fi state receiver.
     * @param ssid router SSID
     * @param password router password
     * @param bssid router BSSID (MAC)
     * @param ip phone IP address
     */
    public void setRouterInfo(String ssid, String password, String bssid, String ip) {
        // Overwrites anything loadWifiInfo set. Registering the receiver here is what lets the
        // direct flow detect the return to the router, and it needs a non-null context.
        routerSsid = ssid;
        routerPassword = password;
        routerBssid = bssid;
        phoneIp = ip;
        registerNetReceiver();
    }

    /**
     * Start onboarding via background Observable and begin polling for the device.
     * @param privateKey passed to onbdStart
     */
    public void startOnboarding(final String privateKey) {
        // Taken before the SDK call so that onboarding_start in the queries covers the whole
        // attempt.
        lastServerTime = ManagerFactory.getConnectionManager().getServerTimestamp();
        // onbdStart runs on an io thread. The OnSubscribe never emits; its subscription is only
        // tracked so detachView can release it.
        subscribeInBackground(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber subscriber) {
                ManagerFactory.getOnboardingManager().onbdStart(
                        routerSsid, privateKey, routerBssid);
            }
        });
        // This flow does not set onboarding, so the receiver keeps only tracking deviceConnected;
        // polling by MD5 starts 11s later without a handshake.
        scheduleMd5Query();
    }

    /**
     * Start direct onboarding via background Observable.
     */
    public void startDirectOnboarding() {
        // Resetting the flags gives this run exactly one handshake, and onboarding=true puts the
        // receiver into handshake mode. No polling is scheduled here because queryDeviceParams
        // starts it after the handshake.
        handshakeDone = false;
        deviceConnected = false;
        onboarding = true;
        lastServerTime = ManagerFactory.getConnectionManager().getServerTimestamp();
        subscribeInBackground(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                ManagerFactory.getOnboardingManager().onbdDirectStartV2(
                        routerSsid, routerPassword,
                        routerBssid, phoneIp);
            }
        });
    }

    /**
     * Schedule device query by MD5 of router BSSID and phone IP, starting after 11s.
     */
    private void scheduleMd5Query() {
        QueryDeviceQrInfoParams queryDeviceQrInfoParams = new QueryDeviceQrInfoParams();
        queryDeviceQrInfoParams.onboarding_start = lastServerTime;
        // createRetrieveMd5 derives the lookup key from the router BSSID and the phone IP, and the
        // query is limited to results after lastServerTime.
        queryDeviceQrInfoParams.createRetrieveMd5(routerBssid, phoneIp);
        scheduleQuery(11, queryDeviceQrInfoParams);
    }

    /**
     * Query device params for onboarding confirmation.
     * Called after handshake when Wi-Fi switches back to router.
     */
    private void queryDeviceParams() {
        // An earlier polling and timeout pair is cancelled first; otherwise scheduleQuery would
        // overwrite the futures and leave that pair running.
        cancelScheduledTasks();
        QueryDeviceQrInfoParams queryDeviceQrInfoParams;
        // Device JSON from the SDK is preferred; without it the params are parsed from the device
        // SSID.
        if (TextUtils.isEmpty(pendingDeviceJson)) {
            queryDeviceQrInfoParams = QueryDeviceQrInfoParams.parseFromSSID(deviceSsid);
        } else {
            queryDeviceQrInfoParams = JsonHelper.fromJson(pendingDeviceJson, QueryDeviceQrInfoParams.class);
        }
        // Only reached from NetChangeReceiver.onReceive, which runs on the main thread, so the
        // view is called directly here.
        if (queryDeviceQrInfoParams == null) {
            getView().showOnboardingFailed();
            reportOnboardingResult(OnboardingResult.ERROR_CODE_QUERY_DEVICE_PARAMS_PARSE_FAIL, "Query device params parse fail", "");
        } else {
            queryDeviceQrInfoParams.formatMac();
            queryDeviceQrInfoParams.onboarding_start = lastServerTime;
            // Polling starts at once because the phone is already back on the router.
            scheduleQuery(0, queryDeviceQrInfoParams);
        }
    }

    /**
     * Schedule device query with initialDelay and a fixed delay of 3s.
     * timeoutTask configured at 60s.
     * @param initialDelay initial delay in seconds
     * @param queryDeviceQrInfoParams params for the query API
     */
    private void scheduleQuery(int initialDelay, final QueryDeviceQrInfoParams queryDeviceQrInfoParams) {
        // With a fixed delay, each run starts 3s after the previous one ends. Checked exceptions
        // are caught because a task that throws would stop all later runs. With an 11s initial
        // delay and instant queries, runs start at 11s, 14s and so on up to 59s before the 60s
        // timeout.
        ensureExecutor();
        queryTask = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray deviceInfos = ApiFactory.getDeviceApi().queryDeviceStatus(queryDeviceQrInfoParams);
                    // Every device in the result goes to onBoardingSuccess in turn, and that
                    // method cancels this task.
                    for (int i = 0; i < deviceInfos.length(); i++) {
                        onBoardingListener.onBoardingSuccess(deviceInfos.getJSONObject(i).toString());
                    }
                } catch (LinkusException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, initialDelay, 3, TimeUnit.SECONDS);

        // The 60s count starts when polling is scheduled, not when onboarding starts; the null
        // code is reported as a timeout. Because the pool has two threads, this task can fire
        // while a query is blocked.
        timeoutTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                onBoardingListener.onBoardingError(null);
            }
        }, 60, TimeUnit.SECONDS);
    }

    /**
     * Cancel scheduled query and timeout tasks.
     */
    public void cancelScheduledTasks() {
        // cancel(true) may interrupt a query in progress. The null checks cover calls made before
        // anything was scheduled, such as from detachView.
        if (queryTask != null) {
            queryTask.cancel(true);
        }
        if (timeoutTask != null) {
            timeoutTask.cancel(true);
        }
    }

    /**
     * Create ScheduledExecutorService with corePoolSize=2 if null.
     */
    private void ensureExecutor() {
        // The pool is created lazily and rebuilt on the next scheduleQuery after shutdownExecutor.
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(2);
        }
    }

    /**
     * Shutdown executor when presenter is destroyed.
     */
    public void shutdownExecutor() {
        if (executor != null) {
            // shutdownNow drops pending runs and interrupts running ones; setting the field to
            // null lets ensureExecutor build a new pool.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Report onboarding result to server. Fire-and-forget pattern.
     * When not logged in, the result is kept in CoreService instead.
     * @param errCode error code constant
     * @param errMsg error message or empty string
     * @param devJid device JID (for success cases)
     */
    public void reportOnboardingResult(int errCode, String errMsg, String devJid) {
        // Final copies are needed for use inside the anonymous OnSubscribe.
        final int err_code = errCode;
        final String dev_jid = devJid;
        final String err_msg= errMsg;

        addSubscription(Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object t) {
                runTask((Subscriber) t);
            }

            public void runTask(Subscriber<? super Boolean> o) {
                // routerSsid, routerBssid and deviceSsid are read when this task runs, not when
                // reportOnboardingResult is called.
                OnboardingResult onboardingResult = new OnboardingResult();
                onboardingResult.dev_jid = dev_jid;
                onboardingResult.onboarding = onboardingMode;
                onboardingResult.err_code = err_code;
                onboardingResult.err_msg = err_msg;
                onboardingResult.router_ssid = routerSsid;
                onboardingResult.router_mac = routerBssid;
                onboardingResult.dev_ssid = deviceSsid;
                try {
                    // Requires a non-null context, which attachView sets only when the view is a
                    // Context.
                    onboardingResult.initSystemInfo(context.getApplicationContext());
                    // If the user is logged in, the result is sent now; otherwise it is stored in
                    // the static CoreService.pendingOnboarding, replacing any earlier unsent
                    // result.
                    if (ManagerFactory.getConnectionManager().isLogin()) {
                        ApiFactory.getFeedbackApi().addOnboardingLog(onboardingResult);
                    } else {
                        CoreService.pendingOnboarding = onboardingResult;
                    }
                } catch (LinkusException e) {

                }
            }
        }).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Boolean>() {
                    // Values and errors are both ignored, so a failed report leaves no trace in
                    // the view.
                    @Override
                    public void onValue(Boolean value) {

                    }

                    @Override
                    public void onLinkusError(LinkusException e) {

                    }
                }));
    }

    /**
     * Register NetChangeReceiver for handshake on Wi-Fi state change.
     */
    private void registerNetReceiver() {
        netChangeReceiver = new NetChangeReceiver();
        IntentFilter filter = new IntentFilter();
        // NETWORK_STATE_CHANGED_ACTION is broadcast on Wi-Fi connection changes, which drives the
        // checks in NetChangeReceiver.
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(netChangeReceiver, filter);
    }

    private void unregisterNetReceiver() {
        // Does nothing when setRouterInfo never registered a receiver; clearing the field stops a
        // second unregister.
        if (netChangeReceiver != null) {
            context.unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
    }

    /**
     * Check if currently connected to a device Wi-Fi.
     * @return true if on device Wi-Fi
     */
    public boolean isOnDeviceWifi() {
        // A match also overwrites deviceSsid through matchDeviceSsid.
        return matchDeviceSsid(wifiHelper.getSSID());
    }

    /**
     * Check if SSID matches the device naming convention, remembering it as the device SSID.
     * @param ssid SSID to match
     * @return true if ssid has the device SSID prefix
     */
    private boolean matchDeviceSsid(String ssid) {
        // Device networks are recognised only by the "Alnetro" prefix; a match also updates
        // deviceSsid.
        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("Alnetro")) {
            deviceSsid = ssid;
            return true;
        }
        return false;
    }

    /**
     * Inner BroadcastReceiver for Wi-Fi state changes.
     * Handles handshake when switching back to router, and reports a wrong network otherwise.
     */
    public class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so this runs on the main thread; an empty SSID, seen
            // while switching networks, is skipped in onboarding mode.
            String currentSsid = wifiHelper.getSSID();
            if (!onboarding) {
                // When not onboarding, this only records whether the phone is on a network with
                // the device prefix.
                if (matchDeviceSsid(currentSsid)) {
                    deviceConnected = true;
                } else {
                    deviceConnected = false;
                }
            } else {
                // After the handshake, every later broadcast is ignored until
                // startDirectOnboarding clears handshakeDone.
                if (!TextUtils.isEmpty(currentSsid) && !handshakeDone && onboarding) {
                    // The comparison ignores case, and routerSsid must already be set by
                    // setRouterInfo or loadWifiInfo.
                    if (routerSsid.equalsIgnoreCase(currentSsid)) {
                        // The handshake is sent before the flag is set and polling starts;
                        // queryDeviceParams then polls immediately with no initial delay.
                        ManagerFactory.getOnboardingManager().onbdHandshake();
                        Log.e("NetChangeReceiver", "handshakeinvoked:" + currentSsid);
                        handshakeDone = true;
                        queryDeviceParams();
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                getView().initPresenter();
                            }
                        });
                    } else {
                        // On any other network the view asks the user to join the router's.
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                getView().showWrongNetwork(routerSsid);
                            }
                        });
                    }
                }
            }

        }
    }

}
