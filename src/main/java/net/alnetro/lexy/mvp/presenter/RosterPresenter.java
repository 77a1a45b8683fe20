/*
 * Keeps an in-memory, sorted cache of roster entries in step with roster events and pushes the
 * changes to a roster list view. Events arrive from two places: the roster manager calls this
 * presenter's batch methods directly, and the BLE manager calls in through rosterItemListener.
 * Each event is turned into RosterItemDB objects, merged into the cache while holding a lock on
 * the list, and the result is handed to the view through ioToMainTransformer. queryAllRosterItems
 * rebuilds the whole cache by zipping an online source (the roster manager's items when logged in,
 * the database otherwise) with an offline source (smart devices from the database). attachView
 * registers the listeners and event-bus subscriptions, and detachView removes both listeners.
 */
package net.alnetro.lexy.mvp.presenter;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.event.AvatarEvent;
import net.alnetro.lexy.bean.event.NicknameEvent;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.EventBus;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ViewContracts.RosterListView;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * The class is generic over the view type, so subclasses can bind any view that extends
 * RosterListView, and it is itself the RosterItemsListener that receives the roster manager's
 * batch events.
 */
public class RosterPresenter<V extends RosterListView> extends BasePresenter<V> implements RosterItemsListener {
    private LinkusLogger logger = LinkusLogger.getLogger(RosterPresenter.class.getSimpleName());
    /**
     * Shared roster cache; each handler and source in this class reads and changes it inside
     * synchronized(rosterItems). Matching uses contains and indexOf, so it relies on
     * RosterItemDB.equals, and Collections.sort relies on RosterItemDB's natural ordering.
     */
    private ArrayList<RosterItemDB> rosterItems = new ArrayList();

    @Override
    public void attachView(V view) {
        super.attachView(view);
        // Both listeners feed the same cache: the roster manager delivers batches to this
        // presenter, while BLE events come one item at a time through rosterItemListener.
        ManagerFactory.getRosterManager().addRosterItemsListener(this);
        BleManager.getInstance().addRosterItemListener(rosterItemListener);
        // Avatar and nickname events both end in a full reload through queryAllRosterItems rather
        // than patching a single cached entry.
        addSubscription(
                EventBus.getInstance().observe(AvatarEvent.class)
                        .subscribe(new LinkusSubscriber<AvatarEvent>() {
                            @Override
                            public void onValue(AvatarEvent event) {
                                onAvatarChanged(event.lid, event.url);
                            }
                        }));
        addSubscription(
                EventBus.getInstance().observe(NicknameEvent.class)
                        .subscribe(new LinkusSubscriber<NicknameEvent>() {
                            @Override
                            public void onValue(NicknameEvent event) {
                                onNicknameChanged(event.LID, event.nickname);
                            }
                        })
        );
    }

    @Override
    public void detachView() {
        // Undoes the two listener registrations made in attachView.
        ManagerFactory.getRosterManager().removeRosterItemsListener(this);
        BleManager.getInstance().removeRosterItemListener(rosterItemListener);
        super.detachView();
    }

    private void onAvatarChanged(String LID, String url) {
        queryAllRosterItems();
    }

    private void onNicknameChanged(String LID, String nickname) {
        queryAllRosterItems();
    }

    /**
     * Adapts the BLE manager's single-item callbacks to the batch handlers below by wrapping each
     * item in a one-element list, so BLE and roster-manager events go through the same cache
     * logic.
     */
    private RosterItemListener rosterItemListener = new RosterItemListener() {
        @Override
        public void presenceChange(RosterItem item) {
            RosterPresenter.this.presenceChange(item);
        }

        @Override
        public void rosterItemAdded(RosterItem item) {
            ArrayList<RosterItem> items = new ArrayList<>();
            items.add(item);
            RosterPresenter.this.rosterItemAdded(items);
        }

        @Override
        public void rosterItemUpdated(RosterItem item) {
            ArrayList<RosterItem> items = new ArrayList<>();
            items.add(item);
            RosterPresenter.this.rosterItemUpdated(items);
        }

        @Override
        public void rosterItemRemoved(RosterItem item) {
            ArrayList<RosterItem> items = new ArrayList<>();
            items.add(item);
            RosterPresenter.this.rosterItemRemoved(items);
        }
    };

