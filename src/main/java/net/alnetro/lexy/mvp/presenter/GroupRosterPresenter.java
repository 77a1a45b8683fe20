/*
 * Loads every roster device that supports groups for display, and writes an edited set of devices
 * back to the roster manager. Both jobs run on an IO thread and report to the view on the main
 * thread through RxSchedulers, and each subscription is passed to addSubscription.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.RosterItemView;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * 获取所有支持组列表的设备
 */
public class GroupRosterPresenter extends BasePresenter<RosterItemView> {

    /**
     * 获取所有支持的roster并返回
     */
    public void loadGroupRosters() {
        Observable<List<RosterItemDB>> observable = Observable.create(new Observable.OnSubscribe<List<RosterItem>>() {
            @Override
            public void call(Subscriber<? super List<RosterItem>> o) {
                if (!o.isUnsubscribed()) {
                    List<RosterItem> data = new ArrayList<>();
                    // All roster items are read, not just one group's, and copied into a new list
                    // for the map step.
                    data.addAll(ManagerFactory.getRosterManager().getAllRosterItem());
                    o.onNext(data);
                }
            }
        }).map(new Func1<List<RosterItem>, List<RosterItemDB>>() {

            @Override
            public List<RosterItemDB> call(List<RosterItem> list) {
                List<RosterItemDB> items = new ArrayList<>();
                for (RosterItem item : list) {
                    RosterItemDB dbHalo = new RosterItemDB(item);
                    // Each item is wrapped first and the instance check decides whether to keep
                    // it, so unsupported devices never reach the view; the kept items are sorted
                    // by RosterItemDB's ordering.
                    if (dbHalo.isSupportGroup()) {
                        items.add(dbHalo);
                    }
                }
                Collections.sort(items);
                return items;
            }
        });

        // Only onValue is overridden, so a failure goes to LinkusSubscriber's default handling.
        addSubscription(observable.compose(RxSchedulers.<List<RosterItemDB>>ioToMainTransformer()).subscribe(new LinkusSubscriber<List<RosterItemDB>>() {


            @Override
            public void onValue(List<RosterItemDB> rosterItems) {

                view.showRosterItems(rosterItems);

            }

        }));

    }

    /**
     * 更新rosters
     */
    public void updateRosters2(final ArrayList<RosterItemDB> rosterItems) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {


            @Override
            public void call(Subscriber<? super Boolean> o) {
                if (!o.isUnsubscribed()) {

                    try {
                        ArrayList<RosterItem> rosterItemsList = new ArrayList<RosterItem>();
                        // RosterItemDB items can be added straight to a RosterItem list, so the
                        // update sends the same objects without converting them.
                        rosterItemsList.addAll(rosterItems);
                        ManagerFactory.getRosterManager().updateRosters(rosterItemsList);
                        o.onNext(true);
                    } catch (LinkusException e) {
                        e.printStackTrace();
                        o.onError(e);
                    }

                }
            }
        }).compose(RxSchedulers.<Boolean>ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onStart() {
                // The empty tip is shown before the update starts, and showEmpty follows whether
                // the update succeeds or fails.
                view.showEmptyTip();
            }


            @Override
            public void onValue(Boolean b) {
                view.showEmpty();
                view.showEmptyRoster();
            }


            @Override
            public void onLinkusError(LinkusException e) {
                super.onLinkusError(e);
                // On failure the error is shown, and the view falls back to its loading-roster
                // state.
                view.onError(e);
                view.showEmpty();
                view.showLoadingRoster();

            }
        }));
    }
}
