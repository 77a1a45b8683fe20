/*
 * Saves a device's barcode and nickname in one background step and reports the outcome to a
 * ControlStatusView. The device is the inherited rosterItem. BLE devices are stored only in the
 * local roster table and announced with a NicknameEvent, while other devices are renamed through
 * the roster manager.
 */
package net.alnetro.lexy.mvp.presenter;

import android.text.TextUtils;
import android.util.Log;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.event.NicknameEvent;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.ControlStatusView;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;

public class DeviceNamePresenter extends DeviceSettingsPresenter<ControlStatusView> {


    public DeviceNamePresenter(String lid) {
        super(lid);
        // Logs under the tag DeviceFillPresenter.
        Log.d("DeviceFillPresenter", " lid:" + lid);
    }


    public void saveDeviceInfo(final String barcode, final String nickname) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(rx.Subscriber<? super Void> subscriber) {
                try {
                    // The barcode is registered first, and only when it is non-empty; a
                    // LinkusException here or in any later step skips the rest and reaches
                    // onError.
                    if (!TextUtils.isEmpty(barcode)) {
                        ApiFactory.getDeviceApi().addDevice(barcode, rosterItem.LID, LinkusApplication.getCurrentUser().uid, rosterItem.devicetype);
                    }
                    if (rosterItem.isBLEDevice()) {
                        // Inserts when no row exists yet for this LID and updates otherwise, so
                        // saving also works for a device that has not been stored yet.
                        if(DaoFactory.getRosterDao().findByLid(rosterItem.LID) == null){
                            rosterItem.name = nickname;
                            rosterItem.setDisplayName();
                            DaoFactory.getRosterDao().insert(rosterItem);
                        }else {
                            rosterItem.name = nickname;
                            rosterItem.setDisplayName();
                            DaoFactory.getRosterDao().update(rosterItem);
                        }
                        // Posted only for BLE devices, after the local write has finished.
                        EventBus.getInstance().post(new NicknameEvent(rosterItem.LID, nickname));
                    } else {
                        // The server rename comes first; the in-memory rosterItem changes only
                        // after it returns, and it is not written to the local table here.
                        ManagerFactory.getRosterManager().updateName(rosterItem.LID, nickname);
                        rosterItem.name = nickname;
                        rosterItem.setDisplayName();
                    }
                    subscriber.onNext(null);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.<Void>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                           @Override
                           public void onStart() {
                               super.onStart();
                               view.showEmptyTip();
                           }

                           @Override
                           public void onValue(Void result) {
                               view.showEmpty();
                               view.showStatusPending();
                           }

                           @Override
                           public void onLinkusError(LinkusException error) {
                               view.showEmpty();
                               view.onError(error);
                           }
                       }));
    }
}
