/*
 * Changes a user's authorization on a device through the device manager and reports the outcome to
 * a PairingView. Both methods wrap the blocking manager call in an Observable that emits true on
 * success or passes the LinkusException to onError. The subscriber shows an empty toast when it
 * starts and calls showEmpty on both success and failure, together with an outcome-specific view
 * call.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.PairingView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.packet.RosterPacket;

import rx.Observable;
import rx.Subscriber;

public class AuthPresenter extends BasePresenter<PairingView> {

    /**
     * Removes the authorization of the user at userBareAddress on device lid. The only emissions
     * are true or an error.
     */
    public void cancelAuthorization(final String lid, final String userBareAddress) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // There is no isUnsubscribed check here, so the manager call runs even if the
                // subscription has already been dropped.
                try {
                    ManagerFactory.getDeviceManager().cancelAuth(lid, userBareAddress);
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
                view.showPairingStart();
                view.showEmpty();
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.onError(e);
                view.showEmpty();
            }
        }));
    }

    /**
     * action is an int converted with RosterPacket.Auth.fromInt, so the Smack enum decides which
     * Auth value each number maps to.
     */
    public void updateAuthorization(final String lid, final String userBareAddress, final int action) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    ManagerFactory.getDeviceManager().setAuth(lid, userBareAddress, RosterPacket.Auth.fromInt(action));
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
                // The order differs from cancelAuthorization: here showEmpty runs before
                // showPairingDone.
                view.showEmpty();
                view.showPairingDone();
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showEmpty();
                view.onError(e);
            }
        }));
    }
}
