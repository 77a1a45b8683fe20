// Stand-in for the vendor's aSmack (old Smack 3 API): an XMPP client over plain TCP (RFC 6120 stream, SASL PLAIN, bind, session; no STARTTLS), with the vendor's token/uid/password.
package org.jivesoftware.smack;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.android.debug.AndroidDebugger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPConnection {

	/** Default of ConnectionConfiguration.isDebuggerEnabled: log the traffic. */
	public static boolean DEBUG_ENABLED = false;

	private static final String TAG = "XMPPConnection";

	private final ConnectionConfiguration config;
	private final Roster roster;
	private String serviceName;

	private Socket socket;
	private Writer writer;
	private Reader reader;
	private XmlPullParser parser;
	private Thread readerThread;
	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	private volatile boolean done = true;

	private String user;
	private String token;
	private String password;

	// stream state, guarded by this lock; the reader thread sets it, connect and login wait for it
	private final Object streamLock = new Object();
	private boolean featuresReceived;
	private boolean sessionSupported;
	private boolean saslDone;
	private String saslFailure;
	private Exception streamError;

	private final Collection<PacketCollector> collectors = new ConcurrentLinkedQueue<PacketCollector>();
	private final List<ListenerWrapper> listeners = new CopyOnWriteArrayList<ListenerWrapper>();
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Smack Listener Processor");
			thread.setDaemon(true);
			return thread;
		}
	});

	public XMPPConnection(ConnectionConfiguration config) {
		this.config = config;
		this.serviceName = config.getServiceName();
		this.roster = new Roster(this);
	}

	public String getServiceName() {
		return serviceName;
	}

	/** The full JID bound at login, null before. */
	public String getUser() {
		return authenticated ? user : null;
	}

	/** The vendor's session token, sent by the server with SASL success. */
	public String getToken() {
		return token;
	}

	/** The user name: the local part of the bound JID. */
	public String getUid() {
		return StringUtils.parseName(getUser());
	}

	/** The password given to login. */
	public String getPassword() {
		return password;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public Roster getRoster() {
		return roster;
	}

	/**
	 * Opens the socket and the stream and waits for the stream features.
	 */
	public void connect() throws XMPPException {
		int timeout = SmackConfiguration.getPacketReplyTimeout();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(config.getHost(), config.getPort()), timeout);
			writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			if (config.isDebuggerEnabled()) {
				reader = AndroidDebugger.wrap(reader);
			}
		} catch (IOException e) {
			closeSocket();
			throw new XMPPException("Could not connect to " + config.getHost() + ":" + config.getPort() + ".",
					new org.jivesoftware.smack.packet.XMPPError(502), e);
		}
		done = false;
		synchronized (streamLock) {
			streamError = null;
			featuresReceived = false;
		}
		try {
			openStream();
			resetParser();
		} catch (Exception e) {
			shutdown();
			throw new XMPPException("Could not open the stream.", null, e);
		}
		final Thread thread = new Thread("Smack Packet Reader") {
			public void run() {
				parsePackets(this);
			}
		};
		thread.setDaemon(true);
		readerThread = thread;
		thread.start();
		try {
			waitForStream(new Condition() {
				public boolean met() {
					return featuresReceived;
				}
			});
		} catch (XMPPException e) {
			shutdown();
			throw e;
		}
		connected = true;
	}

	/**
	 * SASL PLAIN, then resource binding and the session; then loads the roster and, as configured,
	 * sends the available presence.
	 */
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		synchronized (streamLock) {
			saslDone = false;
			saslFailure = null;
		}
		// PLAIN is sent whatever mechanisms the server's features list, and the username goes out
		// exactly as given. Smack 3 first lowercases and trims the username. It then uses the
		// first of its preferred SASL mechanisms that the server offers, and falls back to
		// non-SASL authentication when none fits.
		String plain = StringUtils.encodeBase64UTF8("\0" + username + "\0" + password);
		try {
			write("<auth xmlns=\"" + SASLMechanism.NAMESPACE + "\" mechanism=\"PLAIN\">" + plain + "</auth>");
		} catch (IOException e) {
			notifyConnectionError(e);
			throw new XMPPException("Connection failed. No response from server: " + e.getMessage(), null, e);
		}
		waitForStream(new Condition() {
			public boolean met() {
				return saslDone;
			}
		});
		if (saslFailure != null) {
			throw new XMPPException("SASL authentication failed using mechanism PLAIN: " + saslFailure);
		}
		// the reader opened the new stream on success; wait for its features
		waitForStream(new Condition() {
			public boolean met() {
				return featuresReceived;
			}
		});

		Bind bind = new Bind();
		bind.setResource(resource);
		Bind bound = (Bind) request(bind);
		user = bound.getJid();
		serviceName = StringUtils.parseServer(user);

		if (sessionSupported) {
			IQ session = new IQ() {
				public String getChildElementXML() {
					return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
				}
			};
			session.setType(IQ.Type.SET);
			request(session);
		}

		this.password = password;
		authenticated = true;

		roster.reloadRosters();

		if (config.isSendPresence()) {
			sendPacket(new Presence(Presence.Type.available));
		}
	}

	public void disconnect() {
		disconnect(new Presence(Presence.Type.unavailable));
	}

	/**
	 * Sends the presence and closes the stream; connection listeners are told connectionClosed.
	 */
	public void disconnect(Presence unavailablePresence) {
		if (!connected && done) {
			return;
		}
		try {
			if (connected) {
				write(unavailablePresence.toXML());
			}
			write("</stream:stream>");
		} catch (Exception e) {
			// the stream may already be gone
		}
		boolean wasOpen = !done;
		shutdown();
		if (wasOpen) {
			for (ConnectionListener listener : connectionListeners) {
				listener.connectionClosed();
			}
		}
	}

	public void sendPacket(Packet packet) {
		if (!isConnected()) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (packet == null) {
			throw new NullPointerException("Packet is null.");
		}
		// The stanza is written at once on the calling thread, so a slow socket blocks the caller;
		// Smack 3 instead queues stanzas for its packet writer thread. An I/O error here is not
		// thrown to the caller but shuts the connection down through the error path.
		try {
			write(packet.toXML());
		} catch (IOException e) {
			notifyConnectionError(e);
		}
	}

	public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
		if (packetListener == null) {
			throw new NullPointerException("Packet listener is null.");
		}
		listeners.add(new ListenerWrapper(packetListener, packetFilter));
	}

	public void removePacketListener(PacketListener packetListener) {
		for (ListenerWrapper wrapper : listeners) {
			if (wrapper.listener == packetListener) {
				listeners.remove(wrapper);
			}
		}
	}

	public PacketCollector createPacketCollector(PacketFilter packetFilter) {
		PacketCollector collector = new PacketCollector(this, packetFilter);
		collectors.add(collector);
		return collector;
	}

	void removePacketCollector(PacketCollector collector) {
		collectors.remove(collector);
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
			connectionListeners.add(connectionListener);
		}
	}

	public void removeConnectionListener(ConnectionListener connectionListener) {
		connectionListeners.remove(connectionListener);
	}

	// sends an IQ and waits for its result; no reply (504) or an error reply throws
	IQ request(IQ iq) throws XMPPException {
		PacketCollector collector = createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		sendPacket(iq);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			throw new XMPPException("No response from the server.", new org.jivesoftware.smack.packet.XMPPError(504));
		} else if (result.getError() != null) {
			throw new XMPPException(result.getError());
		}
		return result;
	}

	private void write(String xml) throws IOException {
		Writer out = writer;
		if (out == null) {
			throw new IOException("Not connected");
		}
		synchronized (out) {
			out.write(xml);
			out.flush();
		}
		if (config.isDebuggerEnabled()) {
			AndroidDebugger.sent(xml);
		}
	}

	private void openStream() throws IOException {
		StringBuilder stream = new StringBuilder("<stream:stream");
		stream.append(" to=\"").append(StringUtils.escapeForXML(config.getServiceName())).append("\"");
		stream.append(" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\"");
		if (config.getLang() != null) {
			stream.append(" xml:lang=\"").append(StringUtils.escapeForXML(config.getLang())).append("\"");
		}
		stream.append(">");
		write(stream.toString());
	}

	private void resetParser() throws Exception {
		XmlPullParser newParser = Xml.newPullParser();
		newParser.setInput(reader);
		parser = newParser;
	}

	private interface Condition {
		boolean met();
	}

	// waits for the reader thread to meet the condition; a stream error or the timeout throws
	private void waitForStream(Condition condition) throws XMPPException {
		long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
		synchronized (streamLock) {
			while (!condition.met() && streamError == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					streamLock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			if (streamError != null) {
				throw new XMPPException("Connection failed. No response from server: " + streamError.getMessage(), null,
						streamError);
			}
			if (!condition.met()) {
				throw new XMPPException("No response from the server.");
			}
		}
	}

	private void parsePackets(Thread thread) {
		try {
			int eventType = parser.getEventType();
			do {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (parser.getDepth() == 1 && "stream".equals(name)) {
						String from = parser.getAttributeValue("", "from");
						if (from != null) {
							serviceName = from;
						}
					} else if ("message".equals(name)) {
						processPacket(PacketParserUtils.parseMessage(parser));
					} else if ("iq".equals(name)) {
						processPacket(PacketParserUtils.parseIQ(parser));
					} else if ("presence".equals(name)) {
						processPacket(PacketParserUtils.parsePresence(parser));
					} else if ("features".equals(name)) {
						parseFeatures();
					} else if ("success".equals(name)) {
						String data = parser.nextText();
						synchronized (streamLock) {
							token = data.length() > 0 ? StringUtils.decodeBase64UTF8(data.trim()) : null;
							featuresReceived = false;
						}
						openStream();
						resetParser();
						synchronized (streamLock) {
							saslDone = true;
							streamLock.notifyAll();
						}
					} else if ("failure".equals(name)) {
						SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(parser);
						synchronized (streamLock) {
							saslFailure = String.valueOf(failure.getCondition());
							saslDone = true;
							streamLock.notifyAll();
						}
						processPacket(failure);
					} else if ("error".equals(name)) {
						throw new XMPPException("Stream error: " + PacketParserUtils.parseSASLFailure(parser).getCondition());
					}
				} else if (eventType == XmlPullParser.END_TAG && "stream".equals(parser.getName())) {
					// the server closed the stream
					disconnect();
					return;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					throw new IOException("Stream ended");
				}
				eventType = parser.next();
			} while (!done && thread == readerThread);
		} catch (Exception e) {
			if (!done && thread == readerThread) {
				notifyConnectionError(e);
			}
		}
	}

	private void parseFeatures() throws Exception {
		boolean session = false;
		int depth = parser.getDepth();
		while (true) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if ("session".equals(parser.getName())) {
					session = true;
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
		}
		synchronized (streamLock) {
			sessionSupported = session;
			featuresReceived = true;
			streamLock.notifyAll();
		}
	}

	private void processPacket(final Packet packet) {
		if (packet == null) {
			return;
		}
		if (config.isDebuggerEnabled()) {
			AndroidDebugger.interpreted(packet);
		}
		for (PacketCollector collector : collectors) {
			collector.processPacket(packet);
		}
		for (final ListenerWrapper wrapper : listeners) {
			listenerExecutor.execute(new Runnable() {
				public void run() {
					wrapper.notifyListener(packet);
				}
			});
		}
	}

	private void notifyConnectionError(Exception e) {
		if (done) {
			return;
		}
		synchronized (streamLock) {
			streamError = e;
			streamLock.notifyAll();
		}
		shutdown();
		// Nothing reconnects after this. In Smack 3 a reconnection manager answers
		// connectionClosedOnError by retrying and calling reconnectingIn, reconnectionSuccessful
		// or reconnectionFailed, but these classes never call those three callbacks.
		for (ConnectionListener listener : connectionListeners) {
			try {
				listener.connectionClosedOnError(e);
			} catch (Exception e2) {
				Log.e(TAG, "Error in listener while closing connection", e2);
			}
		}
	}

	private void shutdown() {
		done = true;
		readerThread = null;
		boolean wasAuthenticated = authenticated;
		authenticated = false;
		connected = false;
		closeSocket();
		if (wasAuthenticated) {
			roster.setOfflinePresences();
		}
	}

	private void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		writer = null;
	}

	private static class ListenerWrapper {

		private final PacketListener listener;
		private final PacketFilter filter;

		ListenerWrapper(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}

		void notifyListener(Packet packet) {
			if (filter == null || filter.accept(packet)) {
				try {
					listener.processPacket(packet);
				} catch (Exception e) {
					Log.e(TAG, "Exception in packet listener", e);
				}
			}
		}
	}
}
