/*
 * Runs a two-step password reset against the user API. checkAccount asks for an SMS code for an
 * account named by mobile number, lid or both. resetPassword submits that code with the new
 * password. Each step builds a RegisterInfo on the subscribing side and goes through
 * ioToMainTransformer. It drives the RefreshView's refreshing indicator from start to result.
 */
package net.alnetro.lexy.mvp.presenter;

import android.text.TextUtils;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RegisterInfo;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.RefreshView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.linkus.helper.crypto.CipherHelper;
import net.alnetro.linkus.helper.crypto.PasswordEncoder;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class ResetPasswordPresenter extends BasePresenter<RefreshView> {

	public void checkAccount(final String mobile, final String lid){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
					@Override public void call (Object o) {subscribe((Subscriber) o);}
					public void subscribe(Subscriber<? super Boolean> subscriber) {
						try {
							RegisterInfo registerInfo = new RegisterInfo();
							// Either identifier may be empty; only non-empty ones are encrypted
							// and set. With both empty, a RegisterInfo with neither field set is
							// sent.
							if(!TextUtils.isEmpty(mobile)){
								registerInfo.mobile = CipherHelper.encrypt(mobile, "YOUR_MOBILE_CIPHER_KEY");
							}
							if(!TextUtils.isEmpty(lid)){
								registerInfo.uid = CipherHelper.encrypt(lid, "YOUR_MOBILE_CIPHER_KEY");
							}
							subscriber.onNext( ApiFactory.getUserApi().resetPasswordBySms(registerInfo));
						} catch (LinkusException e) {
							e.printStackTrace();
							subscriber.onError(e);
						}
					}
				})
				.compose(RxSchedulers.ioToMainTransformer())
				.subscribe(new LinkusSubscriber<Boolean>() {
					@Override
					public void onStart() {
						super.onStart();
						view.showRefreshing();
					}
					@Override
					public void onValue(Boolean value) {
						view.showEmpty();
					}
					@Override
					public void onLinkusError(LinkusException e) {
						view.showEmpty();
						view.onError(e);
					}
				}));
	}

	public void resetPassword(final RegisterInfo registerInfo){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
					@Override public void call (Object o) {subscribe((Subscriber) o);}
					public void subscribe(Subscriber<? super Boolean> subscriber) {
						try {
							// Copies into a fresh object, so the caller's registerInfo keeps its
							// plain password, unlike RegisterPresenter.register. Mobile and uid
							// are passed on as given, without encryption here.
							RegisterInfo reg = new RegisterInfo();
							reg.mobile = registerInfo.mobile;
							reg.uid = registerInfo.uid;
							reg.smscode = registerInfo.smscode;
							reg.password = PasswordEncoder.encode(registerInfo.password);
							// The encoded password fills both fields, so no separate confirmation
							// check happens here.
							reg.re_password = reg.password;
							subscriber.onNext( ApiFactory.getUserApi().resetPassword(reg));
						} catch (LinkusException e) {
							e.printStackTrace();
							subscriber.onError(e);
						} catch (Exception e) {
							e.printStackTrace();
							subscriber.onError(e);
						}
					}
				})
				.compose(RxSchedulers.ioToMainTransformer())
				.subscribe(new LinkusSubscriber<Boolean>() {
					@Override
					public void onStart() {
						super.onStart();
						view.showRefreshing();
					}
					@Override
					public void onValue(Boolean value) {
						view.showToastRes(R.string.reset_password_succ);
						// On success the toast comes before showRefreshDone, and showEmpty is
						// called only on the error path.
						view.showRefreshDone();
					}
					@Override
					public void onLinkusError(LinkusException e) {
						view.onError(e);
						view.showEmpty();
					}
				}));
	}
}
