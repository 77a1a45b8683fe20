/*
 * Drives the device detail screen's device-level actions: removal and reset, factory reset,
 * reboot, and loading the owner and the shared users. Each action wraps a blocking manager call in
 * an Observable, registers it with addSubscription, and reports progress and results to the
 * inherited SharedUserView through onStart, onValue and onLinkusError. The device is read from the
 * inherited rosterItem and deviceInfo. A nested FirmwareUpdatePresenter is attached to the same
 * activity when this presenter is built and detached along with it, so firmware download responses
 * reach the activity while this screen is attached.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.ArrayList;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.DeviceDetailActivity;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.SharedUserView;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;

public class DeviceDetailPresenter extends DeviceSettingsPresenter<SharedUserView> {

	/**
	 * Created with the presenter and attached to the same activity in the constructor, so that
	 * activity must serve as a DownloadResponseView as well as a SharedUserView.
	 */
	private final FirmwareUpdatePresenter firmwarePresenter = new FirmwareUpdatePresenter();
	/** The users the device is shared with; null until loadSharedUsers has loaded them. */
	private ArrayList<AuthedUser> sharedUsers = null;

	public DeviceDetailPresenter(DeviceDetailActivity activity, String lid) {
		super(lid);
		firmwarePresenter.attachView(activity);
	}

	@Override
	public void detachView() {
		// The firmware presenter is detached first, which removes its firmware update listener
		// before this presenter's own teardown runs.
		firmwarePresenter.detachView();
		super.detachView();
	}

	public void resetDevice(){
		addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(rx.Subscriber<? super Boolean> subscriber) {
				try {
					// BLE devices are only removed locally: the stored roster row is deleted and
					// the BLE manager forgets the device, and no reset command is sent.
					if (rosterItem.isBLEDevice()) {
						DaoFactory.getRosterDao().delete2(rosterItem);
						BleManager.getInstance().removeDevice(rosterItem.LID);
					} else {
						// For other devices the factory reset is best effort: it is sent only when
						// the current user is the owner and the device is online, and any
						// exception it throws is printed and swallowed so the roster entry is
						// still removed.
						try {
							if (rosterItem.isAuthOwner() && rosterItem.isOnline()) {
								ManagerFactory.getDeviceManager()
										.factoryReset(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID,deviceInfo.getDeviceQrInfo());
							}
						}catch (Exception e){
							e.printStackTrace();
						}
						ManagerFactory.getRosterManager().removeRoster(rosterItem.LID);
					}
					// A LinkusException from the deletion or the roster removal skips this and
					// goes to onError instead, so the view hears onRosterSaved only when removal
					// succeeded.
					subscriber.onNext(true);
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		}).compose(RxSchedulers.<Boolean>ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showToast("");
			}

			@Override
			public void onValue(Boolean result) {
				view.onRosterSaved();
			}

			@Override
			public void onLinkusError(LinkusException error) {
				view.onError(error);
				view.showEmpty();
			}
		}));
	}

	/**
	 * Unlike resetDevice, this sends the factory reset without checking ownership or online state
	 * and keeps the roster entry; on success the view only shows a processing toast.
	 */
	public void factoryReset2(){
		addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(rx.Subscriber<? super Boolean> subscriber) {
				try {
					ManagerFactory.getDeviceManager().factoryReset(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID,deviceInfo.getDeviceQrInfo());
					subscriber.onNext(true);
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		}).compose(RxSchedulers.<Boolean>ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showEmptyTip();
			}

			@Override
			public void onValue(Boolean result) {
				view.showEmpty();
				view.showToastRes(R.string.reset_factory_processing);
			}

			@Override
			public void onLinkusError(LinkusException error) {
				view.onError(error);
				view.showEmpty();
			}
		}));
	}

	public void rebootDevice(){
		addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(rx.Subscriber<? super Boolean> subscriber) {
				try {
					ManagerFactory.getDeviceManager().reboot(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID,deviceInfo.getDeviceQrInfo());
					subscriber.onNext(true);
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		}).compose(RxSchedulers.<Boolean>ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showEmptyTip();
			}

			@Override
			public void onValue(Boolean result) {
				view.showEmpty();
				view.showToastRes(R.string.reboot_device_success);
			}

			@Override
			public void onLinkusError(LinkusException error) {
				view.onError(error);
				view.showEmpty();
			}
		}));
	}

	public ArrayList<AuthedUser> getSharedUsers() {
		return sharedUsers;
	}

	/**
	 * Loads and keeps the users the device is shared with; open is handed on to the view.
	 */
	public void loadSharedUsers(final String lid, final boolean open) {
		addSubscription(Observable.create(new Observable.OnSubscribe<ArrayList<AuthedUser>>() {
			@Override
			public void call(rx.Subscriber<? super ArrayList<AuthedUser>> subscriber) {
				try {
					subscriber.onNext(ManagerFactory.getDeviceManager().listAuthedUsers(lid));
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		}).compose(RxSchedulers.<ArrayList<AuthedUser>>ioToMainTransformer()).subscribe(new LinkusSubscriber<ArrayList<AuthedUser>>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showEmptyTip();
			}

			@Override
			public void onValue(ArrayList<AuthedUser> result) {
				view.showEmpty();
				// The list is stored before the view is notified, so the view can read it back
				// through getSharedUsers inside onSharedUsersLoaded; open is passed through
				// untouched.
				sharedUsers = result;
				view.onSharedUsersLoaded(open);
			}

			@Override
			public void onLinkusError(LinkusException error) {
				view.showEmpty();
				view.onError(error);
			}
		}));
	}

	/**
	 * Fetches the device owner through getOnwer and shows it to the view as a single shared user
	 * entry.
	 */
	public void loadOwner(final String lid) {
		addSubscription(Observable.create(new Observable.OnSubscribe<AuthedUser>() {
			@Override
			public void call(rx.Subscriber<? super AuthedUser> subscriber) {
				try {
					subscriber.onNext(ManagerFactory.getDeviceManager().getOnwer(lid));
				} catch (LinkusException e) {
					subscriber.onError(e);
				}
			}
		}).compose(RxSchedulers.<AuthedUser>ioToMainTransformer()).subscribe(new LinkusSubscriber<AuthedUser>() {
			@Override
			public void onStart() {
				super.onStart();
				view.showSharedUsersEmpty();
			}

			@Override
			public void onValue(AuthedUser result) {
				view.showEmpty();
				view.showSharedUser(result);
			}

			@Override
			public void onLinkusError(LinkusException error) {
				view.showEmpty();
				view.onError(error);
			}
		}));
	}
}
