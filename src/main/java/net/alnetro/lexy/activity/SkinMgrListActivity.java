/*
 * Lists the skins for one device type, opens a skin's detail on tap, and on long press of an
 * installed skin offers to make it the default or to remove its download. The presenter fills the
 * list through showSkinList. The first load passes false as the last argument, while the refresh
 * button and hideProgress pass true. Download callbacks are turned into skins on an io worker and
 * update only the matching row, and only when it is visible; data callbacks carrying a SkinInfo
 * update the row directly. When started with request_code 25, finish reports RESULT_OK so that
 * SkinChooseActivity reloads.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.SkinDownloadAdapter;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.db.dao.SkinInfoDao;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.download.manager.SkinDownloadManager.SkinViewHolder;
import net.alnetro.lexy.listener.IndexListener;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.SkinListView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.SkinListPresenter;
import net.alnetro.lexy.view.popup.SkinActionPopup;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.helper.download.DownloadStatus;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.Scheduler;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 皮肤列表
 */
public class SkinMgrListActivity extends BaseActivity implements
        SkinListView, ViewContracts.DownloadView, ViewContracts.GenericDataView {

    private static LinkusLogger logger = LinkusLogger.getLogger(SkinMgrListActivity.class.getSimpleName());

    private SkinInfoDao skinDb;
    /**
     * Required for any load: without it no list is requested and the refresh button does nothing.
     */
    private DeviceType deviceType;
    private boolean updateMode; // 更新模式
    private SkinDownloadAdapter skinAdapter;
    private ListView listView;
    private SkinInfo selectedSkin;
    private SkinDownloadManager downloadHelper;

    /**
     * Created with the activity and handed to the adapter.
     */
    private Handler handler = new Handler();

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_mgr_list);
        downloadHelper = SkinDownloadManager.getInstance();
        deviceType = (DeviceType) getIntent().getSerializableExtra(
                "device_type");
        // Set true by SkinMgrAllDeviceActivity for a device type flagged with a skin update.
        updateMode = getIntent().getBooleanExtra("update", false);
        skinDb = DaoFactory.getExtraDao();
        initViews();
        if (deviceType != null) {
            ((SkinListPresenter) presenter).loadSkinList(
                    getApplicationContext(), deviceType.device_type, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped until showSkinList has built the adapter; the saved value is the adapter's
        // current skin list.
        if (skinAdapter != null) {
            outState.putSerializable("skin_info",
                    skinAdapter.getSkins());
        }
    }

    private void initViews() {
        initTitleBar();
        showProgressDialog();
        if (deviceType != null && deviceType.device_type_name != null)
            setTitleString(deviceType.device_type_name);
        setRightIcon(R.drawable.ic_refresh);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceType != null) {
                    ((SkinListPresenter) presenter).loadSkinList(
                            getApplicationContext(), deviceType.device_type,
                            true);
                }
            }
        });

        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the tapped position; the skin is also kept in selectedSkin before the
                // detail screen opens with request code 28.
                selectedSkin = (SkinInfo) skinAdapter.getItem(arg2);
                openSkinDetail(selectedSkin);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, final View itemView, final int arg2,
                                           long arg3) {
                // The popup is offered only for installed skins. Returning true consumes the long
                // press either way, so no item click follows it.
                if (((SkinInfo) skinAdapter.getItem(arg2)).isInstalled()) {
                    new SkinActionPopup(SkinMgrListActivity.this.getApplicationContext(),
                            new IndexListener() {
                                @Override
                                public void onIndexSelected(int index) {
                                    switch (index) {
                                        case R.id.fun_btn: // 使用
                                            setDefaultSkin((SkinInfo) skinAdapter.getItem(arg2));
                                            break;
                                        case R.id.del_btn: // 删除
                                            // The row's holder is read from the item view's tag
                                            // and reset together with the skin at that position.
                                            skinAdapter.resetDownload((SkinViewHolder) itemView.getTag(),
                                                    (SkinInfo) skinAdapter.getItem(arg2));
                                            break;
                                    }
                                }
                            }).show(itemView);
                }
                return true;
            }
        });

    }

    /**
     * 打开皮肤详情
     */
    protected void openSkinDetail(SkinInfo skinInfo) {
        Intent intent = new Intent(this, SkinMgrDetailActivity.class);
        intent.putExtra("skin_info", skinInfo);
        openActivityForResult(intent, 28);
    }

    /**
     * 创建基础数据
     */
    public SkinListPresenter initPresenter() {
        return new SkinListPresenter(this);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    /**
     * 显示在线皮肤列表
     */
    @Override
    public void showSkinList(ArrayList<SkinInfo> skinList) {
        skinAdapter = new SkinDownloadAdapter(SkinMgrListActivity.this,
                skinList, skinDb, handler);
        listView.setAdapter(skinAdapter);
    }

    /**
     * Request code 25 comes from SkinChooseActivity.openSkinManager. Any other caller, such as
     * SkinMgrAllDeviceActivity, sets no request_code, so the default of -1 leaves the result
     * untouched.
     */
    @Override
    public void finish() {
        Bundle extras = getIntent().getExtras();
        int request_code = extras.getInt("request_code", -1);
        switch (request_code) {
            case 25:
                setResult(RESULT_OK);
                break;
        }
        super.finish();
    }

    /**
     * Reloads with the refresh flag set instead of only hiding progress.
     */
    @Override
    public void hideProgress() {
        ((SkinListPresenter) presenter).loadSkinList(
                getApplicationContext(), deviceType.device_type,
                true);
    }

    /**
     * Downloads arriving before the list is shown are dropped; after that the skin is looked up
     * off the main thread, on a worker that gives its thread back when done.
     */
    private void handleDownload(final DownloadInfo info) {
        if (skinAdapter != null) {
            final Scheduler.Worker worker = Schedulers.io().createWorker();
            addSubscription(worker);
            worker.schedule(
                    new Action0() {
                        @Override
                        public void call() {
                            SkinInfo skinInfo = downloadHelper.findSkinByDownload(info);
                            updateSkinItem(skinInfo);
                            worker.unsubscribe();
                        }
                    }
            );
        }
    }

    /**
     * Rows are matched with contains and indexOf, so SkinInfo equality decides which entry is
     * found. The adapter's own object is merged with copy, and it is rebound only if its row is on
     * screen. For example, position 12 with rows 10 to 15 visible is child 2, while position 20 is
     * left for the adapter to draw when it scrolls into view.
     */
    private void updateSkinItem(SkinInfo skinInfo) {
        if (skinAdapter == null || skinInfo == null || !skinAdapter.getSkins().contains(skinInfo)) {
            return;
        }
        int position = skinAdapter.getSkins().indexOf(skinInfo);
        SkinInfo item = skinAdapter.getSkins().get(position);
        item.copy(skinInfo);
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        if (first <= position && position <= last) {
            View view = listView.getChildAt(position - first);
            SkinViewHolder holder = (SkinViewHolder) view.getTag();
            skinAdapter.bindDownload(holder, item);
        }
    }

    /**
     * 设置默认皮肤
     */
    private void setDefaultSkin(SkinInfo selected) {
        // Writes the default to the skin DAO and the skin id to the roster entries of that device
        // type. In the adapter list only the entry equal to the selected skin is flagged as
        // default. Skins that are not installed only get a toast.
        if (selected.isInstalled()) {
            selected.isDefault = true;
            skinDb.setDefault(selected);
            DaoFactory.getRosterDao().updateSkinIdByDeviceType(selected.device_type, selected.skin_id);
            for (SkinInfo skinInfo : skinAdapter.getSkins()) {
                if (selected.equals(skinInfo)) {
                    skinInfo.isDefault = true;
                } else {
                    skinInfo.isDefault = false;
                }
            }
            skinAdapter.notifyDataSetChanged();
        } else {
            showToastRes(R.string.please_download_first);
        }
    }

    @Override
    public void onDownloadQueued(DownloadInfo downloadInfo) {
        logger.i("Download id: " + downloadInfo._id);
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadStarted(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadProgress(DownloadInfo downloadInfo) {
        logger.i(downloadInfo.currentBytes);
        handleDownload(downloadInfo);

    }

    @Override
    public void onDownloadPaused(DownloadInfo downloadInfo) {
        // A pause is only logged, and no row is refreshed.
        logger.i(downloadInfo);
    }

    @Override
    public void onDownloadResumed(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
        onError(new LinkusException((int) DownloadStatus.toErrorCode(downloadInfo.status)));
    }

    @Override
    public void onDownloadCompleted(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadFailed(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    /**
     * Unlike the download callbacks, data callbacks carrying a SkinInfo update the row directly,
     * with no worker and no lookup by DownloadInfo.
     */
    @Override
    public void onDataLoaded(Object data) {
        logger.i("install onStart");
        if (data instanceof SkinInfo) {
            updateSkinItem((SkinInfo) data);
        }
    }

    @Override
    public void onDataChanged(Object data) {
        logger.i("install onComplete");
        if (data instanceof SkinInfo) {
            updateSkinItem((SkinInfo) data);
        }
    }

    @Override
    public void onDataRemoved(Object data) {
        logger.i("install onError");
        // For a removed SkinInfo, the error shows the skin name followed by the install_error
        // text, and then the row is refreshed.
        if (data instanceof SkinInfo) {
            SkinInfo skinInfo = (SkinInfo) data;
            showError(skinInfo.skin_name + getString(R.string.install_error));
            updateSkinItem(skinInfo);
        }
    }
}
