// Stand-in for the vendor's aSmack (old Smack 3 API): XEP-0199 pings to the server, whose replies carry the server time.
package org.jivesoftware.smackx.ping;

import android.util.Log;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class PingManager {

	public static final String NAMESPACE = "urn:xmpp:ping";

	private static final Map<XMPPConnection, PingManager> instances = new WeakHashMap<XMPPConnection, PingManager>();

	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Smack Ping");
			thread.setDaemon(true);
			return thread;
		}
	});

	static {
		ProviderManager.getInstance().addIQProvider("ping", NAMESPACE, new PingProvider());
	}

	private final XMPPConnection connection;
	private final Set<PingFailedListener> pingFailedListeners = new CopyOnWriteArraySet<PingFailedListener>();
	private ScheduledFuture<?> task;
	// server time minus local time, from the last pong
	private volatile long offset = 0;

	private PingManager(final XMPPConnection connection) {
		this.connection = connection;
		// answer the server's pings
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				if (((Ping) packet).getType() == IQ.Type.GET) {
					connection.sendPacket(IQ.createResultIQ((Ping) packet));
				}
			}
		}, new PacketTypeFilter(Ping.class));
	}

	/**
	 * Smack's PingManager attaches itself to each new connection; here a manager exists only once
	 * this is called, so until then the server's pings go unanswered.
	 */
	public static synchronized PingManager getInstanceFor(XMPPConnection connection) {
		PingManager pingManager = instances.get(connection);
		if (pingManager == null) {
			pingManager = new PingManager(connection);
			instances.put(connection, pingManager);
		}
		return pingManager;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		pingFailedListeners.add(listener);
	}

	public void unregisterPingFailedListener(PingFailedListener listener) {
		pingFailedListeners.remove(listener);
	}

	/**
	 * (Re)starts pinging the server now and then every SmackConfiguration.getDefaultPingInterval()
	 * seconds while logged in.
	 */
	public synchronized void maybeSchedulePingServerTask() {
		if (task != null) {
			task.cancel(false);
		}
		int interval = SmackConfiguration.getDefaultPingInterval();
		if (interval > 0) {
			task = executor.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					pingServer();
				}
			}, 0, interval, TimeUnit.SECONDS);
		}
	}

	/** The server's time in milliseconds, as of the last pong (the local time before any). */
	public long getServerTimestamp() {
		return System.currentTimeMillis() + offset;
	}

	private void pingServer() {
		if (!connection.isAuthenticated()) {
			return;
		}
		try {
			Ping ping = new Ping();
			ping.setTo(connection.getServiceName());
			PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
			long sent = System.currentTimeMillis();
			connection.sendPacket(ping);
			Packet pong = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (pong == null) {
				if (connection.isAuthenticated()) {
					for (PingFailedListener listener : pingFailedListeners) {
						listener.pingFailed();
					}
				}
			} else if (pong instanceof Ping && ((Ping) pong).time > 0) {
				offset = ((Ping) pong).time - (sent + System.currentTimeMillis()) / 2;
			}
		} catch (Exception e) {
			Log.w("PingManager", e);
		}
	}

	/** &lt;ping xmlns="urn:xmpp:ping"/&gt;; a pong may carry &lt;time&gt;server milliseconds&lt;/time&gt;. */
	public static class Ping extends IQ {

		public long time;

		public Ping() {
		}

		@Override
		public String getChildElementXML() {
			if (time > 0) {
				return "<ping xmlns=\"" + NAMESPACE + "\"><time>" + time + "</time></ping>";
			}
			return "<ping xmlns=\"" + NAMESPACE + "\"/>";
		}
	}

	private static class PingProvider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			Ping ping = new Ping();
			int depth = parser.getDepth();
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && "time".equals(parser.getName())) {
					ping.time = Long.parseLong(parser.nextText().trim());
				} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					return ping;
				}
			}
		}
	}
}