    /**
     * Converts the item, drops it unless an equal entry is cached, copies the new presence onto
     * the cached instance, and shows that instance. Reusing the cached object keeps the same
     * element at the same position in the list; a presence change alone does not re-sort the
     * cache.
     */
    @Override
    public void presenceChange(final RosterItem item) {
        Log.d("rosteritem", "presenceChange");
        addSubscription(
                Observable.just(item)
                        .map(new Func1<RosterItem, RosterItemDB>() {
                            @Override
                            public RosterItemDB call(RosterItem item) {
                                return new RosterItemDB(item);
                            }
                        })
                        .filter(new Func1<RosterItemDB, Boolean>() {
                            @Override
                            public Boolean call(RosterItemDB item) {
                                // Presence is only applied to items already cached; unknown items
                                // are dropped, not added.
                                synchronized (rosterItems) {
                                    return rosterItems.contains(item);
                                }
                            }
                        })
                        .map(new Func1<RosterItemDB, RosterItemDB>() {
                            @Override
                            public RosterItemDB call(RosterItemDB item) {
                                // The lock is taken again after the filter released it, so the
                                // entry may have been removed in between; index < 0 then returns
                                // null, and the subscriber below skips null values.
                                synchronized (rosterItems) {
                                    int index = rosterItems.indexOf(item);
                                    if (index < 0) {
                                        return null;
                                    }
                                    RosterItemDB rosterItem = rosterItems.get(index);
                                    rosterItem.copyPresence(item);
                                    return rosterItem;
                                }
                            }
                        })
                        .compose(RxSchedulers.<RosterItemDB>ioToMainTransformer())
                        .subscribe(new Action1<RosterItemDB>() {
                            @Override
                            public void call(RosterItemDB rosterItem) {
                                if (rosterItem != null) {
                                    view.showRosterEntry(rosterItem);
                                }
                            }
                        })
        );
    }

    /**
     * Adds only entries that pass isAppSupportDevice and are not already cached, re-sorts the
     * cache, and passes just the new entries to showRosterPage. Example: a batch of three where
     * one is already cached and one is unsupported adds one entry and shows a one-item list; a
     * batch that adds nothing shows nothing.
     */
    @Override
    public void rosterItemAdded(final ArrayList<RosterItem> items) {
        Log.d("rosteritem", "rosterItemAdded");
        addSubscription(
                Observable.just(items)
                        .map(new Func1<Object, ArrayList<RosterItemDB>>() {
                            @Override
                            public ArrayList<RosterItemDB> call(Object list) {
                                synchronized (rosterItems) {
                                    ArrayList<RosterItemDB> newItems = new ArrayList<>();
                                    // The map is declared on Object, so this cast depends on the
                                    // value given to Observable.just being the
                                    // ArrayList<RosterItem> argument.
                                    for (RosterItem rosterItem : (ArrayList<RosterItem>) list) {
                                        RosterItemDB item = new RosterItemDB(rosterItem);
                                        if (item.isAppSupportDevice() && !rosterItems.contains(item)) {
                                            rosterItems.add(item);
                                            newItems.add(item);
                                        }
                                    }
                                    if (rosterItems.size() > 0) {
                                        Collections.sort(rosterItems);
                                    }
                                    return newItems;
                                }
                            }
                        })
                        .compose(RxSchedulers.<ArrayList<RosterItemDB>>ioToMainTransformer())
                        .subscribe(new Action1<ArrayList<RosterItemDB>>() {
                            @Override
                            public void call(ArrayList<RosterItemDB> newRosterItems) {
                                if (newRosterItems.size() != 0) {
                                    view.showRosterPage(newRosterItems);
                                }
                            }
                        })
        );
    }

