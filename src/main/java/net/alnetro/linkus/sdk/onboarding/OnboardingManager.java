/*
 * Entry point for adding devices. Start methods lazily create one of two helpers and pass their
 * arguments to it: a DeviceOnboarder worker for the multicast, gateway and AP configuration paths,
 * or an OnBoardingJNI bridge for the native onbd* calls. Both helpers are kept and reused by later
 * starts. OnBoardingJNI's callback reports progress through the protected notify methods, which
 * pass each event to every registered listener. Handshake and device search calls do nothing until
 * a start method has created the bridge.
 */
package net.alnetro.linkus.sdk.onboarding;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 设备添加入口
 * <p>
 * 使用流程：
 * <ol>
 * <li>{@link #startOnBoarding(Context, String, String, String, String)
 * startOnBoarding}</li>
 * <li>{@link #addOnBoardingListener(OnBoardingListener)
 * addOnBoardingListener}</li>
 * <li>{@link #stopOnBoarding() stopOnBoarding}</li>
 * </ol>
 * </p>
 */
public class OnboardingManager {
    /**
     * OnBoardingJNI maps the native bind-failure and address-get-failure results to the first two
     * constants. It maps any other error result that is not a timeout to ONBD_ERROR_UNKNOWN.
     */
    public enum ErrorCode {
        ONBD_RS_ADDRESS_BIND_FAIL,
        ONBD_RS_ADDRESS_GET_FAIL,
        ONBD_ERROR_UNKNOWN
    }

    /**
     * Created by the first worker-based start and never cleared; stopOnBoarding stops it but keeps
     * it.
     */
    private DeviceOnboarder worker = null;
    /**
     * Creating the bridge registers it with the native layer as the callback target, so every
     * native event reaches this manager.
     */
    private OnBoardingJNI jni = null;
    /**
     * Copy-on-write, so listeners can be added or removed from another thread or inside a
     * callback; a for-each loop keeps seeing the list as it was when it began.
     */
    private CopyOnWriteArrayList<OnBoardingListener> listeners = new CopyOnWriteArrayList<OnBoardingListener>();

    /**
     * Works like startOnBoarding, but also passes a test IP and alive time to the worker, on the
     * caller's thread.
     */
    public void startOnBoardingTest(Context context, String ssid,
                                    String password, String bssid, String mac, String TestIP, int AliveTime) {
        // 初始化 worker
        if (null == worker)
            worker = new DeviceOnboarder(this);

        worker.startMulticastOnboardWithIp(context, ssid, password, bssid, mac, TestIP, AliveTime);
    }

    /**
     * 开始对设备进行设置
     *
     * @param context  应用上下文
     * @param ssid     目标AP设备 SSID
     * @param password 目标AP设备 密码
     * @param bssid    目标AP设备 BSSID
     * @param mac      设备 MAC 地址
     */
    public void startOnBoarding(Context context, String ssid,
                                String password, String bssid, String mac) {
        // 初始化 worker
        if (null == worker)
            worker = new DeviceOnboarder(this);

        worker.startMulticastOnboard(context, ssid, password, bssid, mac);
    }
    public void startDirectOnBoarding(final Context context, final String ssid,
                                      final String password, final String bssid, final String mac )
    {
        // The worker is created on the calling thread before the new thread starts, so run() reads
        // a non-null field.
        if (null == worker)
            worker = new DeviceOnboarder(this);

        // 直连模式，线程调用
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a new thread for each call, so this method returns before configuration
                // begins.
                worker.startGatewayConfig(context, ssid, password, bssid, mac );
            }
        }).start();
    }

    public void startDirectOnBoardingManual(final Context context, final String ssid,
                                      final String password, final String bssid, final String mac , final String addIP, final int NetTimoutTime)
    {
        if (null == worker)
            worker = new DeviceOnboarder(this);

        // 直连模式，线程调用
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The address and timeout are passed unchanged to the worker.
                worker.startApConfig(context, ssid, password, bssid, mac , addIP, NetTimoutTime);
            }
        }).start();
    }
    /**
     * 停止手机与设备的通讯
     */
    public void stopOnBoarding() {
        // Either helper is null if no start of that kind has run. Each existing one is stopped but
        // kept, so a later start reuses it.
        if (null != worker)
            worker.stop();

        // 停止 JNI
        if( null != jni)
            jni.onbdStop();
    }

    /**
     * 通知所有监听者
     *
     * @param info
     */
    protected final void notifyDeviceInfo(DeviceQrInfo info) {
        // The iterator works on a snapshot of the copy-on-write list, so a listener removed
        // during the loop does not disturb it.
        for (OnBoardingListener listener : listeners) {
            // A null info is reported to listeners as a timeout instead of a success.
            if (info != null)
                listener.onBoardingSuccess(info);
            else
                listener.onBoardingTimeout();
        }
    }

    /**
     * 更新所有监听者
     *
     * @param status
     */
    protected final void notifyStatus(OnBoardingListener.OnboardingStatus status) {
        // Unlike the other notify methods, this one walks the list by index and reads the size
        // once before the first call.
        for (int i=0,size=listeners.size(); i<size; i++) {
            OnBoardingListener l = listeners.get(i);
            l.onBoardingStatus(status);
        }
    }

    /**
     * 添加设备监听器<br>
     * 无序并且不可重复
     *
     * @param listener
     */
    public void addOnBoardingListener(OnBoardingListener listener) {
        // contains compares with equals, so a listener equal to one already added is ignored, and
        // so is null.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * 移除设备监听器
     *
     * @param listener
     */
    public void removeOnBoardingListener(OnBoardingListener listener) {
        listeners.remove(listener);
    }

    /**
     * A null or empty SSID or BSSID throws NullPointerException before the bridge is created; the
     * password is not checked. A MAC filter set by an earlier call with a MAC stays in effect,
     * because only the MAC variants replace it.
     */
    public void  onbdStart(String SSID, String password,String bssid){
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdStart(SSID,password,bssid);
    }

    /**
     * 用于设备设置 网络时的发包模式（旧模式）
     *
     * @param SSID
     * @param password
     * @param bssid
     * @param mac
     */
    public void onbdStart(String SSID, String password,String bssid, String mac) {
        // With a MAC, the bridge drops device reports whose MAC ends differently; a null MAC, or
        // one shorter than six characters, turns the filter off.
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdStart(SSID,password,bssid,mac);
    }

    /**
     * 用于设备设置 网络时的发包模式（直连模式）
     *
     * @param SSID
     * @param password
     * @param bssid
     * @param mac
     */
    public void onbdDirectStart(String SSID, String password,String bssid,String mac )
    {
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            // OnboardingManager.this is the same object as this here.
            jni = new OnBoardingJNI(OnboardingManager.this);
        }


        // 开始设置
        jni.onbdDirectStart(SSID,password,bssid, mac);
    }

    /**
     * Uses the same checks as the MAC variant but sends no MAC, so any earlier MAC filter is kept.
     */
    public void  onbdDirectStart(String SSID, String password,String bssid){
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdDirectStart(SSID,password,bssid);
    }

    /**
     * 用于设备设置 网络时的发包模式（直连模式）
     *
     * @param SSID     无线网 SSID
     * @param password 无线网 连接密码
     * @param bssid    无线网 BSSID
     * @param bindIp   绑定的 手机IP
     */
    public void onbdDirectStartV2(String SSID, String password, String bssid, String bindIp) {
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        // Unlike the SSID, the bind IP is always required in this mode.
        if (TextUtils.isEmpty(bindIp)) {
            throw new NullPointerException("ip is Null");
        }

        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdDirectStartV2(SSID, password, bssid, bindIp);
    }

    /**
     * 直连模式，设置指定路由器下的设备
     *
     * @param SSID
     * @param password
     * @param bssid
     * @param ip
     * @param MAC
     */
    public void onbdDirectStartV2(String SSID, String password, String bssid,String ip,String MAC){
        // Only the MAC may be null here; a null MAC switches device filtering off.
        if (TextUtils.isEmpty(SSID)) {
            throw new NullPointerException("ssid is Null");
        }
        if (TextUtils.isEmpty(bssid)) {
            throw new NullPointerException("bssid is Null");
        }
        if (TextUtils.isEmpty(ip)) {
            throw new NullPointerException("ip is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdDirectStartV2(SSID,password,bssid,ip, MAC);
    }


    /**
     * AP 模式下，连接设备wifi并且向设备发送路由器信息
     *
     * @param a_pSSID     无线名称
     * @param a_pPassword 无线密码
     */
    public void onbdAPModeWiFiStart(String a_pSSID, String a_pPassword) {
        // AP mode needs no BSSID, so only the SSID is checked.
        if (TextUtils.isEmpty(a_pSSID)) {
            throw new NullPointerException("ssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }
        // 开始设置
        jni.onbdAPModeWiFiStart(a_pSSID, a_pPassword);
    }

    /**
     * AP 模式下，连接“有线模式”的设备AP
     *
     * @param a_pSSID
     * @param a_pPassword
     */
    public void onbdAPModeWiredStart(String a_pSSID, String a_pPassword) {
        if (TextUtils.isEmpty(a_pSSID)) {
            throw new NullPointerException("ssid is Null");
        }
        // 初始化 jni
        if (null == jni) {
            jni = new OnBoardingJNI(this);
        }

        // 开始设置
        jni.onbdAPModeWiredStart(a_pSSID, a_pPassword);
    }

    /**
     * 通知设备 开始 握手
     */
    public void onbdHandshake() {
        // Does nothing until a start method or onbdTestInfo has created the bridge.
        if(null != jni)
            jni.onbdHandshake();
    }

    /**
     * 通知设备 用户名 和 密码
     *
     * @param mqttUserName
     * @param mqttPassword
     */
    public void onbdCameraHandshake(String mqttUserName, String mqttPassword) {
        // Does nothing before a bridge exists, like onbdHandshake.
        if(null != jni)
            jni.onbdCameraHandshake(mqttUserName, mqttPassword);
    }

    /**
     * 手动搜寻设备
     */
    public void findDevices() {
        // Does nothing before a bridge exists.
        if (null != jni)
            jni.findDevices();
    }

    /**
     * 调试接口
     *
     * @param SSID
     * @param mode
     */
    public void onbdTestInfo(String SSID, int mode) {
        // This is the only non-start method that creates the bridge itself.
        if (null == jni)
            jni = new OnBoardingJNI(this);

        jni.onbdTestInfo(SSID, mode);
    }

    /**
     * Called when the native layer reports ONBD_ST_SUCCESS. It passes the last device info that
     * passed the MAC check, which is null if none did.
     */
    protected final void notifySuccess(String deviceInfo) {
        for (OnBoardingListener listener : listeners) {
            listener.onBoardingSuccess(deviceInfo);
        }
    }

    /**
     * Called for a native timeout status, and also for error results that mean a send timeout or a
     * search timeout.
     */
    protected final void notifyTimeout() {
        for (OnBoardingListener listener : listeners) {
            listener.onBoardingTimeout();
        }
    }

    /**
     * The bridge chooses this form when the native layer supplies no device info, and the form
     * below when it does.
     */
    protected final void notifyReconnectWifi() {
        for (OnBoardingListener listener : listeners) {
            listener.onWaitingReconnectWiFi();
        }
    }

    protected final void notifyReconnectWifiFor(String deviceInfo) {
        for (OnBoardingListener listener : listeners) {
            listener.onWaitingReconnectWiFi(deviceInfo);
        }
    }

    protected final void notifySearchDevice() {
        for (OnBoardingListener listener : listeners) {
            listener.onSendDeviceSearchData();
        }
    }

    /**
     * Called only after a device report has passed the MAC check and been stored.
     */
    protected final void notifyConfirmData() {
        for (OnBoardingListener listener : listeners) {
            listener.onSendDeviceConfirmData();
        }
    }

    protected final void notifyError(ErrorCode arg) {
        for (OnBoardingListener listener : listeners) {
            listener.onBoardingError(arg);
        }
    }

    protected final void notifyFoundDevice(String deviceInfo) {
        for (OnBoardingListener listener : listeners) {
            listener.onFindDevice(deviceInfo);
        }
    }

}
