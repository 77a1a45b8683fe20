/*
 * Fetches a device type's skins from the device API, merges stored data from the database into
 * each skin, registers skins that have a download id with SkinDownloadManager, and shows the list
 * on a SkinListView. Like the detail presenter, it keeps two download presenters attached to the
 * activity until detachView.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;

import java.util.ArrayList;

import net.alnetro.lexy.activity.SkinMgrListActivity;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.SkinListView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class SkinListPresenter extends BasePresenter<SkinListView> {
	private DownloadPresenter lifecycleHelper = new DownloadPresenter();
	private DownloadPresenter2 lifecycleBinder = new DownloadPresenter2();

	public SkinListPresenter(SkinMgrListActivity activity) {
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
	 * deviceType and updateMode go straight to getDeviceSkins; the view callbacks follow the same
	 * showEmptyTip, showEmpty, showSkinList or onError, showLoading order as the other loaders.
	 */
	public void loadSkinList(final Context context, final int deviceType, final boolean updateMode) {
		addSubscription(
				Observable.create(new Observable.OnSubscribe<ArrayList<SkinInfo>>() {
					@Override
					public void call(Subscriber<? super ArrayList<SkinInfo>> subscriber) {
						try {
							ArrayList<SkinInfo> skins = ApiFactory.getDeviceApi().getDeviceSkins(deviceType, updateMode);
							for (int i = 0; i < skins.size(); i++) {
								SkinInfo skin = skins.get(i);
								SkinInfo skinDB = DaoFactory.getExtraDao().getById(skin.skin_id);
								if (skinDB == null) {
									// Falls back to a row looked up by device type when no row has
									// this skin's id. The id check below means a fallback row is
									// copied only if it belongs to the same skin; for example,
									// server skin 7 with no row for 7 and a fallback row for skin
									// 3 is left as the server sent it.
									skinDB = DaoFactory.getExtraDao().loadSkinInfo(context, deviceType);
								}
								if (skinDB != null && skin.skin_id == skinDB.skin_id) {
									skin.copyFromDB(skinDB);
								}
								// Skins whose downloadId is still zero after the merge are not
								// passed to SkinDownloadManager.
								if (skin.downloadId != 0l) {
									SkinDownloadManager.getInstance().cacheSkin(skin);
								}
							}
							subscriber.onNext(skins);
						} catch (LinkusException e) {
							subscriber.onError(e);
						}
					}
				})
						.compose(RxSchedulers.<ArrayList<SkinInfo>>ioToMainTransformer())
						.subscribe(new LinkusSubscriber<ArrayList<SkinInfo>>() {
							@Override
							public void onPrepare() {
								super.onPrepare();
								view.showEmptyTip();
							}

							@Override
							public void onValue(ArrayList<SkinInfo> nodes) {
								view.showEmpty();
								view.showSkinList(nodes);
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
