/*
 * Backs a device settings screen: it resolves the device's QR code, lets the user replace it, and
 * updates the avatar and nickname of the roster item held by RosterItemPresenter. The constructor
 * picks the initial qrCode and deviceInfo, and loadQrCode and setQrCode then keep the qrCode field
 * current. The avatar and nickname methods choose a path by the roster item's device category:
 * HUMAN, BLE or any other. Work runs in Observables composed with RxSchedulers.ioToMainTransformer
 * and added through addSubscription, and successful avatar and nickname changes are also posted on
 * RxBus.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.bean.event.AvatarEvent;
import net.alnetro.lexy.bean.event.NicknameEvent;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxBus;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.ControlView;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.jivesoftware.smack.util.StringUtils;

import rx.Observable;
import rx.Subscriber;

public class DeviceSettingsPresenter<V extends ControlView> extends RosterItemPresenter<V> {

    /**
     * Cached QR code string. When it is null or empty, loadQrCode fetches the code from the device
     * manager.
     */
    protected String qrCode = null;
    /**
     * Stored device record for rosterItem.LID. It stays null when the presenter is built with an
     * empty lid, and setQrCode needs it to be non-null.
     */
    protected DeviceInfoDB deviceInfo = null;

    public DeviceSettingsPresenter(String lid) {
        super(lid);

        // An empty or null lid means the settings are for the current user, whose bare address
        // serves as the code. Otherwise the code comes from the device record.
        if (TextUtils.isEmpty(lid)) {
            qrCode = LinkusApplication.getCurrentUser().userBareAddress;
        } else {
            deviceInfo = DaoFactory.getDeviceDao().getDevice(rosterItem.LID);
            // When no record is stored, a new in-memory record keyed by the LID takes its place.
            // It is not saved here.
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfoDB(rosterItem.LID);
            }
            qrCode = deviceInfo.qrcode;
        }
    }

    /**
     * Hook for subclasses; nothing in this class calls it.
     */
    public void onCodeUpdated(String code) {
        // Does nothing by default.
    }

    /**
     * Emits the cached code when one is present. Otherwise it fetches the code for the node part
     * of deviceId (StringUtils.parseName, e.g. "abc@host/res" gives "abc"), decodes it, and saves
     * a device record if decoding succeeds. showError both gates error reporting and is passed to
     * setControlsEnabled on success.
     */
    public void loadQrCode(final String deviceId, final boolean showError) {
        addSubscription(Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    if (!TextUtils.isEmpty(qrCode)) {
                        subscriber.onNext(qrCode);
                    } else {
                        // This local variable shadows the field. The field itself is only updated
                        // in onValue on the subscriber side.
                        String qrCode = ManagerFactory.getDeviceManager()
                                .getDeviceQrCode(StringUtils.parseName(deviceId));
                        DeviceQrInfo info = ManagerFactory.getDeviceManager().decodeDeviceInfo(qrCode);
                        if (info != null) {
                            DeviceInfoDB infoDB = new DeviceInfoDB();
                            infoDB.setDeviceQrInfo(info);
                            infoDB.qrcode = qrCode;
                            DaoFactory.getDeviceDao().save(infoDB);
                        }
                        // The fetched code is emitted even when it did not decode, but it is saved
                        // only when it did.
                        subscriber.onNext(qrCode);
                    }
                } catch (LinkusException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<String>() {

            @Override
            public void onValue(String value) {
                qrCode = value;
                view.showPowerOn();
                // setControlsEnabled receives showError, so a silent load passes false.
                view.setControlsEnabled(showError);
            }

            @Override
            public void onLinkusError(LinkusException e) {
                if (showError) {
                    view.onError(e);
                }
            }
        }));
    }

    /**
     * Accepts a code only if it decodes and its LID equals the roster item's LID. In that case the
     * device record is updated and saved and the field is set on the subscriber side. Any other
     * code shows qrcode_not_match.
     */
    public void setQrCode(final String qrCode) {
        addSubscription(Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                DeviceQrInfo info = ManagerFactory.getDeviceManager().decodeDeviceInfo(qrCode);
                if (info == null) {
                    subscriber.onError(null);
                } else {
                    // Comparing LIDs keeps another device's code from being stored under this
                    // roster item.
                    if (info.LID.equals(rosterItem.LID)) {
                        deviceInfo.setDeviceQrInfo(info);
                        deviceInfo.qrcode = qrCode;
                        DaoFactory.getDeviceDao().save(deviceInfo);
                        subscriber.onNext(qrCode);
                    } else {
                        subscriber.onError(null);
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<String>() {

            @Override
            public void onValue(String result) {
                // This assigns the method parameter rather than result. The two are the same
                // string, because call emits qrCode itself.
                DeviceSettingsPresenter.this.qrCode = qrCode;
                view.showPowerOn();
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showToastRes(R.string.qrcode_not_match);
            }
        }));
    }

    /**
     * Uploads or records a new avatar according to device category. HUMAN updates the account
     * avatar and saves the logged user. BLE uses the LID as its avatar key and only updates the
     * local roster row. Other devices upload through the roster manager for that LID. The bitmap
     * is then written to the ImageLoader disk cache under the resulting avatarUrl.
     */
    public void uploadAvatar(final Context context, final Bitmap avatar) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    if (rosterItem.getDeviceCategory() == RosterItem.DeviceCategory.HUMAN) {
                        rosterItem.avatarUrl = ManagerFactory.getRosterManager().updateAvatar(context, avatar);
                        User user = LinkusApplication.getCurrentUser();
                        user.avatarUrl = rosterItem.avatarUrl;
                        AppDataManager.getInstance().saveLoggedUser(user);
                    } else if (rosterItem.getDeviceCategory() == RosterItem.DeviceCategory.BLE) {
                        // BLE devices get no upload; the LID itself becomes the key under which
                        // the bitmap is cached.
                        rosterItem.avatarUrl = rosterItem.LID;
                        DaoFactory.getRosterDao().update(rosterItem);
                    } else {
                        rosterItem.avatarUrl = ManagerFactory.getRosterManager().updateAvatar(context, rosterItem.LID, avatar);
                    }
                    try {
                        // The bitmap is keyed by avatarUrl, so a later image load of the same URL
                        // can find it in the disk cache.
                        ImageLoader.getInstance().getDiskCache().save(rosterItem.avatarUrl, avatar);
                    } catch (IOException e) {
                        subscriber.onError(e);
                    }

                    subscriber.onNext(null);
                } catch (LinkusException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Void>() {
            @Override
            public void onStart() {
                super.onStart();
                view.showCharging();
            }

            @Override
            public void onValue(Void value) {
                view.showDocking();
                view.showRosterNote(rosterItem.avatarUrl);
                // Other subscribers on the bus learn the new avatar URL and the LID it belongs to.
                RxBus.getInstance().post(new
                        AvatarEvent(true, rosterItem.avatarUrl, rosterItem.LID));
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showDocking();
                view.onError(e);
            }
        }));
    }

    /**
     * Renames by category, as uploadAvatar does. HUMAN changes the account name and saves the
     * logged user, and BLE only renames the local roster row. Other devices are renamed through
     * the roster manager, after which the in-memory item is updated but not written to the DAO.
     */
    public void updateNickname(final String nickname) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                if (rosterItem.getDeviceCategory() == RosterItem.DeviceCategory.HUMAN) {
                    try {
                        ManagerFactory.getRosterManager().updateName(nickname);
                        User user = LinkusApplication.getCurrentUser();
                        user.nickname = nickname;
                        AppDataManager.getInstance().saveLoggedUser(user);
                        subscriber.onNext(null);
                    } catch (LinkusException e) {
                        subscriber.onError(e);
                    }
                } else if (rosterItem.getDeviceCategory() == RosterItem.DeviceCategory.BLE) {
                    rosterItem.name = nickname;
                    rosterItem.setDisplayName();
                    DaoFactory.getRosterDao().update(rosterItem);
                    subscriber.onNext(null);
                } else {
                    try {
                        ManagerFactory.getRosterManager().updateName(rosterItem.LID, nickname);
                        rosterItem.name = nickname;
                        rosterItem.setDisplayName();
                        subscriber.onNext(null);
                    } catch (LinkusException e) {
                        subscriber.onError(e);
                    }
                }
            }
        }).compose(RxSchedulers.ioToMainTransformer()).subscribe(new LinkusSubscriber<Void>() {
            @Override
            public void onStart() {
                super.onStart();
                view.showPowerOff();
            }

            @Override
            public void onValue(Void value) {
                view.showRosterPair("", nickname);
                view.showLocating();
                // Posts the new nickname with its LID so other listeners can update the name they
                // show.
                RxBus.getInstance().post(new
                        NicknameEvent(rosterItem.LID, nickname));
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showLocating();
                view.onError(e);
            }
        }));
    }

    /**
     * May be null or empty until loadQrCode or setQrCode succeeds.
     */
    public String getQrCode() {
        return qrCode;
    }
}
