// Starts and stops the cloud stand-ins (HTTP on a free loopback port, XMPP on 127.0.0.1:5222) with a demo account holding a Wi-Fi purifier, a robot cleaner and a group, a home router and a device waiting to be onboarded (JDK only).
package net.alnetro.cloud;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.CloudStore.Account;

public final class Cloud {

	public static final String DEMO_MOBILE = "13800138000";
	public static final String DEMO_PASSWORD = "demo1234";
	public static final String DEMO_GROUP = "客厅";
	public static final String ROUTER_SSID = "AlnetroHome";
	public static final String ROUTER_PASSWORD = "home5678";
	public static final String ROUTER_BSSID = "a0:b1:c2:d3:e4:f5";
	/** Device ticks: purifiers clean the air, robots move. */
	public static final long TICK_SECONDS = 5;

	// one cloud per JVM: a cloud started from another class loader (another Robolectric sandbox) is
	// stopped first, by interrupting its keeper thread
	private static final String KEEPER = "cloud keeper";
	private static Cloud current;

	public final CloudStore store = new CloudStore();
	public final HttpCloud http = new HttpCloud(store);
	public final XmppCloud xmpp = new XmppCloud(store);
	public Account demo;
	public WifiDevice purifier, robot, spare;
	private final List<LanDevice> lan = new CopyOnWriteArrayList<LanDevice>();
	private ScheduledExecutorService ticker;
	private int serial;

	private Cloud() {
	}

	/**
	 * The running cloud of this class loader (started if there is none), with the demo data as
	 * seeded: what earlier tests changed is forgotten and their sessions are closed.
	 */
	public static synchronized Cloud start() throws IOException {
		if (current != null) {
			current.reset();
			return current;
		}
		for (Thread other : Thread.getAllStackTraces().keySet()) {
			if (KEEPER.equals(other.getName())) {
				other.interrupt();
				try {
					other.join(5000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		Cloud cloud = new Cloud();
		store(cloud);
		cloud.http.start();
		cloud.xmpp.start();
		cloud.ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "cloud devices");
			thread.setDaemon(true);
			return thread;
		});
		cloud.ticker.scheduleWithFixedDelay(cloud::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
		Thread keeper = new Thread(KEEPER) {
			public void run() {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					cloud.shutdown();
				}
			}
		};
		keeper.setDaemon(true);
		keeper.start();
		current = cloud;
		return cloud;
	}

	/** Back to the demo data; signed-in sessions are closed. */
	public synchronized void reset() {
		xmpp.closeSessions();
		for (LanDevice device : lan) {
			device.presence(null, false);
		}
		lan.clear();
		store.clear();
		serial = 0;
		store(this);
	}

	public static synchronized Cloud current() {
		return current;
	}

	private void shutdown() {
		synchronized (Cloud.class) {
			if (current == this) {
				current = null;
			}
		}
		ticker.shutdownNow();
		for (LanDevice device : lan) {
			device.presence(null, false);
		}
		xmpp.stop();
		http.stop();
	}

	public String httpBaseUrl() {
		return http.baseUrl();
	}

	public String xmppHost() {
		return xmpp.host();
	}

	/** A new device of the type, in reach of the phone and waiting to be onboarded. */
	public WifiDevice newDevice(int type) {
		WifiDevice device = new WifiDevice(type, 0x100000 + ++serial);
		device.addLink(xmpp);
		lan.add(new LanDevice(device));
		store.inRange.add(device);
		return device;
	}

	/** The device loses its link to the cloud (the router's uplink is down) and stays on the home LAN. */
	public void cutFromCloud(WifiDevice device) {
		device.removeLink(xmpp);
		store.devices.remove(device.jid);
		xmpp.presence(device, false);
	}

	/** One step of every device, and the LAN devices' ssdp:alive (also done every TICK_SECONDS). */
	public void tick() {
		for (WifiDevice device : store.devices.values()) {
			try {
				device.tick();
			} catch (RuntimeException e) {
				// a device's step failing must not stop the others
			}
		}
		for (LanDevice device : lan) {
			try {
				device.alive();
			} catch (RuntimeException e) {
				// nor a control point failing on the announcement
			}
		}
	}

	private static void store(Cloud cloud) {
		CloudStore store = cloud.store;
		if (!store.listeners.contains(cloud.xmpp)) {
			store.listeners.add(cloud.xmpp);
		}
		store.routers.put(ROUTER_SSID, ROUTER_PASSWORD);
		cloud.demo = store.register(DEMO_MOBILE, CloudStore.md5(DEMO_PASSWORD), "demo@alnetro.example");
		cloud.demo.nickname = "Demo";
		cloud.demo.groups.add(DEMO_GROUP);
		cloud.purifier = cloud.installed(4037);
		cloud.robot = cloud.installed(4021);
		store.grant(cloud.demo, cloud.purifier, 1, "客厅净化器").groups.add(DEMO_GROUP);
		store.grant(cloud.demo, cloud.robot, 1, "扫地机器人");
		cloud.spare = cloud.newDevice(4037);
	}

	// a device onboarded on the home router earlier
	private WifiDevice installed(int type) {
		WifiDevice device = newDevice(type);
		device.join(ROUTER_SSID, ROUTER_PASSWORD, store.routers);
		store.inRange.remove(device);
		store.addDevice(device);
		return device;
	}
}