    /**
     * Copies each update into its matching cached entry through copyRosterItem, and ignores items
     * that have no cached match. The cache is re-sorted only when some cached displayName differs
     * from the update's. The list given to showRosterSearch holds the freshly built objects, not
     * the cached ones they were copied into, and it is passed on even when empty.
     */
    @Override
    public void rosterItemUpdated(final ArrayList<RosterItem> items) {
        Log.d("rosteritem", "rosterItemUpdated");
        addSubscription(
                Observable.just(items)
                        .map(new Func1<Object, ArrayList<RosterItemDB>>() {
                            @Override
                            public ArrayList<RosterItemDB> call(Object list) {
                                synchronized (rosterItems) {
                                    ArrayList<RosterItemDB> retItems = new ArrayList<>();
                                    boolean needSort = false;
                                    for (RosterItem rosterItem : (ArrayList<RosterItem>) list) {
                                        RosterItemDB item = new RosterItemDB(rosterItem);
                                        if (rosterItems.contains(item)) {
                                            int index = rosterItems.indexOf(item);
                                            RosterItemDB rosterItem1 = rosterItems.get(index);
                                            if (!rosterItem1.displayName.equals(item.displayName)) {
                                                needSort = true;
                                            }
                                            rosterItem1.copyRosterItem(item);
                                            retItems.add(item);
                                        }
                                    }
                                    if (needSort) {
                                        Collections.sort(rosterItems);
                                    }
                                    return retItems;
                                }
                            }
                        })
                        .compose(RxSchedulers.<ArrayList<RosterItemDB>>ioToMainTransformer())
                        .subscribe(new Action1<ArrayList<RosterItemDB>>() {
                            @Override
                            public void call(ArrayList<RosterItemDB> rosterItemDBs) {
                                view.showRosterSearch(rosterItemDBs);
                            }
                        })
        );
    }

    /**
     * Removes each cached match (the first equal element, as ArrayList.remove does) and hands the
     * removed entries to showRosterFiltered, even when nothing matched. No re-sort follows,
     * because removing elements leaves the remaining ones in order.
     */
    @Override
    public void rosterItemRemoved(final ArrayList<RosterItem> items) {
        Log.d("rosteritem", "rosterItemRemoved");
        addSubscription(
                Observable.just(items)
                        .map(new Func1<Object, ArrayList<RosterItemDB>>() {
                            @Override
                            public ArrayList<RosterItemDB> call(Object list) {
                                synchronized (rosterItems) {
                                    ArrayList<RosterItemDB> removedItems = new ArrayList<>();
                                    for (RosterItem rosterItem : (ArrayList<RosterItem>) list) {
                                        RosterItemDB item = new RosterItemDB(rosterItem);
                                        if (rosterItems.contains(item)) {
                                            rosterItems.remove(item);
                                            removedItems.add(item);
                                        }
                                    }
                                    return removedItems;
                                }
                            }
                        })
                        .compose(RxSchedulers.<ArrayList<RosterItemDB>>ioToMainTransformer())
                        .subscribe(new Action1<ArrayList<RosterItemDB>>() {
                            @Override
                            public void call(ArrayList<RosterItemDB> items) {
                                view.showRosterFiltered(items);
                            }
                        })
        );
    }

    /**
     * 从服务器获取设备信息，未登录时从db获取
     */
    protected Observable<List<RosterItemDB>> createOnlineRosterSource() {
        // Emits one sorted list and then completes. When logged in, it takes the roster manager's
        // items, keeps those that pass isAppSupportDevice, and adds a copy of each; otherwise it
        // loads every stored roster row without that filter. The whole body runs while holding the
        // cache lock, and a subscriber that has already unsubscribed gets nothing, not even
        // onCompleted.
        return Observable
                .create(new Observable.OnSubscribe<List<RosterItemDB>>() {
                    @Override
                    public void call(Subscriber<? super List<RosterItemDB>> subscriber) {
                        synchronized (rosterItems) {
                            if (subscriber.isUnsubscribed()) {
                                return;
                            }
                            ArrayList<RosterItemDB> onlineRosterItems = new ArrayList<>();
                            if (ManagerFactory.getConnectionManager().isLogin()) {
                                List<RosterItem> rosterList = ManagerFactory.getRosterManager().getAllRosterItem();
                                for (RosterItem item : rosterList) {
                                    RosterItemDB rosterItemDB = new RosterItemDB(item);
                                    if (rosterItemDB.isAppSupportDevice()) {
                                        onlineRosterItems.add(new RosterItemDB(rosterItemDB));
                                    }
                                }
                            } else {
                                onlineRosterItems.addAll(DaoFactory.getRosterDao().loadAll());
                            }
                            Collections.sort(onlineRosterItems);
                            subscriber.onNext(onlineRosterItems);
                            subscriber.onCompleted();
                        }
                    }
                });
    }

