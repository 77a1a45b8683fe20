/*
 * Keeps one roster entry in step with roster change callbacks and pushes the changes to a
 * RosterEditView. The constructor picks the entry: the current user's own when lid is empty,
 * otherwise the database record, otherwise a new RosterItemDB(lid). attachView registers this
 * presenter as a roster listener and detachView removes it. Each callback keeps only items whose
 * LID matches the held entry, switches to the main thread, updates rosterItem and calls the view.
 * Added items are ignored.
 */
package net.alnetro.lexy.mvp.presenter;

import android.text.TextUtils;

import java.util.ArrayList;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class RosterItemPresenter<V extends ViewContracts.RosterEditView> extends BasePresenter<V> implements RosterItemsListener {

    /**
     * Never null after the constructor; presence, name, auth and avatar fields are updated in
     * place by the callbacks on the main thread.
     */
    public RosterItemDB rosterItem;

    private LinkusLogger logger = LinkusLogger.getLogger(RosterItemPresenter.class.getSimpleName());

    /**
     * TextUtils.isEmpty treats null as empty, so both null and "" select the current user's own
     * item. An unknown lid ends with a blank item holding that lid.
     */
    public RosterItemPresenter(String lid) {
        if(TextUtils.isEmpty(lid))
            rosterItem = LinkusApplication.getCurrentUser().toRosterItemDB();
        else
            rosterItem = DaoFactory.getRosterDao().findByLid(lid);
        // The fallback keeps rosterItem non-null for the LID comparisons the callbacks make.
        if(rosterItem == null)
            rosterItem = new RosterItemDB(lid);
    }

    public RosterItemDB getRosterItem(){
        return rosterItem;
    }

    @Override
    public void attachView(V view) {
        super.attachView(view);
        // Registered after the base attach so the view is in place before any callback uses it.
        ManagerFactory.getRosterManager().addRosterItemsListener(this);
    }

    @Override
    public void detachView() {
        // The listener is removed first, so no new callback starts once the base class has
        // detached the view.
        ManagerFactory.getRosterManager().removeRosterItemsListener(this);
        super.detachView();
    }

    @Override
    public void presenceChange(RosterItem changedItem) {
        // Merges only presence through copyPresence, but passes the incoming item rather than the
        // merged one to showRosterEdit.
        addSubscription(Observable.just(changedItem)
                .map(new Func1<RosterItem, RosterItemDB>() {
                    @Override
                    public RosterItemDB call(RosterItem rosterItem) {
                        return new RosterItemDB(rosterItem);
                    }
                })
                .filter(new Func1<RosterItemDB, Boolean>() {
                    @Override
                    public Boolean call(RosterItemDB item) {
                        // Relies on the held entry's LID being non-null.
                        return rosterItem.LID.equals(item.LID);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RosterItemDB>() {
                    @Override
                    public void call(RosterItemDB item) {
                        rosterItem.copyPresence(item);
                        view.showRosterEdit(item);
                    }
                }));
    }

    @Override
    public void rosterItemUpdated(ArrayList<RosterItem> rosterItems) {
        // The three flatMap steps run on the main thread because observeOn comes before them. Each
        // matching item is checked in order for name, auth and avatar changes, and each step
        // re-emits the same item.
        addSubscription(Observable.from(rosterItems)
                .map(new Func1<RosterItem, RosterItemDB>() {
                    @Override
                    public RosterItemDB call(RosterItem rosterItem) {
                        return new RosterItemDB(rosterItem);
                    }
                })
                .filter(new Func1<RosterItemDB, Boolean>() {
                    @Override
                    public Boolean call(RosterItemDB item) {
                        logger.d("itemDB_LID=" + item.LID);
                        return item.LID.equals(rosterItem.LID);
                    }
                 })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<RosterItemDB, Observable<RosterItemDB>>() {
                    @Override
                    public Observable<RosterItemDB> call(RosterItemDB item) {
                        // Triggers only when the incoming displayName is non-null and differs. It
                        // copies name and recomputes displayName through setDisplayName, having
                        // first saved the old value. For example, "Bob" renamed to "Robert" calls
                        // showRosterPair("Bob", "Robert").
                        if(item.displayName!=null && !item.displayName.equals(rosterItem.displayName)){
                            logger.d("itemDB.displayName="+item.displayName);
                            String oldDisplayName = rosterItem.displayName;
                            rosterItem.name = item.name;
                            rosterItem.setDisplayName();
                            view.showRosterPair(oldDisplayName, rosterItem.displayName);
                        }
                        return Observable.just(item);
                    }
                })
                .flatMap(new Func1<RosterItemDB, Observable<RosterItemDB>>() {
                    @Override
                    public Observable<RosterItemDB> call(RosterItemDB item) {
                        // A differing auth is copied and reported through getAuth on the incoming
                        // item.
                        if(item.auth != rosterItem.auth){
                            rosterItem.auth = item.auth;
                            view.showRosterAuth(item.getAuth());
                        }
                        return Observable.just(item);
                    }
                })
                .flatMap(new Func1<RosterItemDB, Observable<RosterItemDB>>() {
                    @Override
                    public Observable<RosterItemDB> call(RosterItemDB item) {
                        // Only a non-null avatar URL that differs is copied, and it is reported
                        // through showRosterNote.
                        if(item.avatarUrl !=null && !item.avatarUrl.equals(rosterItem.avatarUrl)){
                            rosterItem.avatarUrl = item.avatarUrl;
                            view.showRosterNote(item.avatarUrl);
                        }
                        return Observable.just(item);
                    }
                })
                .subscribe());
    }

    @Override
    public void rosterItemRemoved(ArrayList<RosterItem> rosterItems) {
        // Filters on the callback's thread and tells the view on the main thread, like the other
        // listeners.
        addSubscription(Observable.from(rosterItems)
                .filter(new Func1<RosterItem, Boolean>() {
                    @Override
                    public Boolean call(RosterItem item) {
                        logger.d("itemDB_LID=" + item.LID);
                        // Matches against the held entry's LID; unlike the other callbacks, items
                        // are compared as RosterItem without conversion.
                        return item.LID.equals(rosterItem.LID);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RosterItem>() {
                    @Override
                    public void call(RosterItem rosterItem) {
                        // Any removed item matching the held LID calls onRosterSaved; the
                        // parameter shadows the field and is not used.
                        view.onRosterSaved();
                    }
                }));
    }

    @Override
    public void rosterItemAdded(ArrayList<RosterItem> rosterItems) {
    }
}
