/*
 * Loads a stored alarm and answers the device-control invite it carries, for views of type
 * AlarmView. Each method wraps its blocking work in an Observable built with Observable.create,
 * composes it with RxSchedulers.ioToMainTransformer and registers it through addSubscription, so
 * the view callbacks run from the subscriber. Accept and reject run the same steps in the same
 * order: look up the device record by lid, call the device manager, cancel the notification, then
 * mark the alarm disposed. Before calling the device manager, the accept path also writes the lid
 * to the shared static CoreService.pendingLid.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.AlarmView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.lexy.store.NotificationHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;

public class AlarmInvitePresenter<V extends AlarmView> extends BasePresenter<V> {

    /**
     * id is the alarm's key in the alarm DAO, and whatever getById returns, including null, is
     * passed to view.showAlarm unchanged.
     */
    public void loadAlarm(final long id) {
        addSubscription(Observable.create(new Observable.OnSubscribe<AlarmInfo>() {
            @Override
            public void call(Subscriber<? super AlarmInfo> subscriber) {
                // Skipping the work after unsubscribe avoids a database read whose result nobody
                // would receive.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(DaoFactory.getAlarmDao().getById(id));
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<AlarmInfo>() {
            @Override
            public void onValue(AlarmInfo value) {
                view.showAlarm(value);
            }
        }));
    }

    /**
     * lid selects the stored device record whose QR info is sent together with qrcode. id serves
     * as the alarm key and, cast to int, as the notification id.
     */
    public void acceptInvite(final long id, final String lid, final String qrcode) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    DeviceInfoDB info = DaoFactory.getDeviceDao().getDevice(lid);
                    // Without a stored device record there is no QR info to send. False is
                    // emitted, so the view is told the alarm is cleared rather than shown an
                    // error.
                    if (info == null) {
                        subscriber.onNext(false);
                    } else {
                        try {
                            // This is set before the accept call, so anything that reads
                            // CoreService.pendingLid while the accept is in flight sees this
                            // device's lid.
                            CoreService.pendingLid = lid;
                            ManagerFactory.getDeviceManager().acceptDeviceControlInvite(info.getDeviceQrInfo(), qrcode);
                            // The long alarm id is narrowed to an int. For example, 5L cancels
                            // notification 5, while a value above Integer.MAX_VALUE would wrap to
                            // a different number.
                            NotificationHelper.getInstance().cancelById((int) id);
                            // This runs only if the accept call returned without throwing. A
                            // LinkusException skips both the notification cancel and the dispose,
                            // so the alarm stays pending.
                            DaoFactory.getAlarmDao().disposeAlarm(id, AlarmInfo.DisposeType.ACCEPTED);
                            subscriber.onNext(true);
                        } catch (LinkusException e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onValue(Boolean value) {
                // True means the invite was accepted and the alarm disposed. False means no device
                // record was found for the lid.
                if (value) {
                    view.onAlarmRefresh();
                } else {
                    view.onAlarmCleared();
                }
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showAlarmError(e);
            }
        }));
    }

    /**
     * Works like acceptInvite, but rejects the invite, disposes the alarm as REFUSED and leaves
     * CoreService.pendingLid untouched.
     */
    public void rejectInvite(final long id, final String lid, final String qrcode) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    DeviceInfoDB info = DaoFactory.getDeviceDao().getDevice(lid);
                    if (info == null) {
                        subscriber.onNext(false);
                    } else {
                        try {
                            // If this throws, the notification and the alarm stay as they were and
                            // the exception goes to the error path, which shows it through
                            // showAlarmError.
                            ManagerFactory.getDeviceManager().rejectDeviceControlInvite(info.getDeviceQrInfo(), qrcode);
                            NotificationHelper.getInstance().cancelById((int) id);
                            DaoFactory.getAlarmDao().disposeAlarm(id, AlarmInfo.DisposeType.REFUSED);
                            subscriber.onNext(true);
                        } catch (LinkusException e) {
                            subscriber.onError(e);
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onValue(Boolean value) {
                if (value) {
                    view.onAlarmRefresh();
                } else {
                    view.onAlarmCleared();
                }
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showAlarmError(e);
            }
        }));
    }
}
