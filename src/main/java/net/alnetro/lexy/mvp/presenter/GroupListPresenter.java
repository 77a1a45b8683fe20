/*
 * Keeps a sorted in-memory list of roster groups, each with total and online counts of supported
 * devices, and mirrors the group names into AppDataManager. reloadGroups builds this list, from
 * the roster manager on first load or when forced, and from the saved names otherwise. Add, remove
 * and rename change the server first and then patch the same list. Every change runs on an IO
 * thread and shows the list on the main thread through RxSchedulers, each one locking on the
 * shared groupList. Add, remove and rename do nothing until reloadGroups has created that list,
 * and roster callbacks trigger a non-forced reload while the view is attached.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.alnetro.lexy.bean.GroupListItemBean;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.GroupListView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * 组列表Presenter
 */
public class GroupListPresenter extends BasePresenter<GroupListView> implements RosterItemsListener {

    //存储组信息的列表
    List<GroupListItemBean> groupList;

    @Override
    public void attachView(GroupListView iView) {
        super.attachView(iView);
        // This registration pairs with the removal in detachView.
        ManagerFactory.getRosterManager().addRosterItemsListener(this);
    }

    @Override
    public void detachView() {
        ManagerFactory.getRosterManager().removeRosterItemsListener(this);
        super.detachView();
    }

