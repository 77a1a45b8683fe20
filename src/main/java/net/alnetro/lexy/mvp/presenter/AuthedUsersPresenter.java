/*
 * Fetches the users authorized on a device, and the device's local roster entry, for a
 * UserListView. loadAuthedUsers asks the device manager, while loadRosterItem reads the roster
 * DAO. Each runs inside an Observable composed with RxSchedulers.ioToMainTransformer and tracked
 * with addSubscription.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.UserListView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;

public class AuthedUsersPresenter extends BasePresenter<UserListView> {

    /**
     * The list from listAuthedUsers goes to the view exactly as the manager returns it, with no
     * filtering.
     */
    public void loadAuthedUsers(final String lid) {
        addSubscription(Observable.create(new Observable.OnSubscribe<ArrayList<AuthedUser>>() {
            @Override
            public void call(Subscriber<? super ArrayList<AuthedUser>> subscriber) {
                try {
                    subscriber.onNext(ManagerFactory.getDeviceManager().listAuthedUsers(lid));
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<ArrayList<AuthedUser>>() {
            @Override
            public void onStart() {
                super.onStart();
                // This tip is shown before the request starts, and showEmpty replaces it in both
                // outcomes.
                view.showEmptyTip();
            }

            @Override
            public void onValue(ArrayList<AuthedUser> value) {
                view.showEmpty();
                view.showAuthedUsers(value);
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showEmpty();
                view.onError(e);
            }
        }));
    }

    /**
     * Reads only the local database, so a missing roster row arrives as a null value rather than
     * as an error.
     */
    public void loadRosterItem(final String lid) {
        addSubscription(Observable.create(new Observable.OnSubscribe<RosterItemDB>() {
            @Override
            public void call(Subscriber<? super RosterItemDB> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(DaoFactory.getRosterDao().findByLid(lid));
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<RosterItemDB>() {
            @Override
            public void onValue(RosterItemDB value) {
                // A null row leaves the view unchanged instead of passing null to showUserItem.
                if (value != null) {
                    view.showUserItem(value);
                }
            }
        }));
    }
}
