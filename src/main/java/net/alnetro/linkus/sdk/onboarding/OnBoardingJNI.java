package net.alnetro.linkus.sdk.onboarding;

import android.text.TextUtils;
import android.util.Log;

/**
 * 维护 其 interface，谨慎修改
 *
 */
public class OnBoardingJNI {

    static {
        System.loadLibrary("OnboardingSDK");
    }
    /**
     * Native code reports status as an int that is matched by ordinal, so the order of these
     * constants must not change and new ones may only be appended.
     */
    enum StatusCode
    {
        ONBD_ST_SUCCESS,
        ONBD_ST_TIMEOUT,
        ONBD_ST_ERROR,
        ONBD_ST_GET_DEVICE,
        ONBD_ST_CONNECT_ROUTER_AP,
        ONBD_ST_SEARCH_DEVICE,
        HNT_ST_FIND_DEVICE
    };
    /**
     * Matched by ordinal like StatusCode; reordering changes which error or timeout a native
     * result maps to.
     */
    enum ResultCode
    {
        ONBD_RS_AIRKISS_SEND_TIMEOUT,

        // address bind 失败
        ONBD_RS_ADDRESS_BIND_FAIL,

        // address get 失败
        ONBD_RS_ADDRESS_GET_FAIL,

        // 超时未得到设备回复
        ONBD_RS_SEARCH_TIMEOUT,
    };
    private String deviceInfo;
    private OnboardingManager manager;
    private DeviceQrInfo deviceQrInfo;
    private String expectedMacSuffix;
    public OnBoardingJNI(OnboardingManager manager ) {
        this.manager = manager;
        // Registers this instance with the native library; finalize unregisters it, so the
        // callback can arrive until the object is collected.
        setCallback(this);
    }
    public void onbdStart(String ssid, String password, String bssid, String mac)
    {
        // Only the last six characters of the MAC are kept for matching, after ':' and '-' are
        // removed, e.g. "AA:BB:CC:DD:EE:FF" keeps "DDEEFF"; a MAC with fewer than six characters
        // left gives null and turns matching off.
        this.expectedMacSuffix = lastSixChars(mac);
        onbdStart(ssid, password, bssid);
    }
    public void onbdDirectStart(String ssid, String password, String bssid, String mac)
    {
        this.expectedMacSuffix = lastSixChars(mac);
        onbdDirectStart(ssid, password, bssid);
    }
    public void onbdDirectStartV2(String ssid, String password, String bssid, String bindIp, String mac)
    {
        this.expectedMacSuffix = lastSixChars(mac);
        onbdDirectStartV2(ssid, password, bssid, bindIp);
    }
    @Override
    protected void finalize() throws Throwable {
        removeCallback();
        super.finalize();
    }

