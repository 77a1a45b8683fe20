/*
 * Relays download events from the shared DownloadManager to a generic data view, moving each
 * callback onto the main thread before the view is touched. Download start goes to onDataLoaded,
 * completion to onDataChanged and error to onDataRemoved.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.linkus.helper.download.DownloadCallback;
import net.alnetro.linkus.helper.download.DownloadManager;

/**
 * 将下载回调切换到主线程后通知视图。
 */
public class DownloadPresenter2 extends BasePresenter<ViewContracts.GenericDataView> implements DownloadCallback {

    @Override
    public void attachView(ViewContracts.GenericDataView view) {
        super.attachView(view);
        // Registration is tied to attachView, so download events arrive only between attach and
        // detach.
        DownloadManager.getInstance().addCallback(this);
    }
    
    @Override
    public void detachView() {
        // Unregistering comes before the base detach, so no new download event is queued after the
        // view starts detaching.
        DownloadManager.getInstance().removeCallback(this);
        super.detachView();
    }

    @Override
    public void onStart(final Object data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDataLoaded(data);
            }
        });
    }

    @Override
    public void onComplete(final Object data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDataChanged(data);
            }
        });
    }

    @Override
    public void onError(final Object data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDataRemoved(data);
            }
        });
    }

}
