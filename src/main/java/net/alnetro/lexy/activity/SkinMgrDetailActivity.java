/*
 * Shows one skin's download row, its description and its comments, and keeps the download row in
 * step with download and install events. The skin arrives as the skin_info extra. initViews binds
 * the download row through SkinDownloadManager and builds a two-tab pager; once the pager is laid
 * out, the presenter loads the detail for skin_version_id, and showSkinDetail fills the detail tab
 * and the author and download-count lines. Every download callback except pause, and all three
 * data callbacks, go through handleDownload, which turns the event into a SkinInfo. refreshSkin
 * then applies that skin only when its skin_id matches this page's skin.
 */
package net.alnetro.lexy.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.SkinDetailFragmentAdapter;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.bean.SkinInfoDetail;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.db.dao.SkinInfoDao;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.download.manager.SkinDownloadManager.SkinViewHolder;
import net.alnetro.lexy.fragment.SkinDetailFragment;
import net.alnetro.lexy.fragment.SkinEvaluateFragment;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.SkinDetailView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.SkinDetailPresenter;
import net.alnetro.lexy.view.PagerSlidingTabStrip;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.Scheduler;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class SkinMgrDetailActivity extends BaseActivity implements
        SkinDetailView, ViewContracts.DownloadView, ViewContracts.GenericDataView {
    private static LinkusLogger logger = LinkusLogger
            .getLogger(SkinMgrListActivity.class.getName());

    private SkinInfo skinInfo; // 当前皮肤信息
    private SkinInfoDao skinDb;
    private Resources resources;
    private SkinViewHolder viewHolder; // 下载描述界面
    private SkinDetailFragment detailFragment;
    private SkinEvaluateFragment evaluateFragment;
    private TextView authorText; // 作者
    private TextView downloadsText; // 下载量
    private SkinDownloadManager downloadHelper;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private View authorLayout; // 作者
    /**
     * Created together with the activity, so runnables posted through it from refreshSkin's worker
     * thread run on the main thread.
     */
    private Handler handler = new Handler();

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_mgr_detail);
        // 国际化
        resources = getResources();
        // skin_version_id from this object drives the detail load, and skin_id decides which
        // download events apply to this page.
        skinInfo = (SkinInfo) getIntent().getSerializableExtra("skin_info");
        initViews();
        // Loaded once the pager has laid out its tabs: showSkinDetail fills the detail tab's views,
        // which a fast answer would otherwise find missing.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                ((SkinDetailPresenter) presenter).loadSkinDetail(skinInfo.skin_version_id);
            }
        });
    }

    /**
     * 创建基础数据
     */
    public SkinDetailPresenter initPresenter() {
        return new SkinDetailPresenter(this);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    private void initViews() {
        initTitleBar();
        super.showLoadingView();
        setTitleRes(R.string.skin_detail);
        authorLayout = findViewById(R.id.author_layout);
        authorText = (TextView) findViewById(R.id.author);
        downloadsText = (TextView) findViewById(R.id.downloads);
        // The holder collects the download row's views so SkinDownloadManager can draw the current
        // state into them now and rebind them later.
        viewHolder = new SkinViewHolder();
        viewHolder.activity = this;
        viewHolder.transparentButton = true;
        viewHolder.rootView = findViewById(R.id.download_layout);
        viewHolder.iconImage = (ImageView) findViewById(R.id.item_img);
        viewHolder.actionButton = (Button) findViewById(R.id.download_btn);
        viewHolder.nameText = (TextView) findViewById(R.id.skin_name);
        viewHolder.updateText = (TextView) findViewById(R.id.new_text);
        viewHolder.versionText = (TextView) findViewById(R.id.version_text);
        viewHolder.statusLayout = findViewById(R.id.size_line);
        viewHolder.statusText = (TextView) findViewById(R.id.size_text);
        viewHolder.langsText = (TextView) findViewById(R.id.lang_text);
        viewHolder.progressBar = (ProgressBar) findViewById(R.id.progressbar);
        viewHolder.downloadLayout = findViewById(R.id.progress_layout);
        // Both are assigned together on the first pass, so downloadHelper is set before bindItem
        // uses it.
        if (skinDb == null) {
            skinDb = DaoFactory.getExtraDao();
            downloadHelper = SkinDownloadManager.getInstance();
        }
        downloadHelper.bindItem(viewHolder, skinInfo);
        initViewPager();
    }

    /**
     * Fragments and titles are added in the same order: index 0 is the detail tab, which is
     * selected first, and index 1 is the comments tab.
     */
    private void initViewPager() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        detailFragment = new SkinDetailFragment();
        evaluateFragment = new SkinEvaluateFragment();
        fragments.add(detailFragment);
        fragments.add(evaluateFragment);

        ArrayList<String> titles = new ArrayList<String>();
        titles.add(resources.getString(R.string.detail));
        titles.add(resources.getString(R.string.comments));

        SkinDetailFragmentAdapter adapter = new SkinDetailFragmentAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    /**
     * Starts the detail load for the same skin_version_id again instead of only hiding progress.
     */
    @Override
    public void hideProgress() {
        ((SkinDetailPresenter) presenter).loadSkinDetail(skinInfo.skin_version_id);
    }

    @Override
    public void showSkinDetail(SkinInfoDetail skinInfoDetail) {
        // The fragment gets the pager and the download row's root view before bindDetail. The
        // header lines join a label string with the value, for example the downloads label
        // followed by the count.
        if (detailFragment != null) {
            detailFragment.attachViewPager(viewPager);
            detailFragment.attachDownloadInfoView(viewHolder.rootView);
            detailFragment.bindDetail(skinInfoDetail);
            authorLayout.setVisibility(View.VISIBLE);
            authorText.setText(getString(R.string.author)
                    + skinInfoDetail.skin_author);
            downloadsText.setText(getString(R.string.downloads)
                    + skinInfoDetail.downloads);
        }
    }

    /**
     * A DownloadInfo is mapped to its skin through the manager, while a SkinInfo is used as it is;
     * any other object is ignored. A null lookup result is passed on, and refreshSkin discards it.
     */
    private void handleDownload(Object msg) {
        if (msg instanceof DownloadInfo) {
            DownloadInfo downloadInfo = (DownloadInfo) msg;
            SkinInfo skinInfo = downloadHelper.findSkinByDownload(downloadInfo);
            refreshSkin(skinInfo);
        } else if (msg instanceof SkinInfo) {
            SkinInfo skinInfo = (SkinInfo) msg;
            refreshSkin(skinInfo);
        }
    }

    /**
     * Runs on a background worker, which gives its thread back when done; the view update goes
     * through handler so it lands on the main thread.
     */
    private void refreshSkin(final SkinInfo updated) {
        final Scheduler.Worker worker = Schedulers.io().createWorker();
        // Added to the activity's subscriptions, and it also unsubscribes itself once its single
        // task has run.
        addSubscription(worker);
        worker.schedule(
                new Action0() {
                    @Override
                    public void call() {
                        // Events for other skins are dropped. The field then refers to the skin
                        // that copy returns, and postBindView is given the handler so the
                        // rebinding happens through it.
                        if (updated != null && skinInfo.skin_id == updated.skin_id) {
                            skinInfo = skinInfo.copy(updated);
                            downloadHelper.postBindView(handler, viewHolder, skinInfo);
                        }
                        worker.unsubscribe();
                    }
                }
        );
    }

    @Override
    public void onDownloadQueued(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadStarted(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadProgress(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    /**
     * A pause does not refresh the row; the row keeps its last bound state until the next event.
     */
    @Override
    public void onDownloadPaused(DownloadInfo downloadInfo) {
    }

    @Override
    public void onDownloadResumed(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
        showToastRes(R.string.download_failed);

    }

    @Override
    public void onDownloadCompleted(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDownloadFailed(DownloadInfo downloadInfo) {
        handleDownload(downloadInfo);
    }

    @Override
    public void onDataLoaded(Object data) {
        handleDownload(data);
    }

    @Override
    public void onDataChanged(Object data) {
        handleDownload(data);
    }

    @Override
    public void onDataRemoved(Object data) {
        handleDownload(data);
        // Besides refreshing the row, a removed SkinInfo shows its name followed by the
        // install_error text.
        if (data instanceof SkinInfo) {
            SkinInfo skinInfo = (SkinInfo) data;
            showError(skinInfo.skin_name + getString(R.string.install_error));
        }
    }
}
