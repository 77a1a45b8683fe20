package net.alnetro.linkus.sdk.onboarding;

/**
 * 调用设备添加模块后的回调函数
 *
 */
public abstract class OnBoardingListener {

	/**
	 * 当前添加设备所处的状态
	 *
	 */
	public static enum OnboardingStatus {
		sendInfoByMuticast, // 广播发送设备信息
		searchMuticastDevice, // 盲等设备
		cennectDeviceAP, // 连接设备提供的AP
		connectOriWifi, // 重新连接回原始的Wifi
		searchDirectconfigDevice, // SmartConfig
		connectWrongOriWifi // 未连接正确的AP发送发送设备信息
	};

	/**
	 * 用于接收设备数据发送必要信息<br>
	 * 
	 * @param deviceInfo
	 */
	public abstract void onBoardingSuccess(String deviceInfo);

	/**
	 * 发送必要信息超时，未收到设备数据
	 */
	public abstract void onBoardingTimeout();

	/**
	 * 成功添加设备，并得到解析后的设备信息
	 * 
	 * @param deviceInfo
	 */
	public void onBoardingSuccess(DeviceQrInfo deviceInfo) {
	};

	/**
	 * 设备添加出错
	 */
	public void onBoardingError(OnboardingManager.ErrorCode arg) {
	};

	/**
	 * 设备添加开始后当前所处的状态
	 */
	public void onBoardingStatus(OnboardingStatus status) {
	};

	/**
	 * 开始发送设备搜索数据
	 */
	public void onSendDeviceSearchData() {
	}

	/**
	 * 发送confirm信息
	 */
	public void onSendDeviceConfirmData() {
	}

	/**
	 * 等待重新连接回原始 WiFi
	 */
	public void onWaitingReconnectWiFi() {
	}

	/**
	 * 连接回 设备原始 WiFi
	 */
	public void onWaitingReconnectWiFi(String deviceInfo) {
	}

	/**
	 * 找到 设备时会调用此方法。
	 */
	public void onFindDevice(String deviceInfo) {
	}

}
