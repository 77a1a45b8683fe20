// Stands in for the native library OnboardingSDK (Robolectric shadow of OnBoardingJNI): hands the router's SSID and password to the Wi-Fi device stand-ins and calls back callback(status, result, deviceInfo) from what they answer.
package net.alnetro.linkus.sdk.onboarding;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.Json;
import net.alnetro.cloud.WifiDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "net.alnetro.linkus.sdk.onboarding.OnBoardingJNI", isInAndroidSdk = false)
public class ShadowOnBoardingJNI {

	// OnBoardingJNI.StatusCode and ResultCode, by ordinal
	static final int ST_ERROR = 2, ST_GET_DEVICE = 3, ST_CONNECT_ROUTER_AP = 4, ST_SEARCH_DEVICE = 5, ST_FIND_DEVICE = 6;
	static final int RS_ADDRESS_GET_FAIL = 2, RS_SEARCH_TIMEOUT = 3;
	/** The device reported that it could not join the router (no Java name, so "unknown" there). */
	static final int RS_DEVICE_JOIN_FAIL = 4;
	/** How long the library sends the Wi-Fi details, and then searches for a device that took them. */
	static final long SEND_MS = 1000, SEARCH_MS = 4000;

	@RealObject
	private Object jni;
	private volatile Thread running;

	/** Broadcast: every device waiting in reach hears the router's details. */
	@Implementation
	protected void onbdStart(final String ssid, final String password, final String bssid) {
		final String phoneIp = phoneIp();
		run(new Runnable() {
			public void run() {
				sleep(SEND_MS);
				callback(ST_SEARCH_DEVICE, 0, null);
				Cloud cloud = Cloud.current();
				List<WifiDevice> joined = new ArrayList<WifiDevice>();
				if (cloud != null && ssid != null) {
					for (WifiDevice device : cloud.store.inRange) {
						if (device.join(ssid, password, cloud.store.routers)) {
							// the device reports in with the digest of what it saw: the router's BSSID and the phone's IP
							cloud.store.onboarded(device, CloudStore.md5("{\"bssid\":\"" + bssid + "\",\"ip\":\"" + phoneIp + "\"}"));
							joined.add(device);
						}
					}
				}
				if (joined.isEmpty()) {
					sleep(SEARCH_MS);
					callback(ST_ERROR, RS_SEARCH_TIMEOUT, null);
				}
				for (WifiDevice device : joined) {
					callback(ST_GET_DEVICE, 0, Json.write(device.info()));
				}
			}
		});
	}

	@Implementation
	protected void onbdDirectStart(String ssid, String password, String bssid) {
		direct(ssid, password);
	}

	@Implementation
	protected void onbdDirectStartV2(String ssid, String password, String bssid, String ip) {
		direct(ssid, password);
	}

	@Implementation
	protected void onbdAPModeWiFiStart(String ssid, String password) {
		direct(ssid, password);
	}

	@Implementation
	protected void onbdAPModeWiredStart(String ssid, String password) {
		direct(ssid, password);
	}

	/**
	 * Direct: the phone is on the device's own access point and hands the details to that device,
	 * which answers with its info (the phone is then asked to go back to the router) or with a
	 * failure when it cannot join the router.
	 */
	private void direct(final String ssid, final String password) {
		final String phoneSsid = phoneSsid();
		run(new Runnable() {
			public void run() {
				sleep(SEND_MS);
				Cloud cloud = Cloud.current();
				WifiDevice device = null;
				if (cloud != null) {
					for (WifiDevice d : cloud.store.inRange) {
						if (d.apSsid().equals(phoneSsid)) {
							device = d;
						}
					}
				}
				if (device == null) {
					callback(ST_ERROR, RS_ADDRESS_GET_FAIL, null);
				} else if (!device.join(ssid, password, cloud.store.routers)) {
					callback(ST_ERROR, RS_DEVICE_JOIN_FAIL, null);
				} else {
					cloud.store.onboarded(device, null);
					callback(ST_CONNECT_ROUTER_AP, 0, Json.write(device.info()));
				}
			}
		});
	}

	/** The device, back on the router, answers the phone's handshake; it has reported in already. */
	@Implementation
	protected void onbdHandshake() {
	}

	@Implementation
	protected void onbdCameraHandshake(String user, String password) {
	}

	@Implementation
	protected void onbdTestInfo(String info, int length) {
	}

	@Implementation
	protected void onbdStop() {
		Thread thread = running;
		running = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/** The devices online on the router the phone is on. */
	@Implementation
	protected void findDevices() {
		final String phoneSsid = phoneSsid();
		run(new Runnable() {
			public void run() {
				Cloud cloud = Cloud.current();
				if (cloud != null) {
					for (WifiDevice device : cloud.store.devices.values()) {
						if (device.isOnline() && phoneSsid.equals(device.routerSsid())) {
							callback(ST_FIND_DEVICE, 0, Json.write(device.info()));
						}
					}
				}
			}
		});
	}

	// the library works on its own thread and calls back from it
	private void run(final Runnable work) {
		onbdStop();
		Thread thread = new Thread("OnboardingSDK") {
			public void run() {
				try {
					work.run();
				} catch (Stopped e) {
					// onbdStop
				}
			}
		};
		thread.setDaemon(true);
		running = thread;
		thread.start();
	}

	private void callback(int status, int result, String deviceInfo) {
		if (running != Thread.currentThread()) {
			throw new Stopped();
		}
		try {
			jni.getClass().getMethod("callback", int.class, int.class, String.class).invoke(jni, status, result, deviceInfo);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new Stopped();
		}
	}

	private static class Stopped extends RuntimeException {
	}

	private static WifiInfo wifi() {
		WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo();
	}

	private static String phoneSsid() {
		WifiInfo info = wifi();
		String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
		return ssid.replace("\"", "");
	}

	// as the app writes it: the int's bytes, lowest first
	private static String phoneIp() {
		WifiInfo info = wifi();
		int ip = info == null ? 0 : info.getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}
}