    /**
     * 从db获取离线状态下得有设备信息
     */
    protected Observable<List<RosterItemDB>> createOfflineRosterSource() {
        return Observable
                .create(new Observable.OnSubscribe<List<RosterItemDB>>() {
                    @Override
                    public void call(Subscriber<? super List<RosterItemDB>> subscriber) {
                        synchronized (rosterItems) {
                            if (subscriber.isUnsubscribed()) {
                                return;
                            }
                            // When the BLE manager reports busy, the source waits once for 2000 ms
                            // before reading. The lock on rosterItems is held during the wait, so
                            // the other handlers in this class block until it ends. An interrupt
                            // only prints the stack trace, and the read goes ahead.
                            if (BleManager.getInstance().isBusy()) {
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            ArrayList<RosterItemDB> offlineRosterItems = new ArrayList<>();
                            // Only the smart-device rows are read here.
                            offlineRosterItems.addAll(DaoFactory.getRosterDao().loadSmartDevices());
                            Collections.sort(offlineRosterItems);
                            subscriber.onNext(offlineRosterItems);
                            subscriber.onCompleted();
                        }
                    }
                });
    }

    /**
     * 组合两个源的头items
     */
    public void queryAllRosterItems() {
        // Zips the single list from each source, replaces the cache with their concatenation and
        // sorts it, but returns the unsorted concatenation to showRosterPage. Example: online [B,
        // D] and offline [A, C], with RosterItemDB ordering A<B<C<D, leave the cache as [A, B, C,
        // D] while the view gets [B, D, A, C]. An entry present in both sources appears twice in
        // both lists, since nothing removes duplicates. onLinkusError is empty, so a failed reload
        // does not touch the view.
        addSubscription(
                Observable.zip(
                        createOnlineRosterSource(),
                        createOfflineRosterSource(),
                        new Func2<List<RosterItemDB>, List<RosterItemDB>, List<RosterItemDB>>() {
                            @Override
                            public List<RosterItemDB> call(List<RosterItemDB> onlineRosterItems,
                                                           List<RosterItemDB> offlineRosterItems) {
                                synchronized (rosterItems) {
                                    ArrayList<RosterItemDB> items = new ArrayList<>();
                                    items.addAll(onlineRosterItems);
                                    items.addAll(offlineRosterItems);
                                    rosterItems.clear();
                                    rosterItems.addAll(items);
                                    Collections.sort(rosterItems);
                                    return items;
                                }
                            }
                        })
                        .compose(RxSchedulers.<List<RosterItemDB>>ioToMainTransformer())
                        .subscribe(new LinkusSubscriber<List<RosterItemDB>>() {
                            @Override
                            public void onValue(List<RosterItemDB> rosterItemDBs) {
                                Log.d("QueryDevice", "queryAllRosterItem:");
                                view.showRosterPage(rosterItemDBs);
                            }

                            @Override
                            public void onLinkusError(LinkusException e) {
                            }
                        })
        );
    }

    /**
     * Returns the live cache, not a copy; handlers in this class change it inside
     * synchronized(rosterItems) blocks, so readers elsewhere see those changes.
     */
    public ArrayList<RosterItemDB> getRosterItems() {
        return rosterItems;
    }

}
