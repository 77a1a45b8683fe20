/*
 * Runs as a sticky background service that keeps the user's session and the local device roster in
 * step with the connection, device and Bluetooth layers. onCreate registers listeners with the
 * roster, connection and device managers and with BleManager, and onDestroy removes the same set,
 * while onStartCommand starts a short login-recovery loop. Roster additions, updates, removals and
 * presence changes from the network roster and from BLE are funnelled onto one single-thread
 * executor, where each task first waits up to about ten seconds for a logged-in user before
 * writing through the roster DAO. Alarm Informs, control invitations and cancelled authorisations
 * become AlarmInfo rows and notifications, and a login success starts skin checks, BLE and LAN
 * device setup and any pending QR subscription or onboarding log. Screen broadcasts arm and disarm
 * a one-shot timer that sets a shared reminder flag.
 */
package net.alnetro.lexy.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alnetro.ble.bean.BLELossDistance;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.DeviceFillActivity;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.receiver.WaterDrinkAlarmReceiver;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.NotificationHelper;
import net.alnetro.lexy.sync.RosterSyncManager;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.helper.NetworkStateUtils;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.listener.BleDeviceDistanceChangeListener;
import net.alnetro.linkus.sdk.listener.CancelledAuthListener;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.listener.InviteControlDeviceListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Implements RosterItemsListener so the roster manager delivers batched add, update and remove
 * lists and single presence changes straight to this instance; it is added in onCreate and removed
 * in onDestroy.
 */
public class CoreService extends Service implements RosterItemsListener {

    private static LinkusLogger logger = LinkusLogger.getLogger(CoreService.class.getSimpleName());
    /**
     * Consumed in handleLoginSuccess: the onboarding result is sent on the task engine and cleared
     * in a finally block, so it is cleared even when sending fails.
     */
    public static OnboardingResult pendingOnboarding = null;
    /**
     * LID of a device being added; checkPendingDevice compares each newly inserted non-BLE roster
     * row against it, opens DeviceFillActivity on a match and then clears it.
     */
    public static String pendingLid = null;
    /**
     * QR data to subscribe to once a login succeeds; on success its LID moves to pendingLid and
     * this field is cleared, but if subscribeDevice throws it stays set and is tried again at the
     * next login.
     */
    public static DeviceQrInfo pendingDeviceQrInfo = null;

    /**
     * Static, so startLoginRecovery and the static stopLoginRecovery share one executor; after a
     * shutdownNow a new single-thread pool is created on the next start.
     */
    private static ExecutorService loginExecutor;
    private static ExecutorService rosterExecutor;

    /**
     * Set true by the scheduled task once the screen has stayed off for the auto-lock delay;
     * static and atomic so it can be read and reset from other threads through setReminderDue.
     */
    private static AtomicBoolean reminderDue = new AtomicBoolean(false);
    /**
     * Per-LID loss-distance threshold plus whether it has been crossed; filled lazily by the
     * distance listener or in advance by registerBleLossDistance.
     */
    private static HashMap<String, BLELossDistance> bleLossDistances = new HashMap<String, BLELossDistance>();

    /**
     * One-thread scheduler shared by all instances; only the screen-off reminder is scheduled on
     * it.
     */
    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> reminderFuture;
    private WaterDrinkAlarmReceiver waterDrinkReceiver;

    /**
     * Starts true and is set true again at every login; the first batch roster sync after that
     * clears it and runs removeStaleItems, so stale rows are purged once per login rather than on
     * every batch.
     */
    private boolean rosterSyncPending = true;
    /**
     * Limits checkSkinUpdates to the first successful login seen by this service instance.
     */
    private boolean skinsChecked = false;

    /**
     * Created on the thread that builds the service, which for an Android Service is the main
     * thread, so posted runnables run on the UI thread.
     */
    private Handler mainHandler = new Handler();

    private ScreenReceiver screenReceiver = new ScreenReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any bind request.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.e("CoreService onCreate....");
        // Both receivers are registered at runtime here and unregistered in onDestroy, so they
        // only receive broadcasts while the service is alive.
        registerScreenReceiver();
        registerWaterDrinkReceiver();

        ManagerFactory.getRosterManager().addRosterItemsListener(this);

        ManagerFactory.getConnectionManager().addLoginSuccessListener(loginSuccessListener);
        ManagerFactory.getConnectionManager().addLoginErrorListener(loginErrorListener);
        // The application singleton is set here when missing, because later calls such as logout
        // and getViewHelper go through LinkusApplication.getInstance().
        if (LinkusApplication.getInstance() == null)
            LinkusApplication.setInstance((LinkusApplication) getApplication());

