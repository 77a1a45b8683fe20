/*
 * Checks for a newer app version on a background thread and hands the result to the view on the
 * main thread. The subscribe body compares a cached version record from AppDataManager with the
 * installed version name. Depending on that, it fetches the latest record from the server,
 * re-emits the cached one, or emits nothing. The subscriber shows the record, passes it to
 * ApkUpdateManager when it carries a download id, or, when showProgress is set, reports that the
 * app is up to date.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.download.manager.ApkUpdateManager;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ApkVersionView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class CheckUpdatePresenter<P extends ApkVersionView> extends BasePresenter<P> {

	public void checkUpdate(final Context context, final boolean showProgress){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
			@Override public void call (Object o) {subscribe((Subscriber) o);}
			// Emits at most one value and never calls onCompleted. When the cached record is newer
			// but neither forced nor past its delay, nothing is emitted.
			public void subscribe(Subscriber<? super ApkVersionInfo> subscriber) {
                try{
					String currVersionName = FileOpener.getVersionName(context, context.getPackageName());
					int currVersionCode = FileOpener.getVersionCode(context.getApplicationContext(), context.getPackageName());
	                ApkVersionInfo versionInfo = AppDataManager.getInstance().getApkVersionInfo();
	                if(versionInfo == null){
	                    versionInfo = ApiFactory.getBaseApi().getLatestApkVersion(currVersionName, currVersionCode, context.getPackageName());
						subscriber.onNext(versionInfo);
	                } else if(compareVersionNames(versionInfo.version_name, currVersionName) <= 0){
						AppDataManager.getInstance().clearApkVersionInfo();
	                    ApkUpdateManager.getInstance().cancelUpdate(versionInfo);
	                    versionInfo = ApiFactory.getBaseApi().getLatestApkVersion(currVersionName, currVersionCode, context.getPackageName());
						subscriber.onNext(versionInfo);
	                }else if(versionInfo.install_control == 1){
						subscriber.onNext(versionInfo);
	                } else if(versionInfo.updateDelayExpire())
					subscriber.onNext(versionInfo);
				} catch (LinkusException e) {
                    subscriber.onError(e);
                }
			}
		})
		.compose(RxSchedulers.ioToMainTransformer())
		.subscribe(new LinkusSubscriber<ApkVersionInfo>() {
			@Override
			public void onStart() {
				super.onStart();
				if(showProgress)
					view.showToast("");
			}
			@Override
			public void onValue(ApkVersionInfo value) {
				// Only with showProgress does a null value produce the updated message; otherwise
				// a null result does nothing.
				if(showProgress){
					view.showEmpty();
					if (value == null){
						view.showToastRes(R.string.updated);
						return;
					}
				}
				if (value == null)
					return;

				// A zero downloadId sends the record to the view; any other id hands it to
				// ApkUpdateManager.startUpdate.
				if(value.downloadId == 0){
                    view.showApkVersion(value);
                }
                else{
                    ApkUpdateManager.getInstance().startUpdate(value);
                }
			}
			@Override
			public void onLinkusError(LinkusException e) {
				// Background checks, where showProgress is false, drop errors silently.
				if(showProgress){
					view.showEmpty();
					view.onError(e);
				}
			}
		}));
	}

	/**
	 * Compares dot-separated version names part by part, padding the shorter with "0". Parts
	 * parsing as longs compare numerically and others compare as strings, returning the sign of
	 * the first difference. For example, "1.10" vs "1.9" gives positive, and "1.0.0" vs "1" gives
	 * 0.
	 */
	private static int compareVersionNames(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c;
			try { c = Long.valueOf(p.trim()).compareTo(Long.valueOf(q.trim())); }
			catch (NumberFormatException e) { c = p.compareTo(q); }
			if (c != 0) return c;
		}
		return 0;
	}
}
