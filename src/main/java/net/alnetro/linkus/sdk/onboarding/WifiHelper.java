package net.alnetro.linkus.sdk.onboarding;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiHelper {
	/**
	 * WifiManager 配置管理
	 */
	private WifiManager wifiManager;
	/**
	 * 网络连接信息类，反馈wifi网络信息
	 */
	private WifiInfo wifiInfo;
	// 返回wifi检索结果
	private List<ScanResult> scanResults;
	// Wifi 网络连接列表
	private List<WifiConfiguration> configuredNetworks;
	// WiFi 锁
	private WifiManager.WifiLock wifiLock;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager getmWifiManager() {
		return wifiManager;
	}

	public void setmWifiManager(WifiManager mWifiManager) {
		this.wifiManager = mWifiManager;
	}

	/**
	 * @description 打开wifi 自定义扩展函数
	 * 
	 */
	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * @description 关闭wifi 自定义扩展函数
	 * 
	 */
	public void closeWifi() {
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}
	}

	/**
	 * 检查当前wifi 的状态
	 * 
	 * @return 接口，查收 {@link android.net.wifi} 下的 {@link WifiManager} 类
	 */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	/**
	 * 锁定wifi， 不让wifi睡眠，可以获取更新的连接状态
	 */
	public void acquireWifiLock() {
		// Throws NullPointerException unless creatWifiLock ran first.
		wifiLock.acquire();
	}

	/**
	 * 解锁wifi，允许wifi进入睡眠状态，不能够获取更新的连接状态
	 */
	public void releaseWifiLock() {
		// 判断锁是否被持有
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * 创建 {@link WifiManager.WifiLock} 锁。 备注，此锁用于 锁定 无线网状态。
	 */
	public void creatWifiLock() {
		wifiLock = wifiManager.createWifiLock("Test");
	}

	/**
	 * 获取当前网络设置列表。<br>
	 * 列表在 {@link #startScan() startScan} 之后更新。
	 * 
	 * @return 接口，查收  {@link android.net.wifi} 下的 {@link WifiConfiguration}
	 */
	public List<WifiConfiguration> getConfiguration() {
		// Null until startScan has run; the result is cached, not refreshed here.
		return configuredNetworks;
	}

	/**
	 * 根据序号，连接一个网络设置。
	 * 
	 * @param index
	 *            序号
	 */
	public void connectConfiguration(int index) {
		// Only the upper bound is checked; a negative index, or calling before startScan, throws.
		if (index >= configuredNetworks.size()) {
			return;
		}
		wifiManager.enableNetwork(configuredNetworks.get(index).networkId, true);
	}

	/**
	 * 开始扫描 无线。
	 * 
	 * 通过更新类内相关字段，传递查询信息。 扫描结果通过 {@link #getWifiList() getWifiList}
	 * 查询即可。
	 */
	public void startScan() {
		// Results are read right after the scan request, so they can still be from an earlier
		// scan.
		wifiManager.startScan();

		// 获取扫描结果
		scanResults = wifiManager.getScanResults();
		// 获取配置好的网络连接
		configuredNetworks = wifiManager.getConfiguredNetworks();
		// 获取连接的信息
		wifiInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * 获取扫描到的网络 当前检测到的所有 无线信息 <br>
	 * 
	 * @return 若无查询结果，则返回null。若扫描结束，则返回列表信息
	 */
	public List<ScanResult> getWifiList() {
		return scanResults;
	}

	// 查看扫描结果
	public StringBuilder lookUpScan() {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < scanResults.size(); i++) {
			// Entries are numbered from 1, e.g. "Index_1:".
			stringBuilder.append("Index_" + new Integer(i + 1).toString() + ":");
			// 将ScanResult 信息转换为字符串
			stringBuilder.append((scanResults.get(i)).toString());
			stringBuilder.append("\n");
		}
		return stringBuilder;
	}

	/**
	 * 获取 MAC 地址
	 * 
	 * @return 若无法获取，返回 null
	 */
	public String getMacAddress() {
		wifiInfo = wifiManager.getConnectionInfo();
		return (wifiInfo == null) ? null : wifiInfo.getMacAddress();
	}

	/**
	 * 获取服务集识别码“BSSID”
	 * 
	 * @return 若无法获取，返回 null
	 */
	public String getBSSID() {
		wifiInfo = wifiManager.getConnectionInfo();
		return (wifiInfo == null) ? null : wifiInfo.getBSSID();
	}

	/**
	 * 获取SSID 。 网络连接名称，去掉首尾引号
	 * 
	 * @return 若无法获取，返回 null
	 */
	public String getSSID() {
		wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}
		String ssid = wifiInfo.getSSID();
		if (ssid == null) {
			return null;
		}

		// The system wraps SSIDs in double quotes; both are removed, and the length check keeps a
		// lone quote from being cut twice.
		if (ssid.startsWith("\"")) {
			ssid = ssid.substring(1);
		}
		if (ssid.endsWith("\"") && ssid.length() > 1) {
			ssid = ssid.substring(0, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 查询 当前无线网络的 SSID 是否为 “隐藏类型”
	 * 
	 * @return 无法获取连接信息时返回 false
	 */
	public boolean getSSIDIsHidden() {
		wifiInfo = wifiManager.getConnectionInfo();
		return (wifiInfo == null) ? false : wifiInfo.getHiddenSSID();
	}

	/**
	 * 根据指定SSID 获取当前的 配置文件，用于快速设置重复连接的网络。
	 * 
	 * @param SSID
	 *            无线SSID
	 * @return 若查询不到，则返回 null
	 */
	public WifiConfiguration getWifiConfiguration(String SSID) {
		WifiConfiguration wifiConfig = null;

		configuredNetworks = wifiManager.getConfiguredNetworks();
		if (configuredNetworks != null) {
			for (WifiConfiguration c : configuredNetworks) {
				// Compared as stored, and stored SSIDs are usually in quotes, so pass the quoted
				// form to match.
				if (c.SSID.equals(SSID)) {
					wifiConfig = c;
					break;
				}
			}
		}
		return wifiConfig;
	}

	/**
	 * 
	 * 获取当前网络连接的 IP 地址
	 * 
	 * @return 无法获取连接信息时返回空字符串
	 * 
	 */
	public String getLocalIpAddress() {

		wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo == null) {
			return "";
		}

		int i = wifiInfo.getIpAddress();
		String ip = String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff),
				(i >> 16 & 0xff), (i >>> 24));
		return ip;
	}

	/**
	 * 获取本地IP地址，整形方式
	 * 
	 * @return 无法获取连接信息时返回 0
	 */
	public int getIPAddress() {
		wifiInfo = wifiManager.getConnectionInfo();
		return (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
	}

	/**
	 * 获取 连接网络的ID
	 * 
	 * @return 无法获取连接信息时返回 0
	 */
	public int getNetworkId() {
		wifiInfo = wifiManager.getConnectionInfo();
		return (wifiInfo == null) ? 0 : wifiInfo.getNetworkId();
	}

	/**
	 * 增加指定的一个无线设置，并立马连接上
	 * 
	 * @param wcg
	 * @return
	 */
	public boolean addNetwork(WifiConfiguration wcg) {
		// 为网络连接创建一个新的网络ID
		int newWifiId = wifiManager.addNetwork(wcg);
		// 连接并保存
		return wifiManager.enableNetwork(newWifiId, true);
	}

	/**
	 * 注销当前的网络ID
	 * 
	 * @param wifiId
	 */
	public void disconnectWifi(int wifiId) {
		wifiManager.disableNetwork(wifiId);
		wifiManager.disconnect();
	}

	/**
	 * 创建一个 WifiConfiguration，用于设置连接AP。默认会删除已经设置过的相同网络标识符的 配置文件信息
	 * 
	 * @param SSID
	 *            无线名称
	 * @param Password
	 *            无线密码
	 * @param Type
	 *            1=无密码 2=WEP 3=WPA
	 * @return
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password,
			int Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		// WifiConfiguration expects the SSID in double quotes.
		config.SSID = "\"" + SSID + "\"";

		// An existing saved network with this SSID is removed first so the new settings replace
		// it.
		WifiConfiguration tempConfig = this.getWifiConfiguration(config.SSID);

		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}
		// Type follows connect(): 1 open, 2 WEP, 3 WPA; any other value leaves the config without
		// security settings.
		if (Type == 1) //WIFICIPHER_NOPASS
		{
			config.preSharedKey = null;
			config.allowedAuthAlgorithms.set(android.net.wifi.WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
		}
		//		wep
		if (Type == 2) //WIFICIPHER_WEP
		{
			config.hiddenSSID = true;
			// A WEP key in quotes is read as ASCII text, not hex.
			config.wepKeys[0] = "\"" + Password + "\"";
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		}
		//      wpa
		if (Type == 3) //WIFICIPHER_WPA
		{
			config.preSharedKey = "\"" + Password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);

			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	/**
	 * 用于当前手机更改无线连接步骤。注意 此方法禁止在UI线程内调用。
	 * <p>
	 * 前置条件，手机处于自由连接状态，且wifi 功能开启。函数内部操作会使得手机无线网络设备
	 * 强制连接到指定AP
	 * 
	 * @param mSsid
	 *            指定AP 无线名
	 * @param mPass
	 *            指定AP 密码
	 * @return true 连接成功，否则返回 false
	 */
	public boolean connect(final String mSsid, final String mPass) {
		// Blocks for up to about 2 seconds of scanning plus 10 seconds of polling, so it must run
		// off the UI thread.
		if (TextUtils.isEmpty(mSsid)) {
			return false;
		}

		int retryConnect = 0;
		scanResults = null;
		// Retries the scan up to 10 times, 200 ms apart, while no results are available.
		while ((scanResults == null || scanResults.isEmpty()) && retryConnect < 10) {
			startScan();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			retryConnect++;
		}

		if (scanResults == null) {
			return false;
		}

		for (int i = 0; i < scanResults.size(); i++) {
			// 只连接 指定 SSID
			if (scanResults.get(i).SSID.equals(mSsid)) {
				String capabilities = scanResults.get(i).capabilities;
				// 获取 当前扫描结果 支持的 网络加密模式，默认选择 无密码 连接
				int nConnectType = 1;
				// WPA is checked before WEP because capability strings can list both; anything
				// else is treated as open.
				if (capabilities.contains("WPA")) {
					nConnectType = 3;
				} else if (capabilities.contains("WEP")) {
					nConnectType = 2;
				}
				WifiConfiguration wifiConfig = this.CreateWifiInfo(mSsid, mPass, nConnectType);

				// 设置并连接
				if (this.addNetwork(wifiConfig)) {
					// 10秒内检查是否被成功连接上
					int nRetryTime = 0;
					while (nRetryTime < 10) {
						try {
							// 每秒检查一遍状态
							Thread.sleep(1000);

							wifiInfo = wifiManager.getConnectionInfo();
							// 判断是否连接上正确的 无线
							if ((("\"" + mSsid + "\"").equals(wifiInfo.getSSID()) 
									|| mSsid.equals(wifiInfo.getSSID()))
									&& this.getIPAddress() != 0) {
								return true;
							}

							nRetryTime++;
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupt ends the wait and reports failure at once.
							return false;
						}

					}
					return false;
				} else {
					// Only the first scan result with a matching SSID is tried; a failure does not
					// try other entries.
					return false;
				}
			}
		}
		return false;
	}

}
