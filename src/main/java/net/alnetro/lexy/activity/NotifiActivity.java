/*
 * Lists stored alarms with their roster items, loading them in pages of ten from the alarm DAO.
 * Pull-to-refresh appends the next page, while content observers on the alarm and roster URIs put
 * newly stored alarms at the top and reload roster items. loadedAlarmCount tracks the offset for
 * the next page, so every change to the alarms list keeps it in step. The clean button asks for
 * confirmation, then deletes all alarms and cancels all notifications.
 */
package net.alnetro.lexy.activity;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.AlarmAdapter;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.provider.AlnetroUris;
import net.alnetro.lexy.store.NotificationHelper;
import net.alnetro.linkus.helper.app.ProgressTask;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * 通知列表
 */
public class NotifiActivity extends BaseActivity {

    private static LinkusLogger logger = LinkusLogger.getLogger(NotifiActivity.class.getName());

    private TextView noNotifiText;
    private ArrayList<RosterItemDB> rosterItems;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private AlarmAdapter adapter;
    private ArrayList<AlarmInfo> alarms;
    /**
     * Offset for the next getAlarmPage call; starts at 0, so the first page is read from the
     * start.
     */
    private int loadedAlarmCount;
    private AlarmChangeObserver alarmObserver;
    private RosterChangeObserver rosterObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifi);
        initViews();
    }

    private void initViews() {
        initToolbar();
        super.setToolbarTitle(R.string.my_notification);
        super.setRightIcon(R.drawable.ic_clean);
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showConfirmDialog(R.string.confirm_clear_notification);
            }
        });

        noNotifiText = (TextView) findViewById(R.id.no_notifi);
        refreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                AlarmLoadTask alarmLoadTask = new AlarmLoadTask();
                alarmLoadTask.start();
            }
        });

        rosterItems = DaoFactory.getRosterDao().loadAll();
        alarms = DaoFactory.getAlarmDao().getAlarmPage(loadedAlarmCount, 10);
        // Example: a first page of 10 sets the offset to 10, so the next pull asks for the page at
        // offset 10.
        loadedAlarmCount = alarms.size();
        if (alarms.isEmpty()) {
            noNotifiText.setVisibility(View.VISIBLE);
        }
        adapter = new AlarmAdapter(this, rosterItems, alarms);
        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);

        // 注册数据库表更新监听
        alarmObserver = new AlarmChangeObserver(new Handler());
        // Observers are registered here and unregistered in onDestroy so they stop once the
        // activity is destroyed.
        getContentResolver().registerContentObserver(AlnetroUris.ALARM_INFO_ID_URI, true, alarmObserver);

        rosterObserver = new RosterChangeObserver(new Handler());
        getContentResolver().registerContentObserver(AlnetroUris.ROSTER_ITEMS_ID_URI, true, rosterObserver);
    }

    @Override
    protected void onDestroy() {
        // 取消注册数据库表更新监听
        if (alarmObserver != null) {
            getContentResolver().unregisterContentObserver(alarmObserver);
        }
        if (rosterObserver != null) {
            getContentResolver().unregisterContentObserver(rosterObserver);
        }

        super.onDestroy();
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    protected BaseView getView() {
        return null;
    }

    public class RosterChangeObserver extends ContentObserver {

        public RosterChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloads the full roster so the adapter can match alarms to current roster items.
            rosterItems = DaoFactory.getRosterDao().loadAll();
            adapter.setRosterItems(rosterItems);
            adapter.notifyDataSetChanged();
        }
    }

    public class AlarmChangeObserver extends ContentObserver {

        public AlarmChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Uses the time of the first alarm in the list, or 0 when the list is empty, as the
            // point to ask getAlarmsSince from.
            long alarmId = 0;
            if (!alarms.isEmpty()) {
                alarmId = alarms.get(0).time;
            }
            ArrayList<AlarmInfo> newAlarms = DaoFactory.getAlarmDao().getAlarmsSince(alarmId);
            int remove = 0;
            for (AlarmInfo alarm : newAlarms) {
                // Alarms already in the list are removed by equals before the new batch is put in
                // front, so no alarm appears twice.
                if (alarms.remove(alarm)) {
                    remove++;
                }
            }
            if (!newAlarms.isEmpty()) {
                // Only alarms not already counted move the offset: 3 new alarms with 1 already
                // present add 2.
                loadedAlarmCount = loadedAlarmCount + newAlarms.size() - remove;
                alarms.addAll(0, newAlarms);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    noNotifiText.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

    /**
     * Pull-to-refresh loader: doWork fetches the next page and onResult appends it.
     */
    private class AlarmLoadTask extends ProgressTask {

        public AlarmLoadTask() {
            super(NotifiActivity.this);
        }

        @Override
        protected Object doWork() {
            return queryAlarms();
        }

        @Override
        protected void onResult(Object result) {
            onAlarmsLoaded((ArrayList<AlarmInfo>) result);
        }

        protected ArrayList<AlarmInfo> queryAlarms() {
            return DaoFactory.getAlarmDao().getAlarmPage(loadedAlarmCount, 10);

        }

        /**
         * The parameter hides the outer alarms field, so NotifiActivity.this.alarms is needed to
         * append to the list shown.
         */
        protected void onAlarmsLoaded(ArrayList<AlarmInfo> alarms) {
            super.onResult(alarms);
            refreshListView.onRefreshComplete();
            // An empty page leaves the offset alone and only shows a no-more-data toast.
            if (alarms.isEmpty()) {
                showToastRes(R.string.no_more_data);
            } else {
                loadedAlarmCount += alarms.size();
                NotifiActivity.this.alarms.addAll(alarms);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDialogConfirm() {
        super.onDialogConfirm();
        // Clears the database and the notifications before emptying the list in memory and showing
        // the empty text.
        DaoFactory.getAlarmDao().deleteAll();
        NotificationHelper.getInstance().cancelAllNotifications();
        alarms.clear();
        adapter.notifyDataSetChanged();
        noNotifiText.setVisibility(View.VISIBLE);
    }

    /**
     * Overridden with an empty body, so this screen does nothing when asked to hide progress.
     */
    @Override
    public void hideProgress() {
    }


}