        ManagerFactory.getDeviceManager().addCwmprpcIQListener(cwmprpcIQListener);
        ManagerFactory.getDeviceManager().addInviteControlDeviceListener(inviteControlDeviceListener);
        ManagerFactory.getDeviceManager().addCancelledAuthListener(cancelledAuthListener);
        ManagerFactory.getDeviceManager().addLocalRosterItemListener(localDeviceListener);

        BleManager.getInstance().addRosterItemListener(rosterItemListener);
        BleManager.getInstance().addDistanceListener(bleDistanceListener);
    }

    @Override
    public void onDestroy() {
        logger.e("CoreService onDestory...");
        super.onDestroy();
        stopLoginRecovery();
        // Every listener added in onCreate is removed here so the managers stop calling into a
        // destroyed service.
        ManagerFactory.getRosterManager().removeRosterItemsListener(this);
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(loginSuccessListener);
        ManagerFactory.getConnectionManager().removeLoginErrorListener(loginErrorListener);
        ManagerFactory.getDeviceManager().removeCwmprpcIQListener(cwmprpcIQListener);
        ManagerFactory.getDeviceManager().removeInviteControlDeviceListener(inviteControlDeviceListener);
        ManagerFactory.getDeviceManager().removeCancelledAuthListener(cancelledAuthListener);
        ManagerFactory.getDeviceManager().removeLocalRosterItemListener(localDeviceListener);

        BleManager.getInstance().removeRosterItemListener(rosterItemListener);
        BleManager.getInstance().removeDistanceListener(bleDistanceListener);
        unregisterScreenReceiver();
        unregisterWaterDrinkReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.i("CoreService onStartCommand.......");
        startLoginRecovery();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and queues another recovery pass.
        return START_STICKY;
    }

    /**
     * Queues a loop of at most two passes, one second apart, while a user is logged in: with
     * network available it stops as soon as the connection manager reports a login, otherwise it
     * calls login with the stored credentials. Exception code -1007 shuts the executor down and
     * ends the loop; other failures are logged and the next pass runs. Example: offline for both
     * passes, the task ends after about two seconds without a login attempt.
     */
    public void startLoginRecovery() {
        Runnable loginRunnable = new Runnable() {
            @Override
            public void run() {
                int attempt = 0;
                while (attempt < 2 && LinkusApplication.isLogined()) {
                    User user = LinkusApplication.getCurrentUser();
                    if (NetworkStateUtils.isNetworkAvailable(CoreService.this)) {
                        if (ManagerFactory.getConnectionManager().isLogin()) {
                            break;
                        } else {
                            logger.i("recoverLogin..." + attempt + "....");
                            try {
                                ManagerFactory.getConnectionManager().login(user.username, user.password);
                            } catch (LinkusException ex) {
                                if (ex.getCode() == -1007) {
                                    stopLoginRecovery();
                                    break;
                                } else {
                                    logger.e(ex);
                                }
                            } catch (Throwable ex) {
                                logger.e(ex);
                            }
                        }
                    }
                    try {
                        // The sleep and the attempt count run on every pass, including passes
                        // without network, so the two passes span about two seconds.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.e(e);
                    }
                    attempt++;
                }
            }
        };

        // Several onStartCommand calls queue their loops behind each other on this single thread
        // instead of running them in parallel.
        if (loginExecutor == null || loginExecutor.isShutdown()) {
            loginExecutor = Executors.newFixedThreadPool(1);
        }
        loginExecutor.execute(loginRunnable);
    }

    public static void stopLoginRecovery() {
        if (loginExecutor != null)
            loginExecutor.shutdownNow();
    }

    /**
     * On any login error BLE auto-connect scanning stops and all BLE links close. Only when a user
     * is still marked logged in and the code is -1007 or -1009 is the user logged out: in the main
     * process, whose name equals the package name, this also opens LoginActivity with the
     * exception and ends the process; in any other process only logout runs.
     */
    private ErrorListener loginErrorListener = new ErrorListener() {
        @Override
        public void onError(final LinkusException sce) {
            logger.d("mLoginErrorListener");
            BleManager.getInstance().stopAutoConnectScan();
            BleManager.getInstance().disconnectAll();
            if (LinkusApplication.isLogined()) {
                logger.d("sce.getCode() =" + sce.getCode());

                if (sce.getCode() == -1007 || sce
                        .getCode() == -1009) {
                    String processName = FileOpener.getProcessName(CoreService.this);
                    if (getPackageName().equals(processName)) {
                        // Posted to the main handler because it starts an activity and then ends
                        // the whole process with System.exit; the activity start is issued before
                        // the exit.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LinkusApplication.getInstance().logout(sce);
                                Intent intent = new Intent(CoreService.this, LoginActivity.class);
                                intent.putExtra("LinkusException", sce);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                System.exit(-1);
                            }
                        });
                    } else {
                        LinkusApplication.getInstance().logout(sce);
                    }
                }
            }
        }
    };


    private SuccessListener<String> loginSuccessListener = new SuccessListener() {
        @Override
        public void onSuccess(Object showUI) {
            handleLoginSuccess((String) showUI);
        }

        // The first login for this service instance starts a skin check; then the view helper is
        // told of the login and the roster-sync flag is re-armed so the next batch sync purges
        // stale rows.
        public void handleLoginSuccess(String showUI) {
            if (!skinsChecked) {
                checkSkinUpdates();
                skinsChecked = true;
            }

            LinkusApplication.getInstance().getViewHelper().onLoginSuccess(showUI);

            rosterSyncPending = true;
            // Database work runs on the task engine, not the calling thread: stored BLE ids go to
            // BleManager, BLE presence is refreshed and each LAN device already found is
            // subscribed. The device list is copied before the loop, so changes the device manager
            // makes to its own list do not affect the iteration.
            TaskEngine.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    loadBleDevices();
                    DaoFactory.getRosterDao().refreshBlePresence();
                    // LAN devices found before this login are subscribed now that their keys can be read.
                    for (RosterItem item : new ArrayList<RosterItem>(ManagerFactory.getDeviceManager().getAllLocalDeviceRosterItem())) {
                        subscribeLocalDevice(item.LID);
                    }
                }
            });

            // Scanning restarts here after the login error listener stopped it.
            BleManager.getInstance().startAutoConnectScan();

            if (pendingDeviceQrInfo != null) {
                try {
                    logger.e("add device after login:" + pendingDeviceQrInfo.LID);
                    // pendingLid is set before subscribeDevice so that when the device later
                    // arrives as a roster item, checkPendingDevice can match it and open
                    // DeviceFillActivity.
                    pendingLid = pendingDeviceQrInfo.LID;
                    ManagerFactory.getDeviceManager().subscribeDevice(pendingDeviceQrInfo, true);
                    pendingDeviceQrInfo = null;
                } catch (LinkusException e) {
                    e.printStackTrace();
                }
            }
            // The onboarding log is sent off the listener thread; the task reads the static field
            // when it runs.
            if (null != pendingOnboarding) {
                TaskEngine.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ApiFactory.getFeedbackApi().addOnboardingLog(pendingOnboarding);
                        } catch (LinkusException e) {
                            e.printStackTrace();
                        } finally {
                            pendingOnboarding = null;
                        }
                    }
                });

            }

        }
    };

    /**
     * Every CwmprpcIQ from the device manager is handed to handleAlarmInform, which ignores
     * everything except alarm Informs.
     */
    private SuccessListener<CwmprpcIQ> cwmprpcIQListener = new SuccessListener() {
        @Override
        public void onSuccess(Object iq) {
            handleCwmprpcIQ((CwmprpcIQ) iq);
        }

        public void handleCwmprpcIQ(CwmprpcIQ iq) {
            handleAlarmInform(iq);
        }

    };

    /**
     * Only IQs carrying an Inform with reason Alarm are handled, and those from a LID that
     * AlarmInfo.interceptMsgByLid accepts are dropped. The alarm stores the sender's bare address,
     * its base64 text decoded as UTF-8 when not empty, and the alarm time converted from seconds
     * to milliseconds. The notification uses the roster row's display name, or the name part of
     * the sender address when no row exists.
     */
    public void handleAlarmInform(CwmprpcIQ iq) {
        if (iq.inform != null && iq.inform.reason == Inform.Reason.Alarm) {

            if (AlarmInfo.interceptMsgByLid(StringUtils.parseBareAddress(iq.getFrom())))
                return;

            AlarmInfo alarm = new AlarmInfo(AlarmInfo.Type.ALARM);
            alarm.device_jid = StringUtils.parseBareAddress(iq.getFrom());
            if (!TextUtils.isEmpty(iq.inform.alarm.text))
                alarm.text = StringUtils.decodeBase64UTF8(iq.inform.alarm.text);
            // The Inform time is in seconds; for example 90 becomes 90000 milliseconds.
            alarm.time = iq.inform.alarm.time * 1000L;
            Uri alarmUri = DaoFactory.getAlarmDao().insert(alarm);
            try {
                // If the insert returned no URI or one without a numeric id, parsing throws; the
                // error is logged and the notification is still shown with _id unchanged.
                alarm._id = ContentUris.parseId(alarmUri);
            } catch (Exception e) {
                logger.e(e);
            }

            RosterItemDB item = DaoFactory.getRosterDao().findByLid(alarm.device_jid);
            String deviceName = null;
            if (item == null)
                deviceName = StringUtils.parseName(iq.getFrom());
            else
                deviceName = item.displayName;
            NotificationHelper.getInstance().showAlarm(getApplicationContext(), alarm, deviceName);

        }
    }


    /**
     * Batch roster writes run on the single roster executor, so they apply in arrival order
     * together with presence updates and removals. Each item goes through saveRosterItem; after
     * the batch, if the flag is still set from the last login, stale rows are removed once. If no
     * user is logged in within about ten seconds the whole batch is dropped.
     */
    protected void syncRosterItems(final ArrayList<RosterItem> list) {
        runOnRosterExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitForUserInit()) {
                        for (RosterItem item : list) {
                            saveRosterItem(item);
                        }
                        if (rosterSyncPending) {
                            rosterSyncPending = false;
                            RosterSyncManager.getInstance().removeStaleItems();
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    /**
     * Single-item variant used by the BLE roster listener; it never purges stale rows.
     */
    protected void syncRosterItem(final RosterItem item) {
        runOnRosterExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitForUserInit()) {
                        saveRosterItem(item);
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    /**
     * Only items for which isAppSupportDevice is true are stored. A missing auth becomes 2 for BLE
     * devices and 3 otherwise. A new LID is inserted with the installed default skin for its
     * device type, BLE rows take their name as display name, and a non-BLE insert may open the
     * pending device screen. For an existing BLE LID the stored name, display name and
     * compareSpell replace the incoming ones, so the update does not overwrite them.
     */
    protected void saveRosterItem(RosterItem item) {
        RosterItemDB rosterItem = new RosterItemDB(item);
        if (rosterItem.isAppSupportDevice()) {
            final RosterItemDB rosterItemInDB = DaoFactory.getRosterDao().findByLid(rosterItem.LID);
            SkinInfo skin;
            if (null == rosterItem.getAuth()) {
                logger.d("item.getAuth() is null:");
                if (rosterItem.isBLEDevice())
                    rosterItem.auth = 2;
                else
                    rosterItem.auth = 3;
            }
            if (rosterItemInDB == null) {
                logger.d("rosterItemInDB is null:");
                skin = DaoFactory.getExtraDao().getDefaultForDeviceType(rosterItem.devicetype);
                if (skin != null && skin.isInstalled())
                    rosterItem.skinId = skin.skin_id;
                if (rosterItem.isBLEDevice()) {
                    rosterItem.displayName = rosterItem.name;
                    rosterItem.setDisplayName();
                }
                logger.d("item auth:" + rosterItem.getAuth().toString());
                DaoFactory.getRosterDao().insert(rosterItem);
                if (!rosterItem.isBLEDevice())
                    checkPendingDevice(rosterItem.LID);
            } else {
                if (rosterItem.isBLEDevice()) {
                    logger.d("rosterItemInDB is ble:" + rosterItemInDB.name);
                    rosterItem.name = rosterItemInDB.name;
                    //default display name in db is null, so fall back to the stored name
                    if (rosterItemInDB.displayName == null)
                        rosterItem.displayName = rosterItemInDB.name;
                    else
                        rosterItem.displayName = rosterItemInDB.displayName;
                    rosterItem.compareSpell = rosterItemInDB.compareSpell;
                }
                // The row is written before the skin check; a fallback skin id is then written
                // with updateSkinId instead of a second full update.
                DaoFactory.getRosterDao().update(rosterItem);
                skin = DaoFactory.getExtraDao().getById(rosterItemInDB.skinId);
                // If the stored skin is gone or not installed, the skin for the device type is
                // used. When no usable skin exists, the stored skin id is reset to 0. The
                // type-based skinId is set on the object and written to the stored row.
                if (skin == null || !skin.isInstalled()) {
                    skin = DaoFactory.getExtraDao().getDefaultForDeviceType(rosterItem.devicetype);
                    if (skin != null && skin.isInstalled()) {
                        rosterItem.skinId = skin.skin_id;
                        DaoFactory.getRosterDao().updateSkinId(rosterItem.LID, skin.skin_id);
                    } else
                        DaoFactory.getRosterDao().updateSkinId(rosterItem.LID, 0L);
                }
            }
        }
    }

    /**
     * Recreates the single-thread pool if it was never made or was shut down by
     * shutdownRosterExecutor, so tasks submitted after a shutdown still run one at a time on a
     * fresh thread.
     */
    private void runOnRosterExecutor(final Runnable runnable) {
        if (rosterExecutor == null || rosterExecutor.isShutdown()) {
            rosterExecutor = Executors.newFixedThreadPool(1);
        }
        rosterExecutor.submit(runnable);
    }

    /**
     * shutdownNow discards queued tasks and interrupts the running one; a task sleeping in
     * waitForUserInit then gets InterruptedException, which its catch block logs.
     */
    public static void shutdownRosterExecutor() {
        if (rosterExecutor != null)
            rosterExecutor.shutdownNow();
    }

    /**
     * Gives BleManager the ids of BLE devices stored in the roster table; nothing happens when no
     * user is logged in.
     */
    private void loadBleDevices() {
        if (LinkusApplication.isLogined()) {
            BleManager.getInstance().setAddedDeviceIds(DaoFactory.getRosterDao().getBleDeviceIds());
        }
    }

    /**
     * Polls the login state once a second: it returns true as soon as a user is logged in and
     * false after ten one-second sleeps without one. It blocks its thread, so in this class it
     * runs inside roster executor tasks or the invitation and cancellation callbacks. Example:
     * login completes after 3.5 seconds; the check after the fourth sleep passes and it returns
     * true.
     */
    protected boolean waitForUserInit() throws InterruptedException {
        int i = 0;
        while (!LinkusApplication.isLogined()) {
            logger.e("waitUserInit ... 1s");
            Thread.sleep(1000);
            i++;
            if (i == 10)
                return false;

        }
        return true;
    }

    /**
     * Wraps waitForUserInit for the listener callbacks; an interrupt counts as not ready.
     */
    private boolean userReady() {
        try {
            return waitForUserInit();
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public void presenceChange(RosterItem item) {
        // Presence changes from the network roster take the same executor path as BLE ones.
        updatePresence(item);
    }

    @Override
    public void rosterItemAdded(final ArrayList<RosterItem> list) {
        logger.e("entriesAdded。。。。。。");
        syncRosterItems(list);
    }

    @Override
    public void rosterItemUpdated(final ArrayList<RosterItem> list) {
        // Updates are saved exactly like additions; saveRosterItem chooses insert or update by
        // LID.
        syncRosterItems(list);
    }

    @Override
    public void rosterItemRemoved(final ArrayList<RosterItem> list) {
        logger.e("entriesDeleted。。。。。。");
        // Removals share the roster executor, so a removal queued after an addition for the same
        // LID runs after it.
        runOnRosterExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitForUserInit()) {
                        for (RosterItem item : list) {
                            DaoFactory.getRosterDao().removeByLid(item.LID);
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    /**
     * Single-item removal used by the BLE roster listener.
     */
    protected void removeRosterItem(final RosterItem item) {
        runOnRosterExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitForUserInit())
                        DaoFactory.getRosterDao().removeByLid(item.LID);
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    /**
     * Only presence type and status are copied onto the stored row; unknown LIDs are ignored
     * rather than inserted. The log line runs on the caller's thread before the task is queued.
     */
    protected void updatePresence(final RosterItem item) {
        logger.e(item.LID + "  Presence: " + item.presenceType + " " + item.presenceStatus);
        runOnRosterExecutor(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitForUserInit()) {
                        RosterItemDB rosterItem = DaoFactory.getRosterDao().findByLid(item.LID);
                        if (rosterItem != null) {
                            rosterItem.presenceType = item.presenceType;
                            rosterItem.presenceStatus = item.presenceStatus;
                            DaoFactory.getRosterDao().update(rosterItem);
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
    }

    /**
     * Alerts once each time a device moves from inside to beyond its loss distance: a reading
     * below the threshold re-arms the alert, and a reading at or above it notifies only when the
     * threshold is more than 1 and the alert is armed. Example: threshold 5 and readings 3, 6, 7,
     * 4, 8 notify at 6 and at 8 only. A device seen for the first time gets its threshold from
     * BleManager.
     */
    private BleDeviceDistanceChangeListener bleDistanceListener = new BleDeviceDistanceChangeListener() {
        @Override
        public void onBleDistanceChanged(String deviceLid, float currentDistanceInMeter) {
            BLELossDistance bleDistance = bleLossDistances.get(deviceLid);
            if (bleDistance == null)
                bleDistance = registerBleLossDistance(deviceLid, BleManager.getInstance().getLossDistance(deviceLid));
            if (currentDistanceInMeter < bleDistance.lossDistance) {
                bleDistance.crossedLossDistance = false;
            } else if (bleDistance.lossDistance > 1 && !bleDistance.crossedLossDistance) {
                notifyBleLossDistance(deviceLid, currentDistanceInMeter);
                bleDistance.crossedLossDistance = true;
            }
        }
    };

    /**
     * Drops the invite when the LID is intercepted or no user is ready within about ten seconds.
     * Otherwise the device's QR data is saved, which subscribeLocalDevice later reads, and empty
     * nicknames fall back to the device id and the inviter uid. The text uses the auth_write
     * wording when auth has value 2 and the auth_read wording otherwise. An existing pending
     * invite from the same inviter for the device is updated in place with its id kept, so
     * repeated invites leave one row.
     */
    private InviteControlDeviceListener inviteControlDeviceListener = new InviteControlDeviceListener() {
        @Override
        public void onInvite(DeviceQrInfo deviceQrInfo, String device_nickname, String invite_uid, String invite_nickname, RosterPacket.Auth auth) {
            // An invitation kept for this user arrives during the login, before the user is set.
            if (AlarmInfo.interceptMsgByLid(deviceQrInfo.LID) || !userReady()) {
                return;
            }
            DeviceInfoDB deviceInfo = new DeviceInfoDB();
            deviceInfo.setDeviceQrInfo(deviceQrInfo);
            DaoFactory.getDeviceDao().save(deviceInfo);
            final AlarmInfo alarm = new AlarmInfo(AlarmInfo.Type.AUTH_INVITE);
            if (TextUtils.isEmpty(device_nickname)) {
                device_nickname = deviceQrInfo.deviceid;
            }
            if (TextUtils.isEmpty(invite_nickname)) {
                invite_nickname = invite_uid;
            }
            alarm.device_jid = StringUtils.parseBareAddress(deviceQrInfo.LID);
            alarm.time = System.currentTimeMillis();
            alarm.invite_uid = invite_uid;
            alarm.invite_nickname = invite_nickname;
            alarm.auth = auth;
            alarm.dev_nickname = device_nickname;
            if (2 == auth.getValue()) {
                alarm.text = String.format(getApplicationContext().getString(R.string.authorize_msg),
                        invite_nickname, invite_uid, device_nickname, deviceQrInfo.deviceid
                        , getApplicationContext().getString(R.string.auth_write));
            } else {
                alarm.text = String.format(getApplicationContext().getString(R.string.authorize_msg),
                        invite_nickname, invite_uid, device_nickname, deviceQrInfo.deviceid
                        , getApplicationContext().getString(R.string.auth_read));
            }
            final AlarmInfo tempAlarm = DaoFactory.getAlarmDao().findPendingInvite(deviceQrInfo.LID, invite_uid);

            // With no pending invite the alarm is inserted; if its URI cannot be parsed the id
            // stays 0.
            if (tempAlarm == null) {
                Uri alarmUri = DaoFactory.getAlarmDao().insert(alarm);
                long id = 0;
                try {
                    id = ContentUris.parseId(alarmUri);
                } catch (Exception e) {
                    logger.e(e);
                }
                alarm._id = id;
            } else {
                alarm._id = tempAlarm._id;
                DaoFactory.getAlarmDao().update2(alarm);
            }

            NotificationHelper.getInstance().showAlarm(getApplicationContext(), alarm, alarm.invite_nickname);

        }
    };


    /**
     * Records an AUTH_CANCEL alarm and, when a pending invite from the same inviter exists for the
     * device, disposes that invite as CANCELED so it is no longer left pending. Intercepted LIDs
     * and the case where no user becomes ready are ignored, as for invitations.
     */
    private CancelledAuthListener cancelledAuthListener = new CancelledAuthListener() {
        @Override
        public void beCancelled(String device_jid, String dev_nickname, String invite_uid, String invite_nickname) {
            if (AlarmInfo.interceptMsgByLid(device_jid) || !userReady()) {
                return;
            }
            final AlarmInfo alarm = new AlarmInfo(AlarmInfo.Type.AUTH_CANCEL);
            alarm.time = System.currentTimeMillis();
            alarm.invite_uid = invite_uid;
            alarm.invite_nickname = invite_nickname;
            if (TextUtils.isEmpty(invite_nickname)) {
                alarm.invite_nickname = invite_uid;
            }
            // Fallback device name: the name part of the JID with every letter d removed, for
            // example d1234 gives 1234.
            String deviceName = StringUtils.parseName(device_jid).replace("d", "");
            alarm.dev_nickname = dev_nickname;
            if (TextUtils.isEmpty(dev_nickname)) {
                alarm.dev_nickname = deviceName;
            }
            alarm.text = String.format(getString(R.string.cancel_authorize_message), alarm.dev_nickname);
            alarm.device_jid = device_jid;
            DaoFactory.getAlarmDao().insert(alarm);

            final AlarmInfo tempAlarm = DaoFactory.getAlarmDao().findPendingInvite(alarm.device_jid, alarm.invite_uid);

            if (tempAlarm != null) {
                DaoFactory.getAlarmDao().disposeAlarm(tempAlarm._id, AlarmInfo.DisposeType.CANCELED);
            }

            NotificationHelper.getInstance().showAlarm(getApplicationContext(), alarm, alarm.invite_nickname);
        }
    };


    /**
     * The notification title is the bluetooth_device text followed by the device's display name in
     * single quotes, with the ble_loss_distance_tips text as body.
     */
    private void notifyBleLossDistance(final String lid, final float distance) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread. No notification is shown when the device is no
                // longer in the local roster.
                RosterItemDB rosterItemDB = DaoFactory.getRosterDao().findByLid(lid);
                if (rosterItemDB == null)
                    return;
                NotificationHelper.getInstance().showNotification(getApplicationContext(),
                        getString(R.string.bluetooth_device) + "'" + rosterItemDB.displayName + "'", getString(R
                                .string.ble_loss_distance_tips));
            }
        });
    }

    /**
     * Replaces any earlier entry for the LID with a fresh, armed state, so setting a new threshold
     * also re-arms the alert. It is public and static, so it can be called without a service
     * instance.
     */
    public static BLELossDistance registerBleLossDistance(String bleLid, byte lossDistance) {
        BLELossDistance value = new BLELossDistance();
        value.lossDistance = lossDistance;
        bleLossDistances.put(bleLid, value);
        return value;
    }

    /**
     * BLE roster events: additions and updates both go through syncRosterItem, and removals and
     * presence changes use the same roster executor as network roster events.
     */
    private RosterItemListener rosterItemListener = new RosterItemListener() {
        @Override
        public void rosterItemUpdated(RosterItem item) {
            syncRosterItem(item);
        }

        @Override
        public void rosterItemRemoved(RosterItem item) {
            removeRosterItem(item);
        }

        @Override
        public void rosterItemAdded(RosterItem item) {
            syncRosterItem(item);
        }

        @Override
        public void presenceChange(RosterItem item) {
            updatePresence(item);
        }
    };

    /**
     * A device found on the LAN, or announcing itself again, is subscribed to with the key kept for
     * it (its stored QR data), so its Informs and alarms come over the LAN too. Without a key it
     * stays unsubscribed. Keys are read only while a user is logged in; the devices found before
     * are subscribed at login.
     */
    private RosterItemListener localDeviceListener = new RosterItemListener() {
        @Override
        public void rosterItemUpdated(RosterItem item) {
            subscribeLocalDevice(item.LID);
        }

        @Override
        public void rosterItemRemoved(RosterItem item) {
        }

        @Override
        public void rosterItemAdded(RosterItem item) {
            subscribeLocalDevice(item.LID);
        }

        @Override
        public void presenceChange(RosterItem item) {
        }
    };

    /**
     * Skips LIDs the device manager already reports as subscribed, so repeated announcements and
     * the login-time pass do not subscribe twice. With no stored DeviceInfoDB for the LID nothing
     * happens; the subscription itself runs asynchronously.
     */
    private void subscribeLocalDevice(String lid) {
        if (!LinkusApplication.isLogined() || ManagerFactory.getDeviceManager().isLocalDeviceSubscribed(lid)) {
            return;
        }
        DeviceInfoDB deviceInfo = DaoFactory.getDeviceDao().getDevice(lid);
        if (deviceInfo != null) {
            ManagerFactory.getDeviceManager().subscribeLocalDeviceAsync(deviceInfo.getDeviceQrInfo());
        }
    }

    /**
     * Opens the device-fill screen only for the LID set as pending and then clears it, so the
     * screen opens once for that device.
     */
    private void checkPendingDevice(String deviceLid) {
        if (TextUtils.isEmpty(pendingLid) || !pendingLid.equals(deviceLid))
            return;
        openDeviceFillActivity(pendingLid);
        pendingLid = null;

    }

    private void openDeviceFillActivity(String fromLid) {
        Intent intent = new Intent(this, DeviceFillActivity.class);
        intent.putExtra("device_lid", fromLid);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Collects the ids of all locally stored skins, asks the device API for the latest version of
     * each, and gathers the device types whose remote version differs from the installed one;
     * those types go to NotificationHelper.handleAlarmIds. Matching uses List.indexOf and so
     * depends on SkinInfo.equals. Example: installed version 1.0 and remote 1.1 adds that skin's
     * device_type, equal versions add nothing. API errors are logged as warnings.
     */
    private void checkSkinUpdates() {
        TaskEngine.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                List<SkinInfo> skins = DaoFactory.getExtraDao().getAll();
                HashSet<Long> skinIds = new HashSet<>();
                for (SkinInfo skinInfo : skins) {
                    skinIds.add(skinInfo.skin_id);
                }
                try {
                    ArrayList<SkinInfo> remoteSkins = ApiFactory.getDeviceApi().getInstalledLatestSkins(skinIds);
                    HashSet<Integer> updateTypes = new HashSet<>();
                    for (SkinInfo remoteSkin : remoteSkins) {
                        int index = skins.indexOf(remoteSkin);
                        if (index >= 0) {
                            SkinInfo skin = skins.get(index);
                            if (!remoteSkin.skin_version.equals(skin.installedVersion)) {
                                updateTypes.add(remoteSkin.device_type);
                            }
                        }
                    }
                    if (updateTypes.size() > 0) {
                        NotificationHelper.getInstance().handleAlarmIds(updateTypes);
                    }
                } catch (LinkusException e) {
                    logger.w(e);
                }
            }
        });
    }


    /**
     * Screen-off schedules the reminder timer for a logged-in user, unlocking (USER_PRESENT)
     * cancels it, and screen-on does nothing, so a timer keeps running while the screen is on but
     * still locked.
     */
    private class ScreenReceiver extends BroadcastReceiver {

        final String reasonKey = "reason";
        final String globalActionsKey = "globalactions";
        final String recentAppsKey = "recentapps";
        final String homeKey = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (LinkusApplication.isLogined()) {
                    scheduleReminder();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                cancelReminder();
            }
        }
    }

    /**
     * Static so it can be reached without a service instance; the scheduled reminder task uses it
     * to set the flag.
     */
    public static void setReminderDue(boolean value) {
        reminderDue.set(value);
    }

    /**
     * Keeps one timer at a time: a second screen-off while one is pending is ignored. The delay is
     * read from AppDataManager in minutes, so 5 means the flag is set five minutes after the first
     * screen-off unless the user unlocks first. The task clears the field through cancelReminder
     * so the next screen-off can schedule again.
     */
    private synchronized void scheduleReminder() {
        if (reminderFuture == null) {
            reminderFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    setReminderDue(true);
                    cancelReminder();
                }
            }, AppDataManager.getInstance().getAutoLockDelay(), TimeUnit.MINUTES);
        }
    }

    /**
     * cancel(true) interrupts the task if it is running; clearing the field lets scheduleReminder
     * arm a new timer.
     */
    private void cancelReminder() {
        if (reminderFuture != null) {
            reminderFuture.cancel(true);
            reminderFuture = null;
        }
    }

    private void unregisterScreenReceiver() {
        // Paired with registerScreenReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(screenReceiver);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and is only delivered to receivers registered at
     * runtime, which is why this receiver is registered from the service rather than the manifest;
     * ACTION_TIME_CHANGED arrives when the clock is set.
     */
    private void registerWaterDrinkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        waterDrinkReceiver = new WaterDrinkAlarmReceiver();
        registerReceiver(waterDrinkReceiver, filter);
    }

    private void unregisterWaterDrinkReceiver() {
        // Paired with registerWaterDrinkReceiver in onCreate, and it relies on the receiver field
        // being set there.
        unregisterReceiver(waterDrinkReceiver);
    }
}
