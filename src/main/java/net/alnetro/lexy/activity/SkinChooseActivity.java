/*
 * Lets the user pick one installed skin for a single roster device and hands the choice back to
 * the caller. onCreate chains two observables: initPresenter looks up the roster row for the
 * device_lid extra and stores it in rosterItem, then loadSkins reads that device type's skins and
 * keeps only the installed ones. The chain is composed with RxSchedulers.ioToMainTransformer, and
 * the adapter and views are built when the list arrives. Confirm saves the selected skin id to the
 * roster and returns it as the skin_info extra. The download-more link opens SkinMgrListActivity
 * with request code 25, and a RESULT_OK for that code reloads the list in place.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxAdapterView;

import java.util.List;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.SkinChooseAdapter;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.db.dao.RosterItemDao;
import net.alnetro.lexy.db.dao.SkinInfoDao;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * 皮肤选择
 */
public class SkinChooseActivity extends BaseActivity {
    private static LinkusLogger logger = LinkusLogger.getLogger(SkinChooseActivity.class.getSimpleName());

    private SkinChooseAdapter adapter;
    private TextView downloadMoreView;
    private ListView listView;
    private SkinInfoDao skinDb;
    private RosterItemDao rosterDb;
    private String deviceLid;
    /**
     * The adapter is built on this same list, and onActivityResult clears and refills it rather
     * than replacing it, so notifyDataSetChanged is enough for the adapter to see new contents.
     */
    private List<SkinInfo> skinList;
    /**
     * The adapter's first selection and openSkinManager's device type both come from this row, and
     * loadSkins emits nothing while it is null.
     */
    private RosterItemDB rosterItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_choose);
        // Identifies the roster row for findByLid and for updateSkinId on confirm.
        deviceLid = getIntent().getStringExtra("device_lid");
        skinDb = DaoFactory.getExtraDao();
        rosterDb = DaoFactory.getRosterDao();
        // initPresenter emits at most once and loadSkins emits one filtered list, so onNext runs
        // at most once; the title bar, buttons and list are only wired there, after the database
        // answers.
        addSubscription(initPresenter().flatMap(new Func1<Object, Observable<List<SkinInfo>>>() {
            @Override
            public Observable<List<SkinInfo>> call(Object rosterItemDB) {
                // Already assigned inside initPresenter; loadSkins is built and subscribed only
                // after this line, and it reads rosterItem.
                rosterItem = (RosterItemDB) rosterItemDB;
                return loadSkins();
            }
        }).compose(RxSchedulers.<List<SkinInfo>>ioToMainTransformer()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                logger.d("onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged, and initViews is reached only from onNext.
                logger.d("onError");
            }

            @Override
            public void onNext(Object skins) {
                skinList = (List<SkinInfo>) skins;
                // rosterItem.skinId becomes the initially selected skin; rosterItem is set at this
                // point because loadSkins emits only when it is non-null.
                adapter = new SkinChooseAdapter(getApplicationContext(), skinList, rosterItem.skinId);
                initViews();
                logger.d("onNext");
            }
        }));
    }


    /**
     * 创建基础数据
     */
    public Observable<RosterItemDB> initPresenter() {
        // When subscribed and not yet unsubscribed, looks up the roster row by deviceLid, stores
        // it in rosterItem and emits it once.
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber subscribe = (Subscriber) o;
                if (!subscribe.isUnsubscribed()) {
                    RosterItemDB rosterItemDB = rosterDb.findByLid(deviceLid);
                    rosterItem = rosterItemDB;
                    subscribe.onNext(rosterItemDB);
                }
            }
        });
    }

    /**
     * 获取皮肤列表
     */
    public Observable<List<SkinInfo>> loadSkins() {

        // Loads every skin stored for rosterItem.devicetype, flattens the list into single items,
        // keeps those whose isInstalled() is true and gathers them back with toList, so each
        // subscription yields one list. For example, five stored skins of which two are installed
        // give a two-element list. If rosterItem is null, the source emits nothing and never
        // completes, so toList produces nothing.
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                Subscriber subscriber = (Subscriber) o;
                if (!subscriber.isUnsubscribed() && rosterItem != null) {
                    subscriber.onNext(skinDb.listByDeviceType(rosterItem.devicetype));
                    subscriber.onCompleted();
                }
            }
        }).flatMap(new Func1<Object, Observable<SkinInfo>>() {
            @Override
            public Observable<SkinInfo> call(Object o) {
                List<SkinInfo> data = (List<SkinInfo>) o;
                return Observable.from(data);
            }
        }).filter(new Func1<Object, Boolean>() {
            // Filtrate installed skins.
            @Override
            public Boolean call(Object o) {
                SkinInfo skinInfo = (SkinInfo) o;
                return skinInfo.isInstalled();
            }
        }).toList();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    private void initViews() {
        initTitleBar();
        setTitleRes(R.string.choose_skin);
        setRightTextRes(R.string.confirm);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // A selected id of 0 counts as no choice: nothing is saved and no result is
                    // set, but the page still closes.
                    if (adapter.getSelectedSkinId() != 0) {
                        // The roster row is written before the result is set, so it already holds
                        // the new skin id when the caller reads skin_info.
                        rosterDb.updateSkinId(deviceLid, adapter.getSelectedSkinId());
                        Intent data = new Intent();
                        data.putExtra("skin_info", adapter.getSelectedSkinId());
                        setResult(RESULT_OK, data);
                    }
                    closePage();
                }
            }
        });
        downloadMoreView = (TextView) findViewById(R.id.download_more);
        downloadMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSkinManager();
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
        // Only rows on screen are visited: the clicked position is checked and every other visible
        // row is unchecked. For example, with rows 3 to 7 visible and position 5 clicked, children
        // 0 to 4 are visited and child 2 is checked.
        addSubscription(RxAdapterView.itemClicks(listView).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer position) {
                // getChildAt takes an index relative to the first visible row
                for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition();
                     i++) {
                    if (position == i) {
                        adapter.onItemChecked(true, listView.getChildAt(i - listView.getFirstVisiblePosition()), i);
                    } else {
                        adapter.onItemChecked(false, listView.getChildAt(i - listView.getFirstVisiblePosition()), i);
                    }
                }
            }
        }));
    }

    @Override
    public void hideProgress() {

    }

    @Override
    protected BaseView getView() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Code 25 is the request from openSkinManager. SkinMgrListActivity sets RESULT_OK
                // in finish whenever its request_code extra is 25, so returning from it reloads
                // the list.
                case 25:
                    addSubscription(loadSkins().compose(RxSchedulers.<List<SkinInfo>>ioToMainTransformer()).subscribe(new Action1<List<SkinInfo>>() {
                        @Override
                        public void call(List<SkinInfo> skins) {
                            skinList.clear();
                            skinList.addAll(skins);
                            // The roster row is read again because SkinMgrListActivity can change
                            // a device type's skin through updateSkinIdByDeviceType while it is
                            // open.
                            rosterItem = rosterDb.findByLid(deviceLid);
                            adapter.setSelectedSkinId(rosterItem.skinId);
                            adapter.notifyDataSetChanged();
                        }
                    }));
                    break;
            }
        }
    }

    /**
     * 打开皮肤管理
     */
    protected void openSkinManager() {
        Intent intent = new Intent(SkinChooseActivity.this, SkinMgrListActivity.class);
        // SkinMgrListActivity reads this object as its device_type extra. request_code 25 makes
        // that activity report RESULT_OK in finish, which onActivityResult then handles.
        intent.putExtra("device_type", AppDataManager.getInstance().getDeviceType(rosterItem.devicetype));
        intent.putExtra("request_code", 25);
        openActivityForResult(intent, 25);
    }
}
