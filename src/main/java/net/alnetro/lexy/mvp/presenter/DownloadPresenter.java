/*
 * Forwards download status events from the shared DownloadManager to a DownloadView. The presenter
 * registers itself as the listener when a view attaches and unregisters when the view detaches.
 * Each callback is passed to runOnMainThread before it calls the matching view method, rather than
 * touching the view on the thread that reports the event.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ViewContracts.DownloadView;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.helper.download.DownloadManager;
import net.alnetro.linkus.helper.download.DownloadStatusListener;

public class DownloadPresenter extends BasePresenter<DownloadView> implements DownloadStatusListener {

    @Override
    public void attachView(DownloadView view) {
        super.attachView(view);
        // Registration happens only after the view is set, so the first callback already has a
        // view to call.
        DownloadManager.getInstance().register(this);
    }

    @Override
    public void detachView() {
        // Unregistering before the base class detaches the view stops new callbacks first.
        DownloadManager.getInstance().unregister(this);
        super.detachView();
    }

    @Override
    public void onQueued(final DownloadInfo info) {
        // Only the info reference is captured, so the view reads its fields when the runnable
        // runs, not when the event fired.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadQueued(info);
            }
        });
    }

    @Override
    public void onStarted(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadStarted(info);
            }
        });
    }

    @Override
    public void onProgress(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadProgress(info);
            }
        });
    }

    @Override
    public void onPaused(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadPaused(info);
            }
        });
    }

    @Override
    public void onResumed(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadResumed(info);
            }
        });
    }

    @Override
    public void onCompleted(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadCompleted(info);
            }
        });
    }

    @Override
    public void onFailed(final DownloadInfo info) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadFailed(info);
            }
        });
    }

}
