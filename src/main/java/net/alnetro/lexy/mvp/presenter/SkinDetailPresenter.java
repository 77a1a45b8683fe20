/*
 * Loads one skin's details from the device API and shows them on a SkinDetailView, while two
 * download presenters stay bound to the same activity for this presenter's lifetime. The
 * constructor attaches both helpers, and detachView detaches them before the presenter's own
 * detach.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.activity.SkinMgrDetailActivity;
import net.alnetro.lexy.bean.SkinInfoDetail;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.SkinDetailView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class SkinDetailPresenter extends BasePresenter<SkinDetailView> {
	private DownloadPresenter lifecycleHelper = new DownloadPresenter();
	private DownloadPresenter2 lifecycleBinder = new DownloadPresenter2();

	public SkinDetailPresenter(SkinMgrDetailActivity activity) {
		lifecycleHelper.attachView(activity);
		lifecycleBinder.attachView(activity);
	}

	@Override
	public void detachView() {
		lifecycleHelper.detachView();
		lifecycleBinder.detachView();
		super.detachView();
	}

	/**
	 * Emits the API result once, and a LinkusException goes to onError. The view gets showEmptyTip
	 * when loading starts, then showEmpty and showSkinDetail on success, or showEmpty, onError and
	 * showLoading on failure.
	 */
	public void loadSkinDetail(final long skinId) {
		addSubscription(
				Observable.create(new Observable.OnSubscribe<SkinInfoDetail>() {
					@Override
					public void call(Subscriber<? super SkinInfoDetail> subscriber) {
						try {
							subscriber.onNext(
									ApiFactory.getDeviceApi().getSkinDetail(skinId)
							);
						} catch (LinkusException e) {
							subscriber.onError(e);
						}
					}
				}).compose(RxSchedulers.<SkinInfoDetail>ioToMainTransformer())
						.subscribe(new LinkusSubscriber<SkinInfoDetail>() {
							@Override
							public void onPrepare() {
								super.onPrepare();
								view.showEmptyTip();
							}

							@Override
							public void onValue(SkinInfoDetail skinInfo) {
								view.showEmpty();
								view.showSkinDetail(skinInfo);
							}

							@Override
							public void onLinkusError(LinkusException e) {
								view.showEmpty();
								view.onError(e);
								view.showLoading();
							}
						})
		);
	}
}