    /**
     * Counts only group-capable devices. For example, a group of four items, one unsupported and
     * two of the rest available, gets allNum 3 and onlineNum 2.
     */
    private GroupListItemBean createGroupBean(String groupName) {
        GroupListItemBean groupItem = new GroupListItemBean(groupName);
        List<RosterItem> list = ManagerFactory.getRosterManager().getRosterItemsByGroupName(groupName);
        for (RosterItem rosterItem : list) {
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                groupItem.allNum++;
                if (rosterItem.isAvailable()) {
                    groupItem.onlineNum++;
                }
            }
        }
        return groupItem;
    }


    /**
     * 刷新group列表
     *
     * @param isForce 是否强制从server获取
     */
    public void reloadGroups(final boolean isForce) {

        Observable<List<GroupListItemBean>> loadGroupsOb = Observable.create(new Observable.OnSubscribe<HashSet<String>>() {
            @Override
            public void call(Subscriber<? super HashSet<String>> o) {

                try {
                    HashSet<String> groups = null;
                    // A null list means nothing has been loaded yet, so the first call goes to the
                    // roster manager even when isForce is false. The fetched names are saved so
                    // later non-forced reloads can read them locally.
                    if (isForce || groupList == null) {
                        groups = ManagerFactory.getRosterManager().listGroupItem();
                        AppDataManager.getInstance().saveRosterGroups(groups);
                    } else {
                        groups = AppDataManager.getInstance().getRosterGroups();
                    }
                    o.onNext(groups);

                } catch (LinkusException e) {
                    // A manager failure ends the stream with an error, and no list is shown.
                    o.onError(e);
                }
            }
        }).map(new Func1<HashSet<String>, List<GroupListItemBean>>() {
            @Override
            public List<GroupListItemBean> call(HashSet<String> groupNames) {
                if (groupList == null) {
                    groupList = new ArrayList<>();
                }
                // The list is cleared and rebuilt in place under its own lock, so a concurrent
                // add, remove or rename waits and never sees a half-built list.
                synchronized (groupList) {
                    groupList.clear();
                    for (String str : groupNames) {
                        GroupListItemBean groupItem = createGroupBean(str);
                        groupList.add(groupItem);
                    }
                    // Sorting relies on GroupListItemBean being Comparable; add and rename re-sort
                    // as well, and remove keeps the existing order.
                    Collections.sort(groupList);
                    return groupList;
                }
            }
        });

        addSubscription(loadGroupsOb.compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<List<GroupListItemBean>>() {
            @Override
            public void onValue(List<GroupListItemBean> groupNames) {
                // The field is shown instead of the parameter; both refer to the same list.
                view.showGroupList(groupList);
            }

            @Override
            public void onLinkusError(LinkusException e) {
                super.onLinkusError(e);
                view.showLoading();
            }
        }));
    }


    public void addGroup(final String groupName) {
        addSubscription(Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> o) {

                // Until reloadGroups has created the list, nothing is emitted, so neither onValue
                // nor onLinkusError runs.
                if (groupList != null) {
                    synchronized (groupList) {
                        try {
                            // The server call comes first; if it throws, the local list and the
                            // saved names stay unchanged.
                            ManagerFactory.getRosterManager().addGroupItem(groupName);
                            groupList.add(createGroupBean(groupName));
                            Collections.sort(groupList);
                            // Saving rebuilds the name set from the whole list instead of adding
                            // one name.
                            saveGroupNames(groupList);
                            o.onNext(groupName);
                        } catch (LinkusException e) {
                            o.onError(e);
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<String>() {
                    @Override
                    public void onValue(String s) {
                        view.showGroupList(groupList);
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.onError(e);
                    }
                }));
    }

    public void removeGroup(final String groupName) {
        addSubscription(Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> o) {
                if (groupList != null) {
                    synchronized (groupList) {
                        try {
                            ManagerFactory.getRosterManager().deleteGroupItem(groupName);
                            // A new bean with the same name is used as the removal key, so the
                            // match goes through GroupListItemBean.equals.
                            groupList.remove(new GroupListItemBean(groupName));
                            saveGroupNames(groupList);
                            // After the list and the saved names change, the roster is reloaded. A
                            // failure there is only printed, and the removal still reports
                            // success.
                            reloadRoster2();
                            o.onNext(groupName);
                        } catch (LinkusException e) {
                            o.onError(e);
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<String>() {
                               @Override
                               public void onValue(String s) {
                                   view.showGroupList(groupList);
                               }

                               @Override
                               public void onLinkusError(LinkusException e) {
                                   super.onLinkusError(e);
                                   view.onError(e);
                               }
                           }
                ));
    }

    public void renameGroup(final String groupName, final String newGroupName) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> o) {
                if (groupList != null) {
                    synchronized (groupList) {
                        try {
                            ManagerFactory.getRosterManager().modifyGroupItem(groupName, newGroupName);
                            // The entry is found by name the same way removal finds it. Its name
                            // is changed in place before re-sorting, because the new name can move
                            // it.
                            int i = groupList.indexOf(new GroupListItemBean(groupName));
                            groupList.get(i).groupName = newGroupName;
                            Collections.sort(groupList);
                            saveGroupNames(groupList);
                            reloadRoster2();
                            // The Void stream emits null as its only value, just to signal
                            // completion to onValue.
                            o.onNext(null);
                        } catch (LinkusException e) {
                            o.onError(e);
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                    @Override
                    public void onValue(Void o) {
                        view.showGroupList(groupList);
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        super.onLinkusError(e);
                        view.onError(e);
                    }
                }));
    }


    // ==================================================================================
    // **********************************RosterItemsListener************************************
    // ==================================================================================

    @Override
    public void presenceChange(RosterItem rosterItem) {
        if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
            // Presence changes can move a device between online and offline, so the counts are
            // rebuilt from the saved names without asking the server.
            reloadGroups(false);
        }
    }

    @Override
    public void rosterItemAdded(ArrayList<RosterItem> rosterItems) {
        for (RosterItem rosterItem : rosterItems) {
            // One supported item is enough to reload once; the break avoids repeated reloads for
            // the same batch.
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                reloadGroups(false);
                break;
            }
        }
    }

    @Override
    public void rosterItemUpdated(ArrayList<RosterItem> rosterItems) {
        for (RosterItem rosterItem : rosterItems) {
            if (RosterItemDB.isSupportGroup(rosterItem.devicetype)) {
                reloadGroups(false);
                break;
            }
        }
    }

    @Override
    public void rosterItemRemoved(ArrayList<RosterItem> rosterItems) {
        // Removal reloads without checking device types, unlike the other callbacks.
        reloadGroups(false);
    }


    /**
     * The names go into a HashSet, so duplicates collapse and order is lost; reloadGroups re-sorts
     * after reading them back.
     */
    private void saveGroupNames(List<GroupListItemBean> groups) {
        HashSet<String> groupSet = new HashSet<>();
        for (GroupListItemBean groupListItemBean : groups) {
            groupSet.add(groupListItemBean.groupName);
        }
        AppDataManager.getInstance().saveRosterGroups(groupSet);
    }

    /**
     * Errors are printed and swallowed, so the group streams that call this still emit their
     * value.
     */
    private void reloadRoster2() {
        try {
            ManagerFactory.getRosterManager().reloadRoster();
        } catch (LinkusException e) {
            e.printStackTrace();
        }
    }
}