    /**
     * 底层回调，将状态转发给 OnboardingManager 的监听者
     * @param a_nStatus
     * @param a_nResult
     * @param a_deviceInfo
     */
    public int callback(int a_nStatus, int a_nResult, String a_deviceInfo)
    {
        Log.d(OnBoardingJNI.class.getSimpleName(), "-------airkissCallback------");
        Log.d(OnBoardingJNI.class.getSimpleName(), "status = "+a_nStatus);
        Log.d(OnBoardingJNI.class.getSimpleName(), "reason = "+a_nResult);
        Log.d(OnBoardingJNI.class.getSimpleName(), "deviceInfo = "+a_deviceInfo);

        if (StatusCode.ONBD_ST_GET_DEVICE.ordinal() == a_nStatus) {
            // The raw info is stored only once the MAC check below passes, and notifySuccess later
            // sends whatever was stored last.
            this.deviceQrInfo = DeviceQrInfo.parseWithJson(a_deviceInfo);

            // 仅在明确知道当前设备 MAC 地址时，拦截 MAC 不匹配的设备信息
            if (!TextUtils.isEmpty(this.expectedMacSuffix) && deviceQrInfo != null
                    && deviceQrInfo.mac != null
                    && !deviceQrInfo.mac.replaceAll(":","").replaceAll("-","").toLowerCase()
                            .endsWith(this.expectedMacSuffix.toLowerCase()))
            {
                Log.w(OnBoardingJNI.class.getSimpleName(), "Return mac not match! curDeviceMac = "
                        + this.expectedMacSuffix
                        + ",return device mac = " + deviceQrInfo.mac);
                return -1;
            }

            this.deviceInfo = a_deviceInfo;
            manager.notifyConfirmData();
        } else if (StatusCode.ONBD_ST_SUCCESS.ordinal() == a_nStatus) {
            manager.notifySuccess(this.deviceInfo);
        } else if (StatusCode.ONBD_ST_CONNECT_ROUTER_AP.ordinal() == a_nStatus) {
            // Null info means only a reconnect to the original WiFi is needed; non-null info is
            // passed along with the reconnect notice.
            if(a_deviceInfo == null){
                manager.notifyReconnectWifi();//需要切回 原始Wifi
            }else{
                manager.notifyReconnectWifiFor(a_deviceInfo);//需要切回 原始Wifi，并且通知得到的设备信息
            }
        } else if (StatusCode.ONBD_ST_ERROR.ordinal() == a_nStatus) {
            if(ResultCode.ONBD_RS_ADDRESS_BIND_FAIL.ordinal() == a_nResult) {
                manager.notifyError(OnboardingManager.ErrorCode.ONBD_RS_ADDRESS_BIND_FAIL);
            }else if(ResultCode.ONBD_RS_ADDRESS_GET_FAIL.ordinal() == a_nResult){
                manager.notifyError(OnboardingManager.ErrorCode.ONBD_RS_ADDRESS_GET_FAIL);
            } else if (ResultCode.ONBD_RS_AIRKISS_SEND_TIMEOUT.ordinal()==a_nResult
                    || ResultCode.ONBD_RS_SEARCH_TIMEOUT.ordinal()==a_nResult) {
                manager.notifyTimeout();
            }else{
                manager.notifyError(OnboardingManager.ErrorCode.ONBD_ERROR_UNKNOWN);
            }
        } else if(StatusCode.ONBD_ST_TIMEOUT.ordinal() == a_nStatus) {
            manager.notifyTimeout();
        } else if(StatusCode.ONBD_ST_SEARCH_DEVICE.ordinal() == a_nStatus){
            manager.notifySearchDevice();
        } else if(StatusCode.HNT_ST_FIND_DEVICE.ordinal() == a_nStatus){
            manager.notifyFoundDevice(a_deviceInfo);

        }
        return 0;
    }
    /**
     * Removes ':' and '-' first; returns null for null or strings left under six characters;
     * "001122334455" gives "334455".
     */
    private static String lastSixChars(String str) {
        str = str == null ? null : str.replaceAll(":", "").replaceAll("-", "");
        if(str != null && str.length() >= 6) {
            return str.substring(str.length() - 6, str.length());
        }
        return null;
    }
    /**
     * 直连模式添加设备
     * @param a_pSSID
     * @param a_pPassword
     * @param a_pBSSID
     */
    public native void onbdDirectStart(String a_pSSID, String a_pPassword, String a_pBSSID);
    /**
     * 直连模式添加设备，绑定指定 IP
     * @param a_pSSID
     * @param a_pPassword
     * @param a_pBSSID
     * @param a_pIP
     */
    public native void onbdDirectStartV2(String a_pSSID, String a_pPassword, String a_pBSSID, String a_pIP);

    /**
     * 广播模式发送 WiFi 信息
     * @param a_pSSID
     * @param a_pPassword
     * @param a_pBSSID
     */
    public native void onbdStart(String a_pSSID, String a_pPassword, String a_pBSSID);

    /**
     *  AP热点模式下激活， 无线模式
     * @param a_pSSID
     * @param a_pPassword
     */
    public native void onbdAPModeWiFiStart(String a_pSSID, String a_pPassword);
    /**
     * AP热点模式下激活， 有线模式
     * @param a_pSSID
     * @param a_pPassword
     */
    public native void onbdAPModeWiredStart(String a_pSSID, String a_pPassword);
    /**
     * 握手
     */
    public native void onbdHandshake();

    /**
     * 通知设备 用户 名 和 密码
     */
    public native void onbdCameraHandshake(String mqttUserName, String mqttPassword);


    /** 调试接口 */
    public native void onbdTestInfo(String a_pInfo, int a_nInfoLen);
    /**
     * stop search device
     */
    public native void onbdStop();

    /**
     * 搜索设备
     */
    public native void findDevices();

    /** 注册 / 移除 底层回调 */
    public native void setCallback(OnBoardingJNI obj);
    public native void removeCallback();
}
