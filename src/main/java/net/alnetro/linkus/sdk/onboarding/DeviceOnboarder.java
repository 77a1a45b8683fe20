/*
 * Provisions a device onto a Wi-Fi network by one of three routes. In the multicast route, the
 * credentials are encoded into the low octets of multicast group addresses and sent as pings. In
 * the two access-point routes, the credentials go in one UDP message to the DHCP gateway, and the
 * phone then waits until it is on the target network. Every route repeats a broadcast search until
 * a reply passes parseDeviceResponse. The first such reply stops the activation traffic and starts
 * two threads: an acknowledgement sender, and a watchdog that reports the device once replies have
 * stopped for arcTimeoutMillis. The flags stopped, finished and firstResponse and the sockets are
 * shared by many threads and timers. stop() sets finished, which ends every loop, and a timer
 * calls stop with a null device when the deadline passes.
 */
package net.alnetro.linkus.sdk.onboarding;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public final class DeviceOnboarder {
	static OnboardingLogger LOG = OnboardingLogger.getLogger(DeviceOnboarder.class.getSimpleName());

	private MulticastSocket multicastSocket;
	private MulticastReceiver multicastReceiver;
	private Timer timeoutTimer;
	private Thread receiverThread;

	private byte[] activateData;
	/**
	 * Port the multicast receiver binds. createSocket raises it on a bind failure, and
	 * MulticastActivateThread writes the final value into the payload, so the receiver must be
	 * built before the sender starts.
	 */
	private int udpPort = 42000;
	private String localIp;
	/**
	 * Minimum gap between two pings. MulticastActivateThread overwrites it with 1000 / payload
	 * length, so one pass of data pings spans about a second; 50 bytes gives 20 ms.
	 */
	private int sendIntervalMillis = 5;
	private Timer connectTimer;
	private String originalSsid;
	private WifiHelper wifiHelper;
	String targetMac;
	/**
	 * Time of the latest accepted reply. Receiver threads write it and watchdog threads read it.
	 */
	long lastReceiveTime;
	/**
	 * The watchdog reports the device once no accepted reply has come for this long.
	 */
	int arcTimeoutMillis = 3000;
	private DirectConfigReceiver directConfigReceiver;
	OnboardingManager manager = null;
	private Context context = null;
	DatagramSocket unicastSocket;
	private int localPort;
	/**
	 * Device port for search broadcasts and the gateway message.
	 */
	private int remotePort = 41200;

	private GatewayMessenger gatewayMessenger;
	private Timer gatewayTimer;

	/**
	 * stopped ends only the multicast send loop. finished ends every receive, search,
	 * acknowledgement and watchdog loop. firstResponse makes the acknowledgement and watchdog
	 * threads start once per session.
	 */
	boolean stopped = false;
	boolean firstResponse = true;
	boolean finished = false;

	/**
	 * Third octet is the byte index and fourth its value: index 3 holding 0x41 gives 238.33.3.65.
	 */
	private static String dataHostPattern = "238.33.%s.%s";// host pattern of
															// data groups
	private static String syncHostPattern = "238.55.33.%s";// host pattern of
															// sync data group
	private static String altSyncHostPattern = "238.55.44.%s";// alternative
																// host
																// pattern of
																// sync data
																// group
	private static int devicePort = 4333;// UDP port of device
	/**
	 * Deadline for the multicast and gateway routes; startApConfig takes its own timeout instead.
	 */
	private static int timeoutMillis = 60000;

	public DeviceOnboarder(OnboardingManager manager) {
		super();
		this.manager = manager;

	}

	/**
	 * Order matters: flags are reset, localIp comes from WifiInfo, and the receiver binds its
	 * socket (possibly changing udpPort) before the sender encodes that port. Then the status is
	 * sent and a 60 s timer is armed that reports a null device and stops. If WifiInfo is null,
	 * localIp keeps its earlier value.
	 */
	protected final void startMulticastOnboard(Context context, String ssid, String password, String bssid, String mac) {

		this.context = context;
		stopped = false;
		finished = false;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 获取手机本地IP
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			int ip = wifiInfo.getIpAddress();
			this.localIp = longToIp(ip);
		}
		this.targetMac = mac;
		// 启动接收线程
		this.multicastReceiver = new MulticastReceiver(wifiManager);
		this.receiverThread = new Thread(this.multicastReceiver);
		this.receiverThread.start();
		// 启动发送线程
		MulticastActivateThread sender = new MulticastActivateThread(ssid, password, bssid, mac);
		sender.start();
		// 通知等待
		this.manager.notifyStatus(OnBoardingListener.OnboardingStatus.sendInfoByMuticast);
		// 启动超时定时器
		this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(new TimerTask() {
			@Override
			public final void run() {
				DeviceOnboarder.this.manager.notifyDeviceInfo((DeviceQrInfo) null);
				DeviceOnboarder.this.stop();
			}
		}, timeoutMillis);

	}

	/**
	 * Same sequence, but the caller supplies the IP and the first port to try, so udpPort is set
	 * before the receiver binds.
	 */
	protected final void startMulticastOnboardWithIp(Context context, String ssid, String password, String bssid,
			String mac, String localIp, int localPort) {
		this.context = context;
		stopped = false;
		finished = false;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 使用传入的本地IP
		this.localIp = localIp;
		this.targetMac = mac;
		// 启动接收线程
		this.udpPort = localPort;
		this.multicastReceiver = new MulticastReceiver(wifiManager);
		this.receiverThread = new Thread(this.multicastReceiver);
		this.receiverThread.start();
		// 启动发送线程
		MulticastActivateThread sender = new MulticastActivateThread(ssid, password, bssid, mac);
		sender.start();
		// 通知等待
		this.manager.notifyStatus(OnBoardingListener.OnboardingStatus.sendInfoByMuticast);
		// 启动超时定时器
		this.timeoutTimer = new Timer();
		this.timeoutTimer.schedule(new TimerTask() {
			@Override
			public final void run() {
				DeviceOnboarder.this.manager.notifyDeviceInfo((DeviceQrInfo) null);
				DeviceOnboarder.this.stop();
			}
		}, timeoutMillis);

	}

	protected static String longToIp(long i) {
		return String.format("%d.%d.%d.%d", (i & 0xff), (i >> 8 & 0xff), (i >> 16 & 0xff), (i >> 24 & 0xff));
	}

	/**
	 * finished is set first so loops exit. Closing the sockets then makes blocked receive calls
	 * throw, which ends their threads. Any exception is only printed.
	 */
	protected final void stop() {
		try {
			finished = true;
			stopDeviceActivate();
			if (this.multicastReceiver != null) {
				DatagramSocket receiverSocket = this.multicastReceiver.socket;
				if (receiverSocket != null) {
					receiverSocket.close();
				}
			}
			if (this.gatewayMessenger != null) {
				DatagramSocket messengerSocket = this.gatewayMessenger.socket;
				if (messengerSocket != null) {
					messengerSocket.close();
				}
			}
			if (this.unicastSocket != null) {
				unicastSocket.close();
				unicastSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes up to 20 passes over activateData, one ping per byte to its data group. A sync ping
	 * comes before every index divisible by 3: indices 0, 6, 12 use syncHostPattern and 3, 9, 15
	 * use altSyncHostPattern. Spacing is kept by busy-waiting on the clock instead of sleeping.
	 */
	private void sendActivateLoop() {
		int dataLength = this.activateData.length;
		long pingStart = System.currentTimeMillis();// ping的起始时间
		int i = 0;

		send: while (i < 20 && !stopped) {// 发包直到发20次，或者发包被停止
			i++;
			int index = 0;
			// 每个包之间至少等待一个发送间隔
			while (index < dataLength) {
				if (stopped) {
					break send;// 主动中断
				}

				long pingStart2 = System.currentTimeMillis();// 当前时间
				// Spins until sendIntervalMillis has passed since the previous ping.
				while (pingStart2 - pingStart < sendIntervalMillis) {
					pingStart2 = System.currentTimeMillis();
				}
				long pingStart3 = pingStart2;

				// 每隔3个循环发一次同步udp包
				if (index % 3 == 0) {
					int length = activateData.length;
					// 每隔6个循环用syncHostPattern发一次同步udp包，其余用altSyncHostPattern
					String host = String.format((index % 6 == 0) ? syncHostPattern : altSyncHostPattern,
							length);
					LOG.verbose(String.format("sendDeviceActivateMagic, index=%s, host=%s, length=%s",
							index, host, length));
					sendPingTo(host);
					// A second wait after the sync ping keeps the following data ping spaced as
					// well.
					do {
						pingStart3 = System.currentTimeMillis();
					} while ((pingStart3 - pingStart2) < sendIntervalMillis);
				}

				// 取第index个byte，和序号一起放到host里面
				short v = (short) (this.activateData[index] & 0xff);
				String host = String.format(dataHostPattern, index, v);
				LOG.verbose(String.format("sendDeviceActivateData, index=%d, data[%d]=%s, host=%s",
						index, index, activateData[index], host));
				sendPingTo(host);
				index++;
				// The next wait is measured from the last ping sent, sync or data.
				pingStart = pingStart3;
			}

		}
		// Once set, sendPingTo ignores further calls.
		stopped = true;// 发包完成
	}

	/**
	 * Runs on its own thread. It ends the send loop, closes the multicast socket and cancels all
	 * three timers. Because the first accepted reply calls this, the overall deadline no longer
	 * fires after that, and only the watchdog or stop ends the session.
	 */
	final void stopDeviceActivate() {

		LOG.debug("-----stopDeviceActivate-----stopUDPSocket");
		new Thread() {
			@Override
			public final void run() {
				if (!stopped) {
					stopped = true;
				}
				if (multicastSocket != null && !multicastSocket.isClosed()) {
					multicastSocket.close();
				}
				multicastSocket = null;
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
				if (connectTimer != null) {
					connectTimer.cancel();
					connectTimer = null;
				}
				if (gatewayTimer != null) {
					gatewayTimer.cancel();
					gatewayTimer = null;
				}
			}
		}.start();
	}

	/**
	 * Creates the multicast socket on first use. If creation fails the ping is skipped and the
	 * error logged.
	 */
	private void sendPingTo(String host) {
		if (!stopped) {
			try {
				if (multicastSocket == null) {
					try {
						multicastSocket = new MulticastSocket();
					} catch (IOException e) {
						LOG.debug(e);
					}
				}
				InetAddress hostAddress = InetAddress.getByName(host);
				byte[] bytes = "p".getBytes();
				// Length 0 makes the datagram empty; the destination address alone carries the
				// data.
				DatagramPacket dp = new DatagramPacket(bytes, 0, hostAddress, devicePort);

				if (multicastSocket != null) {
					multicastSocket.send(dp);
				}
			} catch (IOException e) {
				LOG.debug(e);
			}
		}
	}

	/**
	 * Tries once, then up to 30 more times while the result is false and finished is clear. Each
	 * retry is followed by a random 1000–3000 ms sleep, even after a success, so the worst case is
	 * about 90 s. The last result is returned.
	 */
	private boolean connectWifi(Context context, String ssid, String pwd) {
		if (this.wifiHelper == null) {
			this.wifiHelper = new WifiHelper(context);
		}
		boolean success = this.wifiHelper.connect(ssid, pwd);
		int count = 30;
		while (!success && count > 0 && !finished) {
			LOG.debug("--start connect--");
			success = this.wifiHelper.connect(ssid, pwd);
			LOG.debug("--connect--" + ssid + "--" + count);
			int millis = new Random().nextInt(2001) + 1000;
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count--;
		}
		return success;
	}

	/**
	 * 解析设备回复的包，返回其中的设备信息，没有则返回null
	 */
	private DeviceQrInfo parseDeviceResponse(DatagramPacket datagramPacket) {
		boolean matched = true;
		LOG.debug("接收到包");
		byte[] receiveData = datagramPacket.getData();
		if (receiveData.length != 0 && receiveData[0] == 1) {
			LOG.debug("接收到数据" + datagramPacket.getAddress() + datagramPacket.getSocketAddress());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i = 2;
			while (i < receiveData.length) {
				baos.write(receiveData[i]);
				i++;
			}
			String jsonstr_temp = new String(baos.toByteArray()).trim();
			LOG.debug("接收:" + jsonstr_temp);

			jsonstr_temp = new String(Base64.decode(jsonstr_temp, 2));
			LOG.debug(jsonstr_temp);

			DeviceQrInfo deviceQrInfo = DeviceQrInfo.parseWithJson(jsonstr_temp);
			if (deviceQrInfo != null) {
				String str = "";
				// When the MAC check fails, str is set to the same LID, so the next test passes
				// for any non-null LID as well as on a MAC match.
				if (targetMac == null || targetMac.length() <= 0 || deviceQrInfo.mac == null
						|| deviceQrInfo.mac.length() <= 0 || !targetMac.equalsIgnoreCase(deviceQrInfo.mac)) {
					str = deviceQrInfo.LID;
					matched = false;
				}
				if (matched || str.equals(deviceQrInfo.LID)) {
					LOG.debug("on boarding : " + deviceQrInfo.LID);
					return deviceQrInfo;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Runs on the caller's thread and blocks in connectWifi and GatewayMessenger.run. The last six
	 * characters of productName become targetMac, so "XYZ_A1B2C3" gives "A1B2C3" and productName
	 * must have at least six characters. The device access point is joined with an empty password.
	 * On failure a null device is reported and stop is called.
	 */
	protected final void startGatewayConfig(Context context, String ssid, String pwd, String bssid,
			String productName) {
		this.context = context;
		finished = false;
		this.manager.notifyStatus(OnBoardingListener.OnboardingStatus.cennectDeviceAP);
		this.targetMac = productName.substring(productName.length() - 6, productName.length());
		try {
			// Socket with a system-chosen port; the device is later told this port to reply to.
			unicastSocket = new DatagramSocket();
			localPort = unicastSocket.getLocalPort();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (this.wifiHelper == null) {
			this.wifiHelper = new WifiHelper(context);
		}
		// Read before the network switch, so this is the phone's address on the network it was
		// already on.
		long ip = this.wifiHelper.getIPAddress();
		String local_ip = String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),
				(ip >> 24 & 0xff));
		local_ip = local_ip + ":" + localPort;
		boolean isSuccess = connectWifi(context, productName, "");
		if (isSuccess) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			String hostGateWayAddress = longToIp(dhcpInfo.gateway);
			LOG.debug("gateway is " + hostGateWayAddress);
			// start timer
			this.gatewayTimer = new Timer();
			this.gatewayTimer.schedule(new TimerTask() {
				@Override
				public final void run() {
					DeviceOnboarder.this.manager.notifyDeviceInfo((DeviceQrInfo) null);
					DeviceOnboarder.this.stop();
				}
			}, timeoutMillis);
			// thread of receive apinfo from device ap
			this.directConfigReceiver = new DirectConfigReceiver(wifiManager, ssid, pwd);
			// message to sent
			String message = "\"ssid\":\"" + ssid + "\",\"pwd\":\"" + pwd + "\",\"bssid\":\"" + bssid
					+ "\",\"ipport\":\"" + local_ip;
			gatewayMessenger = new GatewayMessenger(wifiManager, message);
			// Called directly rather than on a new thread, so this method waits through
			// receiveResponse and the DirectConfigReceiver run it leads to.
			gatewayMessenger.run();
		} else {
			manager.notifyDeviceInfo((DeviceQrInfo) null);
			stop();
		}

	}

	/**
	 * The phone is already on the device access point here, and apIp is given by the caller.
	 * targetMac is the last six characters of originalSsid, and connectTimer uses the caller's
	 * timeout.
	 */
	protected final void startApConfig(Context context, String apSsid, String password, String bssid,
			String apIp, String originalSsid, int timeout) {
		this.context = context;
		this.originalSsid = originalSsid;
		this.finished = false;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 
		this.targetMac = originalSsid.substring(originalSsid.length() - 6, originalSsid.length());
		
		try {
			unicastSocket = new DatagramSocket();
			localPort = unicastSocket.getLocalPort();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// thread of receive apinfo from device ap
		this.directConfigReceiver = new DirectConfigReceiver(wifiManager, apSsid, password);
		// start timer
		this.connectTimer = new Timer();
		this.connectTimer.schedule(new TimerTask() {
			@Override
			public final void run() {
				DeviceOnboarder.this.stop();
				manager.notifyDeviceInfo((DeviceQrInfo) null);
			}
		}, timeout);
		// message to sent
		apIp = apIp + ":" + localPort;
		String message = "\"ssid\":\"" + apSsid + "\",\"pwd\":\"" + password + "\",\"bssid\":\"" + bssid
				+ "\",\"ipport\":\"" + apIp;
		gatewayMessenger = new GatewayMessenger(wifiManager, message);
		gatewayMessenger.run();
	}

	/**
	 * DirectConfig UDPReceiver
	 * 
	 */
	final class DirectConfigReceiver implements Runnable {
		/**
		 * The lock is held while the reply thread receives.
		 */
		WifiManager.MulticastLock multicastLock;
		/**
		 * Set on the first accepted reply; it ends the searchDevices loop.
		 */
		Boolean found = false;
		private String ssid;

		public DirectConfigReceiver(WifiManager wifi, String ssid, String pwd) {
			this.multicastLock = wifi.createMulticastLock("UDPwifi");
			this.ssid = ssid;
		}

		/**
		 * Binds unicastSocket if needed, then polls the connected SSID every 500 ms until it
		 * equals this.ssid (ignoring case) or finished is set. While waiting, it reports
		 * connectWrongOriWifi when the phone is on a network that is neither the target nor
		 * originalSsid. It then starts the reply thread and runs the search broadcast on the
		 * calling thread.
		 */
		@Override
		public final void run() {
			if (unicastSocket == null) {
				unicastSocket = createSocket(localPort);
			}
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String ssid = null;
			// 获取当前连接的网络
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				ssid = wifiInfo.getSSID();
				// getSSID wraps names in double quotes, which are removed before comparing.
				ssid = ssid.replaceAll("\"", "");
			}
			// 等待直到连接上指定网络
			while (ssid == null || !ssid.equalsIgnoreCase(this.ssid)) {
				if (finished) {
					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				WifiInfo wifiInfo2 = wifiManager.getConnectionInfo();
				if (wifiInfo2 != null) {
					ssid = wifiInfo2.getSSID();
					if (ssid != null && !finished) {
						ssid = ssid.replaceAll("\"", "");
						if (!(ssid.equals(this.ssid) || (ssid.equals(originalSsid)))) {
							manager.notifyStatus(OnBoardingListener.OnboardingStatus.connectWrongOriWifi);
						}
					}
				}

			}
			if (!finished) {
				LOG.debug("切换网络成功：--" + this.ssid);
				// 启动接收线程
				new Thread(new Runnable() {
					@Override
					public void run() {
						byte[] lmessage = new byte[256];
						LOG.debug("socket--" + unicastSocket.getLocalAddress().getHostAddress() + "--port:"
								+ unicastSocket.getLocalPort());
						DatagramPacket datagramPacket = new DatagramPacket(lmessage, lmessage.length);
						try {
							multicastLock.acquire();
							while (!finished) {
								LOG.debug("准备接收");
								unicastSocket.receive(datagramPacket);
								final DeviceQrInfo deviceQrInfo = parseDeviceResponse(datagramPacket);

								if (deviceQrInfo != null) {
									found = true;
									// Acknowledgement bytes; they go both to the replying address
									// and to the broadcast address.
									byte[] message = new byte[] { 2, 1, 0 };
									final DatagramPacket datagramPacket2 = new DatagramPacket(message, message.length,
											datagramPacket.getAddress(), datagramPacket.getPort());
									final DatagramPacket datagramPacket3 = new DatagramPacket(message, message.length,
											InetAddress.getByName("255.255.255.255"), datagramPacket.getPort());

									// Every accepted reply, not only the first, pushes back the
									// watchdog deadline.
									lastReceiveTime = System.currentTimeMillis();
									LOG.debug("last_arc_time : " + lastReceiveTime);

									// On the first reply the activation traffic stops and two
									// threads start. One repeats the acknowledgement; the other
									// checks every second and, once replies are quiet for
									// arcTimeoutMillis, sets finished, closes the socket and
									// reports the device. The closed socket makes receive throw,
									// which ends this loop in the catch.
									if (firstResponse) {
										stopDeviceActivate();
										firstResponse = false;

										new Thread(new Runnable() {
											public final void run() {
												int i = 0;
												while (!finished) {
													try {
														LOG.debug("send arc--" + i);
														i++;
														if (unicastSocket != null) {
															unicastSocket.send(datagramPacket2);// 单播arc
															unicastSocket.send(datagramPacket3);// 广播arc
															// nextInt(101) + 100 gives a sleep of 100 to 200 ms.
															Thread.sleep(new Random()
																	.nextInt(100 + 1) + 100);
														}
													} catch (IOException e) {
														e.printStackTrace();
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												}
											}

										}).start();

										new Thread(new Runnable() {

											@Override
											public final void run() {

												while (!finished) {
													long currentTime = System.currentTimeMillis();
													// A last reply at t = 10000 with arcTimeoutMillis
													// 3000 is reported at the first check at or after
													// 13000.
													if (currentTime - lastReceiveTime >= arcTimeoutMillis) {
														finished = true;
														multicastLock.release();
														unicastSocket.close();
														unicastSocket = null;

														LOG.debug("close  datagramSocket: " + currentTime);
														manager.notifyDeviceInfo(deviceQrInfo);
														LOG.debug("on boarding : " + deviceQrInfo.LID);
													} else {
														try {
															Thread.sleep(1000);

														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}

												}

											}

										}).start();

									}

								}
							}
						} catch (Exception e) {
							LOG.debug(e);
						}
						if (multicastLock.isHeld()) {
							multicastLock.release();
						}

					}

				}).start();
				// Reset before searching so the reply thread can mark the session found again.
				found = false;
				firstResponse = true;
				searchDevices();
			}

		}

		/**
		 * On a bind failure it recurses with the next port and updates localPort: if 50000 is
		 * busy, 50001 is tried, and so on until one binds.
		 */
		private DatagramSocket createSocket(int port) {
			DatagramSocket datagramSocket = null;
			try {
				datagramSocket = new DatagramSocket(port);
				LOG.debug("port" + port);
			} catch (Exception e) {
				localPort = localPort + 1;
				datagramSocket = createSocket(localPort);
			}
			try {
				datagramSocket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			return datagramSocket;
		}

		/**
		 * Broadcasts {5, 1, 0} to remotePort once a second until finished or found is set.
		 */
		private void searchDevices() {
			manager.notifyStatus(OnBoardingListener.OnboardingStatus.searchDirectconfigDevice);
			LOG.debug("UDP发送数据:search");
			byte[] message = new byte[] { 5, 1, 0 };
			InetAddress inetAddress = null;
			try {
				inetAddress = InetAddress.getByName("255.255.255.255");
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			DatagramPacket datagramPacket = new DatagramPacket(message, message.length, inetAddress, remotePort);
			try {
				int i = 0;
				while (!(finished || found)) {
					unicastSocket.send(datagramPacket);
					LOG.debug("发送search，第" + i + "次");
					i++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * UDP监听线程
	 * 
	 */
	final class MulticastReceiver implements Runnable {
		WifiManager.MulticastLock multicastLock;
		DatagramSocket socket;
		Boolean found = false;

		/**
		 * The socket is bound here, before the sender runs, and firstResponse is reset for the new
		 * session.
		 */
		public MulticastReceiver(WifiManager wifi) {
			this.multicastLock = wifi.createMulticastLock("UDPwifi");
			firstResponse = true;
			this.socket = createSocket(udpPort);
		}

		@Override
		public final void run() {
			byte[] lmessage = new byte[256];
			// 广播搜索设备，直到有设备回复
			new Thread(new Runnable() {

				@Override
				public void run() {
					searchDevices();
				}
			}).start();
			LOG.debug("socket--" + socket.getLocalAddress().getHostAddress() + "--ip--" + localIp + "--port:"
					+ socket.getLocalPort());
			DatagramPacket datagramPacket = new DatagramPacket(lmessage, lmessage.length);
			try {
				this.multicastLock.acquire();
				while (!finished) {
					LOG.debug("准备接收");
					this.socket.receive(datagramPacket);
					final DeviceQrInfo deviceQrInfo = parseDeviceResponse(datagramPacket);

					if (deviceQrInfo != null)

					{

						found = true;
						byte[] message = new byte[] { 2, 1, 0 };
						final DatagramPacket datagramPacket2 = new DatagramPacket(message, message.length,
								datagramPacket.getAddress(), datagramPacket.getPort());
						lastReceiveTime = System.currentTimeMillis();
						LOG.debug("last_arc_time : " + lastReceiveTime);

						if (firstResponse) {
							stopDeviceActivate();
							firstResponse = false;

							new Thread(new Runnable() {
								public final void run() {
									int i = 0;
									while (!finished) {
										try {
											LOG.debug("send arc--" + i);
											i++;
											if (socket != null) {
												socket.send(datagramPacket2);
												Thread.sleep(new Random().nextInt(100 + 1) + 100);

											}

										} catch (IOException e) {
											e.printStackTrace();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
							}).start();

							new Thread(new Runnable() {

								@Override
								public final void run() {

									while (!finished) {
										long currentTime = System.currentTimeMillis();
										// The deadline is measured from lastReceiveTime, which
										// every accepted reply refreshes.
										if (currentTime - lastReceiveTime >= arcTimeoutMillis) {
											finished = true;
											multicastLock.release();
											socket.close();
											socket = null;
											LOG.debug("close  datagramSocket: " + currentTime);
											manager.notifyDeviceInfo(deviceQrInfo);
											LOG.debug("on boarding : " + deviceQrInfo.LID);
										} else {
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}

									}

								}

							}).start();

						}

					}
				}
			} catch (Exception e) {
				LOG.debug(e);
			}
			if (this.multicastLock.isHeld()) {
				this.multicastLock.release();
			}

		}

		/**
		 * On a bind failure it recurses with udpPort + 1, so udpPort ends as the port actually
		 * bound.
		 */
		private DatagramSocket createSocket(int port) {
			DatagramSocket datagramSocket = null;
			try {
				datagramSocket = new DatagramSocket(port);
				LOG.debug("port" + port);
			} catch (Exception e) {
				udpPort = udpPort + 1;
				datagramSocket = createSocket(udpPort);
			}
			try {
				datagramSocket.setBroadcast(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			return datagramSocket;
		}

		/**
		 * Returns as soon as found is set; otherwise it broadcasts once a second until finished.
		 */
		public final void searchDevices() {
			manager.notifyStatus(OnBoardingListener.OnboardingStatus.searchMuticastDevice);
			LOG.debug("UDP发送数据:search");
			byte[] message = new byte[] { 5, 1, 0 };
			InetAddress inetAddress = null;
			try {
				inetAddress = InetAddress.getByName("255.255.255.255");
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			DatagramPacket datagramPacket = new DatagramPacket(message, message.length, inetAddress, remotePort);
			try {
				int i = 0;
				while (!finished) {
					if (!found) {
						socket.send(datagramPacket);
						LOG.debug("发送search，第" + i + "次");
						i++;

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						return;
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Multicast UDP配网方式
	 * 
	 * 
	 */
	final class MulticastActivateThread extends Thread {
		private String ssid = null;
		private String password = null;
		private String bssid = null;
		private String mac = null;
		private DeviceOnboarder owner;

		public MulticastActivateThread(String ssid, String pwd, String bssid, String mac) {
			super();
			this.owner = DeviceOnboarder.this;
			this.ssid = ssid;
			this.password = pwd;
			this.bssid = bssid;
			this.mac = mac;
		}

		/**
		 * Builds the plain block [IP 4][port 2][ssid length][ssid][password][bssid][mac] and takes
		 * CRC32 over it. The sent block is [CRC 4][IP][port][ssid length][ssid][password], without
		 * bssid or mac. Every sent byte is XORed with 85, then sendActivateLoop runs on this
		 * thread.
		 */
		@Override
		public final void run() {
			super.run();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
			ByteArrayOutputStream baos3 = new ByteArrayOutputStream();

			try {
				// Ip
				byte[] ip = new byte[4];
				// With a null localIp, the IP is left out of the CRC input, while the sent block
				// still carries four zero bytes.
				if (owner.localIp != null) {
					String[] ipStrings = owner.localIp.split("\\.");
					int i = 0;
					while (i < 4) {
						ip[i] = (byte) Integer.parseInt(ipStrings[i]);
						i++;
					}
					baos.write(ip);
				}
				// Port byte数组
				byte[] port = new byte[] { (byte) (owner.udpPort >>> 8), (byte) (owner.udpPort) };
				baos.write(port);
				byte ssidLength = 0;
				if (ssid != null) {
					// The high bit is set on the UTF-8 length, so a 4-byte "Home" gives 0x84.
					ssidLength = (byte) ((byte) (ssid.getBytes("UTF8").length) | 0x80);
				}
				baos.write(ssidLength);
				if (ssid != null) {
					baos.write(ssid.getBytes("UTF8"));
				}
				// password must be non-null here, unlike the other fields.
				baos.write(password.getBytes("UTF8"));
				if (bssid != null) {
					baos.write(bssid.getBytes("UTF8"));
				}
				if (mac != null) {
					baos.write(mac.getBytes("UTF8"));
				}

				byte info;
				String str_info = "";
				int i = 0;
				// Hex dump used only for the log line.
				while (i < baos.toByteArray().length) {
					info = baos.toByteArray()[i];
					str_info = str_info + (Integer.toHexString(info & 0xff)) + "  ";
					i++;
				}
				LOG.debug("crc--" + str_info);

				// CRC
				long crc = 0;
				CRC32 crc32 = new CRC32();
				crc32.update(baos.toByteArray());
				crc = crc32.getValue();
				// CRC byte数组
				byte[] crcByte = new byte[] { (byte) ((crc >>> 24) & 0xFF), (byte) ((crc >>> 16) & 0xFF),
						(byte) ((crc >>> 8) & 0xFF), (byte) (crc & 0xFF) };
				baos2.write(crcByte);
				baos2.write(ip);
				baos2.write(port);
				baos2.write(ssidLength);
				if (ssid != null) {
					baos2.write(ssid.getBytes("UTF8"));
				}
				baos2.write(password.getBytes("UTF8"));
				str_info = "";
				int length = baos2.toByteArray().length;
				i = 0;
				// A 50-byte block gives 20 ms per ping.
				owner.sendIntervalMillis = 1000 / length;
				while (i < length) {
					byte xor = (byte) (baos2.toByteArray()[i] ^ ((byte) 85));
					baos3.write(xor);
					str_info = str_info + (Integer.toHexString(xor & 0xff)) + "  ";
					i++;
				}
				LOG.debug(str_info);

			} catch (IOException e) {
				LOG.debug(e);
			}

			// Whatever baos3 holds is sent even if encoding stopped with an IOException.
			owner.activateData = baos3.toByteArray();
			owner.sendActivateLoop();
		}
	}

	/**
	 * Message Sender
	 * 
	 * 
	 */
	final class GatewayMessenger implements Runnable {
		/**
		 * stop() reaches into this socket to close it.
		 */
		private DatagramSocket socket;
		private String gatewayIp;
		private String message;
		private InetAddress inetAddress = null;
		private DeviceOnboarder owner = DeviceOnboarder.this;

		/**
		 * The destination is the DHCP gateway, which on the device access point is the device. The
		 * socket gets a system-chosen port.
		 */
		public GatewayMessenger(WifiManager wifi, String message) {

			DhcpInfo dhcpInfo = wifi.getDhcpInfo();
			this.gatewayIp = longToIp(dhcpInfo.gateway);
			LOG.debug("gateway is " + gatewayIp);
			this.socket = createSocket();
			this.message = message;
			try {
				this.inetAddress = InetAddress.getByName(this.gatewayIp);// remoteIP
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The frame is [3][Base64 length][Base64 message], sent to the gateway at remotePort five
		 * times 10 ms apart, or fewer if finished is set. The method then waits for the reply.
		 */
		@Override
		public final void run() {
			if (this.message != null) {
				LOG.debug("UDP发送数据, gateway:" + this.gatewayIp);
				byte[] messge = Base64.encode(this.message.getBytes(), 2);

				int i = 2;

				byte[] buffer = new byte[(messge.length + 2)];

				buffer[0] = (byte) 3;
				buffer[1] = (byte) (messge.length);

				while (i < buffer.length) {

					buffer[i] = messge[i - 2];

					i++;
				}
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, this.inetAddress, remotePort);

				try {
					int count = 5;
					while (true) {
						this.socket.send(packet);
						count--;
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (count <= 0 || finished) {
							break;
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			receiveResponse();

		}

		/**
		 * Returns null if the socket cannot be created.
		 */
		private DatagramSocket createSocket() {
			DatagramSocket datagramSocket2;
			DatagramSocket datagramSocket3 = null;
			try {
				datagramSocket2 = new DatagramSocket();
			} catch (Exception e) {
				datagramSocket2 = datagramSocket3;
			}
			return datagramSocket2;
		}

		/**
		 * Blocks until a usable reply arrives. Byte 0 of 2 is a plain acknowledgement; byte 0 of 1
		 * carries device info and counts only if its MAC matches targetMac. Either way the socket
		 * is closed, connectOriWifi is reported, and DirectConfigReceiver.run continues on this
		 * thread. Other packets are ignored, and an exception closes the socket.
		 */
		private void receiveResponse() {
			String str = null;
			DeviceQrInfo deviceQrInfo = null;
			byte[] lmessage = new byte[256];// max data that a package can
											// contain
			LOG.debug("socket--" + this.socket.getLocalAddress().getHostAddress() + "--port:"
					+ this.socket.getLocalPort());
			DatagramPacket datagramPacket = new DatagramPacket(lmessage, lmessage.length);

			try {

				while (!finished) {
					LOG.debug("准备接收");
					this.socket.receive(datagramPacket);
					byte[] receiveData = datagramPacket.getData();

					if (receiveData.length > 0) {
						if (receiveData[0] == (byte) 2) {
							LOG.debug("设备成功接收, 回复信息中不带设备信息");
							this.socket.close();
							this.socket = null;
							this.owner.manager.notifyStatus(OnBoardingListener.OnboardingStatus.connectOriWifi);
							// directConfigReceiver must already be set; both start methods create
							// it before building the messenger.
							this.owner.directConfigReceiver.run();
							return;
						} else if (receiveData[0] == (byte) 1) {
							LOG.debug("设备成功接收, 并收到回复的设备信息");
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int i = 2;
							while (i < receiveData.length) {
								baos.write(receiveData[i]);
								i++;
							}
							String jsonstr_temp = new String(baos.toByteArray()).trim();
							LOG.debug("接收:" + jsonstr_temp);
							str = new String(Base64.decode(jsonstr_temp, 2));
							LOG.debug(str);

							deviceQrInfo = DeviceQrInfo.parseWithJson(str);

							if (deviceQrInfo != null && deviceQrInfo.mac != null && deviceQrInfo.mac
									.equalsIgnoreCase(this.owner.targetMac)) {
								this.socket.close();
								this.socket = null;
								this.owner.manager
										.notifyStatus(OnBoardingListener.OnboardingStatus.connectOriWifi);
								this.owner.directConfigReceiver.run();
								return;
							}
						}
					}
					LOG.debug(datagramPacket.getAddress().getHostAddress().toString());
				}
				return;

			} catch (Exception e) {
				LOG.debug(e);
				if (this.socket != null) {
					this.socket.close();
					this.socket = null;
				}
			}

		}

	}

}
