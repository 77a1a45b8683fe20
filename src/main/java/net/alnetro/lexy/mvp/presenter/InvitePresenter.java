/*
 * Invites another user to control a device after checking the code the user entered, and reports
 * to a ScanView. checkInvite sorts the input into one of three CheckResult types using
 * ValidateHelper and the device and roster DAOs. Only type 3 goes on to inviteDevice, which calls
 * the device manager with the chosen auth level, the device's QR info, a display name and a note.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.ScanView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.helper.ValidateHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.jivesoftware.smack.packet.RosterPacket;

import rx.Observable;
import rx.Subscriber;

public class InvitePresenter extends BasePresenter<ScanView> {

    /**
     * auth is converted with RosterPacket.Auth.fromInt. Success leads to showEmpty and
     * showScanStop, and a LinkusException from the manager goes to the error path.
     */
    public void inviteDevice(final int auth, final DeviceQrInfo qrInfo, final String displayName, final String note) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    ManagerFactory.getDeviceManager().inviteControlDevice(
                            RosterPacket.Auth.fromInt(auth), qrInfo, displayName, note);
                    subscriber.onNext(true);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onStart() {
                super.onStart();
                view.showToast("");
            }

            @Override
            public void onValue(Boolean value) {
                view.showEmpty();
                view.showScanStop();
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showEmpty();
                view.onError(e);
            }
        }));
    }

    /**
     * code is what the user entered, lid is the device to share, and auth is the level passed on
     * to inviteDevice.
     */
    public void checkInvite(final String code, final String lid, final int auth) {
        addSubscription(Observable.create(new Observable.OnSubscribe<CheckResult>() {
            @Override
            public void call(Subscriber<? super CheckResult> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    // Type 1 means the code is neither an email address nor a phone number
                    // according to ValidateHelper; for example, "bob" fails both checks.
                    if (!ValidateHelper.isEmail(code) && !ValidateHelper.isPhoneNumber(code)) {
                        subscriber.onNext(new CheckResult(1));
                    } else {
                        DeviceInfoDB info = DaoFactory.getDeviceDao().getDevice(lid);
                        RosterItemDB rosterItem = DaoFactory.getRosterDao().findByLid(lid);
                        // Type 2 means the device has no stored record or no stored QR code, so
                        // there is no QR info to invite with. In this case the roster lookup
                        // result is dropped.
                        if (info == null || info.qrcode == null) {
                            subscriber.onNext(new CheckResult(2));
                        } else {
                            // Type 3 carries both records. rosterItem may still be null here, and
                            // onValue checks it before use.
                            subscriber.onNext(new CheckResult(3, info, rosterItem));
                        }
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<CheckResult>() {
            @Override
            public void onValue(CheckResult result) {
                if (result.type == 1) {
                    view.showScanResult();
                } else if (result.type == 2) {
                    view.showScanStart();
                } else {
                    // Type 3 starts the invite straight away, using the roster display name when
                    // there is one and passing the entered code as the note.
                    inviteDevice(auth, result.deviceInfo.getDeviceQrInfo(),
                            result.rosterItem != null ? result.rosterItem.displayName : null, code);
                }
            }
        }));
    }

    /**
     * Result of checkInvite. type is 1, 2 or 3 as set in call, and deviceInfo and rosterItem are
     * set only for type 3.
     */
    private class CheckResult {

        private int type;
        public DeviceInfoDB deviceInfo;
        public RosterItemDB rosterItem;

        CheckResult(int type) {
            this.type = type;
        }

        CheckResult(int type, DeviceInfoDB deviceInfo, RosterItemDB rosterItem) {
            this.type = type;
            this.deviceInfo = deviceInfo;
            this.rosterItem = rosterItem;
        }
    }
}
