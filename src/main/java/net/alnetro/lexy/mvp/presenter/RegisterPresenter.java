/*
 * Drives two registration steps against the user API, each as a one-shot observable run through
 * ioToMainTransformer and added to the presenter's subscriptions. checkMobileRegistered sends the
 * encrypted mobile number to the SMS registration call. register encodes the password and submits
 * the whole form. Both show a tip while running, then report success or the LinkusException to the
 * DeviceActionView.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RegisterInfo;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.DeviceActionView;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.linkus.helper.crypto.CipherHelper;
import net.alnetro.linkus.helper.crypto.PasswordEncoder;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

public class RegisterPresenter extends BasePresenter<DeviceActionView> {

	public void checkMobileRegistered(final String mobile){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
					@Override public void call (Object o) {subscribe((Subscriber) o);}
					public void subscribe(Subscriber<? super Boolean> subscriber) {
						try {
							RegisterInfo registerInfo = new RegisterInfo();
							// Only the mobile field is set, encrypted with CipherHelper under a
							// fixed key string before it is sent.
							registerInfo.mobile = CipherHelper.encrypt(mobile, "YOUR_MOBILE_CIPHER_KEY");
							subscriber.onNext( ApiFactory.getUserApi().registerBySms(registerInfo));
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
						view.showEmptyTip();
					}
					@Override
					public void onValue(Boolean value) {
						view.showEmpty();
						view.showActionDone();
					}
					@Override
					public void onLinkusError(LinkusException e) {
						view.showEmpty();
						view.onError(e);
					}
				}));
	}

	public void register(final RegisterInfo registerInfo){
		addSubscription(Observable.create(new Observable.OnSubscribe() {
					@Override public void call (Object o) {subscribe((Subscriber) o);}
					public void subscribe(Subscriber<? super Boolean> subscriber) {
						try {
							// Overwrites the password on the caller's own RegisterInfo with its
							// encoded form. re_password is set to the same encoded value, so the
							// confirmation is never compared here.
							registerInfo.password = PasswordEncoder.encode(registerInfo.password);
							registerInfo.re_password = registerInfo.password;
							subscriber.onNext( ApiFactory.getUserApi().register(registerInfo));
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
						view.showEmptyTip();
					}
					@Override
					public void onValue(Boolean value) {
						// On success the toast is shown before showDeviceRemoved, and showEmpty is
						// not called on this path.
						view.showToastRes(R.string.register_success);
						view.showDeviceRemoved();
					}
					@Override
					public void onLinkusError(LinkusException e) {
						view.onError(e);
						view.showEmpty();
					}
				}));
	}
}
