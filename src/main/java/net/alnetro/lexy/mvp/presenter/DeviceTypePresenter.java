/*
 * Fetches the device-type list from the device API, keeps only the entries that
 * RosterItemDB.isLexyDevice accepts, and hands them to a DeviceTypeView. The view is driven in
 * three steps: showEmptyTip when loading starts, then showEmpty and showDeviceTypes on success, or
 * showEmpty, onError and showLoading on a LinkusException.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;
import java.util.Iterator;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.DeviceTypeView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class DeviceTypePresenter extends BasePresenter<DeviceTypeView> {

    /**
     * Each call adds a new subscription through addSubscription, and a LinkusException from the
     * API is passed to onError so that it reaches onLinkusError below.
     */
    public void loadDeviceTypes() {
        addSubscription(
                Observable.create(new Observable.OnSubscribe<ArrayList<DeviceType>>() {
                    @Override
                    public void call(Subscriber<? super ArrayList<DeviceType>> subscriber) {
                        try {
                            ArrayList<DeviceType> list = ApiFactory.getDeviceApi().getDeviceTypes();
                            if (null != list && !list.isEmpty()) {
                                // The full, unfiltered list is stored only in non-debuggable
                                // builds and only when it has at least one entry; saving happens
                                // before the filter below runs.
                                if (!LinkusApplication.debuggable) {
                                    AppDataManager.getInstance().saveDeviceTypes(list);
                                }
                            }
                            // Removing through the iterator is what lets elements be dropped from
                            // the ArrayList while it is being walked; for example, types [A, B, C]
                            // where only B passes isLexyDevice leave [B].
                            Iterator<DeviceType> iterator = list.iterator();
                            while (iterator.hasNext()) {
                                DeviceType next = iterator.next();
                                if (!RosterItemDB.isLexyDevice(next.device_type)) {
                                    iterator.remove();
                                }
                            }
                            subscriber.onNext(list);
                        } catch (LinkusException e) {
                            subscriber.onError(e);
                        }
                    }
                }).compose(RxSchedulers.<ArrayList<DeviceType>>ioToMainTransformer())
                        .subscribe(new LinkusSubscriber<ArrayList<DeviceType>>() {
                            @Override
                            public void onPrepare() {
                                super.onPrepare();
                                view.showEmptyTip();
                            }

                            @Override
                            public void onValue(ArrayList<DeviceType> nodes) {
                                view.showEmpty();
                                view.showDeviceTypes(nodes);
                            }

                            @Override
                            public void onLinkusError(LinkusException e) {
                                view.showEmpty();
                                view.onError(e);
                                view.showLoading();
                            }
                        })
        );
    }

}
