/*
 * Backs the device detail screen with data from a web service bound over AIDL. The constructor
 * loads the device's roster row by lid, binds WebRemoteService and watches that row's content URI;
 * once the service connects, a RemoteEventListener is registered and the barcode, skin, upgrade
 * list and firmware update checks run. Each check wraps one remote call in an Observable whose
 * AIDL callback holds the Rx subscriber weakly and feeds the result on to the DeviceDetailView.
 * Events pushed by the service and changes to the stored roster row are both moved onto the main
 * thread before they touch the view. detachView unregisters the listener, unbinds the service and
 * removes the observer.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.aidl.AidlCallBack;
import net.alnetro.lexy.aidl.WebAidlInterface;
import net.alnetro.lexy.aidl.WebNotify;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.DeviceDetailView;
import net.alnetro.lexy.provider.AlnetroUris;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;

import rx.Observable;

public class DeviceInfoPresenter extends BasePresenter<DeviceDetailView> {
    private LinkusLogger logger;
    /**
     * Current snapshot of the device's roster row; RosterRefreshTask replaces it when the stored
     * row changes, and every remote call reads LID, devicetype or skinId from it.
     */
    public RosterItemDB roster;
    private RosterObserver rosterObserver;
    /**
     * Null until onServiceConnected runs; the methods that call the service use it without a
     * check, so they must only run after the connection is made.
     */
    private WebAidlInterface remoteService;
    private WebNotify eventListener;
    /**
     * Both lists stay null until a load finds usable entries, and onStatusChanged sets them back
     * to null for statuses 0 and 10000 respectively.
     */
    private ArrayList<FirmwareUpdateInfo> firmwareList;
    private ArrayList<FirmwareUpdateInfo> upgradeList;
    private ServiceConnection serviceConnection;

    public DeviceInfoPresenter(String lid) {
        this.logger = LinkusLogger.getLogger(DeviceInfoPresenter.class.getSimpleName());
        this.firmwareList = null;
        this.upgradeList = null;
        // Built before bindRemoteService below, because binding hands this connection object to
        // the system.
        this.serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Converts the raw binder into the AIDL proxy; it must be stored before the
                // listener registration and the four loads that follow, which all call through it.
                DeviceInfoPresenter.this.remoteService = WebAidlInterface.Stub.asInterface(binder);

                try {
                    DeviceInfoPresenter.this.eventListener = new DeviceInfoPresenter.RemoteEventListener(DeviceInfoPresenter.this);
                    DeviceInfoPresenter.this.remoteService.registerWebListener(DeviceInfoPresenter.this.eventListener);
                    // The four loads run only here, right after connection; each issues its own
                    // asynchronous remote call, and their results arrive independently of one
                    // another.
                    DeviceInfoPresenter.this.checkFirmwareVersion();
                    DeviceInfoPresenter.this.refreshSkin();
                    DeviceInfoPresenter.this.loadUpgradeList();
                    DeviceInfoPresenter.this.loadFirmwareUpdates();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        };
        // lid must match a stored roster row, because roster._id is read a few lines below to
        // build the observed URI.
        this.roster = DaoFactory.getRosterDao().findByLid(lid);
        this.bindRemoteService(LinkusApplication.getInstance());
        // new Handler() uses the constructing thread's Looper, so the observer's onChange calls
        // are delivered on that thread, which must therefore have a Looper.
        this.rosterObserver = new DeviceInfoPresenter.RosterObserver(new Handler());
        Uri uri = ContentUris.withAppendedId(AlnetroUris.ROSTER_ITEMS_URI, this.roster._id);
        // Passing true also reports changes to URIs that sit below this row's URI.
        LinkusApplication.getInstance().getContentResolver().registerContentObserver(uri, true, this.rosterObserver);
    }



    public RosterItemDB getRoster() {
        return this.roster;
    }

    public void setRoster(RosterItemDB roster) {
        this.roster = roster;
    }

    public ArrayList<FirmwareUpdateInfo> getFirmwareList() {
        return this.firmwareList;
    }

    public void setFirmwareList(ArrayList<FirmwareUpdateInfo> firmwareList) {
        this.firmwareList = firmwareList;
    }

    public ArrayList<FirmwareUpdateInfo> getUpgradeList() {
        return this.upgradeList;
    }

    public void setUpgradeList(ArrayList<FirmwareUpdateInfo> upgradeList) {
        this.upgradeList = upgradeList;
    }

    public void detachView() {
        // Unbinding happens before the observer is removed; unbindRemoteService clears
        // serviceConnection, so detachView must run at most once.
        this.unbindRemoteService(LinkusApplication.getInstance());
        if (this.rosterObserver != null) {
            LinkusApplication.getInstance().getContentResolver().unregisterContentObserver(this.rosterObserver);
        }

        super.detachView();
    }

    private void bindRemoteService(Context context) {
        Intent intent = new Intent(context, WebRemoteService.class);
        context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindRemoteService(Context context) {
        try {
            // The service may not have connected yet
            if (this.remoteService != null) {
                this.remoteService.unregisterWebListener(this.eventListener);
            }
            this.eventListener = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        context.unbindService(this.serviceConnection);
        this.serviceConnection = null;
    }

    /**
     * Sends the firmware update request over BLE or XMPP depending on the device type; in both
     * paths any message from the service emits a single null. Errors reach the view only when type
     * is 1, and are dropped for every other type.
     */
    public void startFirmwareUpdate(final int type, final String version) {
        this.addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            public void call(rx.Subscriber<? super Void> subscriber) {
                // call forwards to the helper subscribe method, which registers the remote
                // callback and returns; the outcome arrives later through onMessage or onResult.
                this.subscribe(subscriber);
            }

            public void subscribe(final rx.Subscriber<? super Void> subscriber) {
                try {
                    if (DeviceInfoPresenter.this.roster.isBLEDevice()) {
                        DeviceInfoPresenter.this.remoteService.sendCwmprpcIQWithBle(DeviceInfoPresenter.this.roster.LID, type, version, new WeakSubscriberCallback(subscriber) {
                            public void onMessage(String response) {
                                // The subscriber is held weakly, so a message that arrives after
                                // it has been collected is ignored.
                                if (subscriber.get() != null) {
                                    subscriber.get().onNext(null);
                                }

                            }
                        });
                    } else {
                        DeviceInfoPresenter.this.remoteService.sendCwmprpcIQWithXmpp(DeviceInfoPresenter.this.roster.LID, type, version, new WeakSubscriberCallback(subscriber) {
                            public void onMessage(String response) {
                                if (subscriber.get() != null) {
                                    subscriber.get().onNext(null);
                                }

                            }
                        });
                    }
                } catch (RemoteException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Void>() {
            public void onValue(Void aVoid) {
            }

            public void onLinkusError(LinkusException error) {
                if (type == 1) {
                    DeviceInfoPresenter.this.view.onError(error);
                }

            }
        }));
    }

    public void checkFirmwareVersion() {
        // BLE devices skip this check entirely.
        if (!this.roster.isBLEDevice()) {
            this.addSubscription(Observable.create(new Observable.OnSubscribe<String>() {
                public void call(rx.Subscriber<? super String> subscriber) {
                    this.subscribe(subscriber);
                }

                public void subscribe(final rx.Subscriber<? super String> subscriber) {
                    try {
                        DeviceInfoPresenter.this.remoteService.queryBarcode(DeviceInfoPresenter.this.getRoster().LID, new WeakSubscriberCallback(subscriber) {
                            public void onMessage(String response) {
                                if (subscriber.get() != null) {
                                    subscriber.get().onNext(response);
                                }

                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }

                }
            }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<String>() {
                public void onValue(String value) {
                    // A null or empty barcode reply shows the loading overlay; a non-empty reply
                    // changes nothing here, and no error handler is given.
                    if (TextUtils.isEmpty(value)) {
                        DeviceInfoPresenter.this.view.showLoadingOverlay();
                    }

                }
            }));
        }
    }

    /**
     * Binds value as a barcode to this device together with its device type; any reply counts as
     * success and shows the completion state.
     */
    public void updateDeviceSetting(final String value) {
        this.addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            public void call(rx.Subscriber<? super Boolean> subscriber) {
                this.subscribe(subscriber);
            }

            public void subscribe(final rx.Subscriber<? super Boolean> subscriber) {
                try {
                    DeviceInfoPresenter.this.remoteService.bindBarcode(DeviceInfoPresenter.this.getRoster().LID, value, DeviceInfoPresenter.this.getRoster().devicetype, new WeakSubscriberCallback(subscriber) {
                        public void onMessage(String response) {
                            if (subscriber.get() != null) {
                                subscriber.get().onNext(true);
                            }

                        }
                    });
                } catch (RemoteException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            public void onValue(Boolean aBoolean) {
                DeviceInfoPresenter.this.view.showCompletion();
            }

            public void onLinkusError(LinkusException error) {
                DeviceInfoPresenter.this.view.onError(error);
            }
        }));
    }

    public void loadFirmwareUpdates() {
        this.addSubscription(Observable.create(new Observable.OnSubscribe<ArrayList<FirmwareUpdateInfo>>() {
            public void call(rx.Subscriber<? super ArrayList<FirmwareUpdateInfo>> subscriber) {
                this.subscribe(subscriber);
            }

            public void subscribe(final rx.Subscriber<? super ArrayList<FirmwareUpdateInfo>> subscriber) {
                try {
                    DeviceInfoPresenter.this.remoteService.checkFirmwareUpdate(DeviceInfoPresenter.this.getRoster().LID, DeviceInfoPresenter.this.getRoster().isSupportRealData(), DeviceInfoPresenter.this.getRoster().devicetype, new WeakSubscriberCallback(subscriber) {
                        public void onMessage(String response) {
                            if (subscriber.get() != null) {
                                // Parsed with a Gson TypeToken so the FirmwareUpdateInfo element
                                // type is kept despite generic erasure.
                                ArrayList<FirmwareUpdateInfo> list = (ArrayList) JsonHelper.fromJson(response, new TypeToken<ArrayList<FirmwareUpdateInfo>>() {
                                }.getType());
                                subscriber.get().onNext(list);
                            }

                        }
                    });
                } catch (RemoteException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<ArrayList<FirmwareUpdateInfo>>() {
            public void onValue(ArrayList<FirmwareUpdateInfo> list) {
                // The list is kept and the view refreshed only when an update is actually offered;
                // errors and unusable lists leave firmwareList as it was.
                if (DeviceInfoPresenter.this.hasFirmwareUpdate(list)) {
                    DeviceInfoPresenter.this.setFirmwareList(list);
                    DeviceInfoPresenter.this.view.showDeviceInfo();
                }

            }

            public void onLinkusError(LinkusException error) {
            }
        }));
    }

    public void loadUpgradeList() {
        this.addSubscription(Observable.create(new Observable.OnSubscribe<ArrayList<FirmwareUpdateInfo>>() {
            public void call(rx.Subscriber<? super ArrayList<FirmwareUpdateInfo>> subscriber) {
                this.subscribe(subscriber);
            }

            public void subscribe(final rx.Subscriber<? super ArrayList<FirmwareUpdateInfo>> subscriber) {
                try {
                    // Uses checkSlaveFirmwareUpdate, which takes only the LID; unlike
                    // loadFirmwareUpdates, any non-empty list is accepted.
                    DeviceInfoPresenter.this.remoteService.checkSlaveFirmwareUpdate(DeviceInfoPresenter.this.getRoster().LID, new WeakSubscriberCallback(subscriber) {
                        public void onMessage(String response) {
                            if (subscriber.get() != null) {
                                ArrayList<FirmwareUpdateInfo> list = (ArrayList) JsonHelper.fromJson(response, new TypeToken<ArrayList<FirmwareUpdateInfo>>() {
                                }.getType());
                                subscriber.get().onNext(list);
                            }

                        }
                    });
                } catch (RemoteException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<ArrayList<FirmwareUpdateInfo>>() {
            public void onValue(ArrayList<FirmwareUpdateInfo> list) {
                if (DeviceInfoPresenter.this.hasUpgradeItems(list)) {
                    DeviceInfoPresenter.this.setUpgradeList(list);
                    DeviceInfoPresenter.this.view.showDeviceInfo();
                }

            }

            public void onLinkusError(LinkusException error) {
            }
        }));
    }

    private boolean hasFirmwareUpdate(ArrayList<FirmwareUpdateInfo> list) {
        // Only the first entry is examined: a list whose first entry has a null ftp_url yields
        // false even if a later entry has one set.
        return list != null && list.size() > 0 && list.get(0).ftp_url != null;
    }

    private boolean hasUpgradeItems(ArrayList<FirmwareUpdateInfo> list) {
        return list != null && list.size() > 0;
    }

    public void refreshSkin() {
        this.addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            public void call(rx.Subscriber<? super Void> subscriber) {
                this.subscribe(subscriber);
            }

            public void subscribe(final rx.Subscriber<? super Void> subscriber) {
                try {
                    // The reply content is ignored; any message emits null and leads the view to
                    // show the network info.
                    DeviceInfoPresenter.this.remoteService.checkSkinUpdate(DeviceInfoPresenter.this.getRoster().skinId, DeviceInfoPresenter.this.getRoster().devicetype, new WeakSubscriberCallback(subscriber) {
                        public void onMessage(String jsonString) {
                            if (subscriber.get() != null) {
                                subscriber.get().onNext(null);
                            }

                        }
                    });
                } catch (RemoteException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Void>() {
            public void onValue(Void aVoid) {
                DeviceInfoPresenter.this.view.showNetworkInfo();
            }
        }));
    }

    /**
     * Prefers the device's own installed skin, then the installed default skin for its device
     * type, and returns null when neither is installed.
     */
    public String getSkinIndexUri(Context context) {
        SkinInfo skin = DaoFactory.getExtraDao().getById(this.roster.skinId);
        String uri = null;
        if (skin != null && skin.isInstalled()) {
            uri = Uri.withAppendedPath(Uri.fromFile(new File(skin.localUri)), "index.html").toString();
        }

        if (skin == null || !skin.isInstalled()) {
            SkinInfo defaultSkin = DaoFactory.getExtraDao().loadSkinInfo(context, this.roster.devicetype);
            if (defaultSkin != null && defaultSkin.isInstalled()) {
                // The default skin path is joined by plain string concatenation, so localUri is
                // used exactly as stored, with no separator added and no file scheme.
                uri = defaultSkin.localUri + "index.html";
            }
        }

        return uri;
    }

    public String getRemoteVersion() {
        try {
            // Returns null when the remote call fails.
            return this.remoteService.getWebData();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static and holding the presenter weakly, so the service's reference to this binder stub does
     * not keep the presenter alive; binder calls arrive off the main thread, so each view update
     * is posted with runOnMainThread.
     */
    static class RemoteEventListener extends WebNotify.Stub {
        private final WeakReference<DeviceInfoPresenter> presenterRef;

        public RemoteEventListener(DeviceInfoPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        public void onMessage(final String lid, final String value) {
            final DeviceInfoPresenter presenter = this.presenterRef.get();
            // Events for other devices are ignored by comparing against the current roster's LID.
            if (presenter != null && presenter.getRoster().LID.equals(lid)) {
                presenter.runOnMainThread(new Runnable() {
                    public void run() {
                        presenter.getView().updateDeviceField(lid, value);
                    }
                });
            }
        }

        public void onTimeout(final long skinId) {
            final DeviceInfoPresenter presenter = this.presenterRef.get();
            // Matches on skinId rather than LID.
            if (presenter != null && presenter.getRoster().skinId == skinId) {
                presenter.runOnMainThread(new Runnable() {
                    public void run() {
                        presenter.getView().showRefreshed();
                    }
                });
            }
        }

        public void onReady() {
            final DeviceInfoPresenter presenter = this.presenterRef.get();
            if (presenter != null) {
                presenter.runOnMainThread(new Runnable() {
                    public void run() {
                        presenter.getView().showFirmwareInfo();
                    }
                });
            }
        }

        public void onDisconnect() {
            final DeviceInfoPresenter presenter = this.presenterRef.get();
            if (presenter != null) {
                presenter.runOnMainThread(new Runnable() {
                    public void run() {
                        presenter.getView().showOwnerInfo();
                    }
                });
            }
        }

        /**
         * Runs on the calling binder thread with no main-thread hop; status 0 clears the firmware
         * list, 10000 clears the upgrade list, and any other status is ignored.
         */
        public void onStatusChanged(String lid, int status) {
            DeviceInfoPresenter presenter = this.presenterRef.get();
            if (presenter != null && presenter.getRoster().LID.equals(lid)) {
                switch (status) {
                    case 0:
                        presenter.setFirmwareList((ArrayList) null);
                        break;
                    case 10000:
                        presenter.setUpgradeList((ArrayList) null);
                }

            }
        }
    }

    /**
     * An inner class so onChange can reach this presenter; it only schedules a RosterRefreshTask.
     */
    public class RosterObserver extends ContentObserver {
        public RosterObserver(Handler handler) {
            super(handler);
        }

        public void onChange(boolean selfChange) {
            DeviceInfoPresenter.this.runOnMainThread(new DeviceInfoPresenter.RosterRefreshTask());
        }
    }

    private class RosterRefreshTask implements Runnable {
        private RosterRefreshTask() {
        }

        /**
         * Re-reads the row by LID and compares it with the current roster one field at a time; if
         * the row is gone, the view gets onRosterSaved. Each check that fires replaces roster with
         * the fresh row before the next comparison, so later checks compare the fresh row with
         * itself: if both the name and skinId changed, only showRosterPair runs. A non-null
         * presenceType always replaces the roster and refreshes the edit view.
         */
        public void run() {
            RosterItemDB updatedRoster = DaoFactory.getRosterDao().findByLid(DeviceInfoPresenter.this.getRoster().LID);
            if (updatedRoster == null) {
                DeviceInfoPresenter.this.view.onRosterSaved();
            } else {
                if (updatedRoster.displayName != null && !updatedRoster.displayName.equals(DeviceInfoPresenter.this.getRoster().displayName)) {
                    // The old name is read before setRoster so the view receives both the old and
                    // the new value.
                    DeviceInfoPresenter.this.view.showRosterPair(DeviceInfoPresenter.this.getRoster().displayName, updatedRoster.displayName);
                    DeviceInfoPresenter.this.setRoster(updatedRoster);
                }

                if (updatedRoster.skinId != DeviceInfoPresenter.this.getRoster().skinId) {
                    DeviceInfoPresenter.this.setRoster(updatedRoster);
                    DeviceInfoPresenter.this.view.showRefreshed();
                }

                if (updatedRoster.auth != DeviceInfoPresenter.this.getRoster().auth) {
                    DeviceInfoPresenter.this.setRoster(updatedRoster);
                    DeviceInfoPresenter.this.view.showRosterAuth(DeviceInfoPresenter.this.getRoster().getAuth());
                }

                if (updatedRoster.presenceType != null) {
                    DeviceInfoPresenter.this.setRoster(updatedRoster);
                    DeviceInfoPresenter.this.view.showRosterEdit(updatedRoster);
                }

            }
        }
    }

    // Holds the subscriber weakly so the remote callback does not keep it alive; errors go to onError
    abstract static class WeakSubscriberCallback extends AidlCallBack.Stub {
        protected final WeakReference<rx.Subscriber> subscriber;

        public WeakSubscriberCallback(rx.Subscriber subscriber) {
            this.subscriber = new WeakReference<>(subscriber);
        }

        /**
         * Wraps the service's result code and message in a LinkusException for the subscriber.
         */
        public void onResult(int code, String message) {
            if (this.subscriber.get() != null) {
                this.subscriber.get().onError(new LinkusException(code, message));
            }

        }
    }
}
