/*
 * Holds the SDK's single set of managers in static fields and hands them out through getters.
 * setEnvironment only writes the static host fields that ConnectionManager and HttpManager read,
 * so it has to run before anything that reads them is created. init first tears down the previous
 * connection and device discovery. It then builds the connection, roster, device and onboarding
 * managers in that order. Every getter returns null until the first init.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import net.alnetro.linkus.sdk.http.HttpManager;
import net.alnetro.linkus.sdk.onboarding.OnboardingManager;

/**
 * 管理器入口<br>
 * 应用启动时先调用 {@link #setEnvironment(String, String)}, 再调用 {@link #init(Context, boolean)}
 */
public final class ManagerFactory {

	private static ConnectionManager connectionManager;
	private static RosterManager rosterManager;
	private static DeviceManager deviceManager;
	private static OnboardingManager onboardingManager;

	private ManagerFactory() {
	}

	/**
	 * 设置XMPP服务器与HTTP服务器地址, 空值不修改<br>
	 * HTTP地址只对之后才初始化的类生效, 须在 init 之前调用
	 */
	public static void setEnvironment(String xmppHost, String httpServer) {
		// Null or empty values leave the current host unchanged.
		if (!TextUtils.isEmpty(xmppHost)) {
			ConnectionManager.host = xmppHost;
		}
		if (!TextUtils.isEmpty(httpServer)) {
			HttpManager.BASE_URL = httpServer;
		}
	}

	/**
	 * 创建各管理器: 连接(创建XMPP连接), Roster, 设备(启动局域网发现), 配网<br>
	 * 再次调用时关闭之前的连接与局域网发现, 重新创建
	 */
	public static synchronized void init(Context context, boolean debugEnabled) {
		// Only the application context is passed on, so managers are not handed the Activity or
		// Service that called init.
		Context appContext = context.getApplicationContext();
		if (connectionManager != null) {
			connectionManager.closeConnectionAndInvoke(null);
		}
		if (deviceManager != null) {
			deviceManager.stop();
		}

		connectionManager = new ConnectionManager();
		connectionManager.init(appContext, debugEnabled);

		rosterManager = new RosterManager();
		rosterManager.init();

		deviceManager = new DeviceManager();
		deviceManager.init(appContext);
		deviceManager.start();

		onboardingManager = new OnboardingManager();
	}

	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public static RosterManager getRosterManager() {
		return rosterManager;
	}

	public static DeviceManager getDeviceManager() {
		return deviceManager;
	}

	public static OnboardingManager getOnboardingManager() {
		return onboardingManager;
	}
}
