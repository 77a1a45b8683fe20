// Stands in for the vendor's XMPP server: stream, SASL PLAIN with a token, bind, rosters with the vendor's fields, device binding and invitations by presence, messages, ping with the server time, cwmprpc IQs routed to the devices and their Informs pushed to their users, kickout of a second login (JDK only).
package net.alnetro.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.alnetro.cloud.CloudStore.Account;
import net.alnetro.cloud.CloudStore.Invitation;
import net.alnetro.cloud.CloudStore.RosterRow;

public class XmppCloud implements CloudStore.Listener, WifiDevice.Link {

	public static final int PORT = 5222;
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String DEVICE_RESOURCE = "/device";

	private final CloudStore store;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	/** messages for users who were offline: uid -> stanzas */
	private final Map<String, List<String>> offline = new ConcurrentHashMap<String, List<String>>();
	private final AtomicLong ids = new AtomicLong();
	private ServerSocket server;

	public XmppCloud(CloudStore store) {
		this.store = store;
	}

	/**
	 * Listens on port 5222 (the app's fixed XMPP port) of 127.0.0.1, or of the next loopback address
	 * when another process on this machine has that one.
	 */
	public void start() throws IOException {
		for (int host = 1; server == null; host++) {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			try {
				socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0." + host), PORT));
				server = socket;
			} catch (IOException e) {
				socket.close();
				if (host == 32) {
					throw e;
				}
			}
		}
		Thread accept = new Thread("cloud xmpp accept") {
			public void run() {
				while (!server.isClosed()) {
					try {
						new Session(server.accept()).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// already closed
		}
		closeSessions();
	}

	/** The loopback address it listens on. */
	public String host() {
		return server.getInetAddress().getHostAddress();
	}

	public void closeSessions() {
		for (Session session : sessions) {
			session.close();
		}
		offline.clear();
	}

	/** The full JIDs of the account's signed-in sessions. */
	public List<String> sessionsOf(String uid) {
		List<String> list = new ArrayList<String>();
		for (Session session : sessions) {
			if (session.account != null && session.account.uid.equals(uid) && session.jid != null) {
				list.add(session.jid);
			}
		}
		return list;
	}

	// the cloud's changes, told to the users

	public void rosterChanged(Account account, RosterRow row, boolean removed) {
		for (Session session : sessions) {
			if (session.account == account && session.jid != null) {
				session.write("<iq type=\"set\" id=\"push" + ids.incrementAndGet() + "\" to=\"" + session.jid
						+ "\"><query xmlns=\"jabber:iq:roster\">" + item(row, removed) + "</query></iq>");
			}
		}
	}

	public void message(String toUid, String from, String body) {
		deliver(toUid, "<message type=\"chat\" id=\"m" + ids.incrementAndGet() + "\" from=\"" + from + "\" to=\"" + toUid + "@"
				+ CloudStore.DOMAIN + "\"><body>" + CloudStore.escape(body) + "</body></message>");
	}

	// the devices' pushes and presence, told to their users

	public void push(WifiDevice device, String queryXml) {
		for (Object[] holder : store.holders(device.jid)) {
			for (Session session : available(((Account) holder[0]).uid)) {
				session.write("<iq type=\"set\" id=\"inform" + ids.incrementAndGet() + "\" from=\"" + device.jid + DEVICE_RESOURCE
						+ "\" to=\"" + session.jid + "\">" + queryXml + "</iq>");
			}
		}
	}

	public void presence(WifiDevice device, boolean online) {
		for (Object[] holder : store.holders(device.jid)) {
			for (Session session : available(((Account) holder[0]).uid)) {
				session.write(devicePresence(device, online));
			}
		}
	}

	private static String devicePresence(WifiDevice device, boolean online) {
		return "<presence from=\"" + device.jid + DEVICE_RESOURCE + "\"" + (online ? "" : " type=\"unavailable\"") + "/>";
	}

	private List<Session> available(String uid) {
		List<Session> list = new ArrayList<Session>();
		for (Session session : sessions) {
			if (session.available && session.account != null && session.account.uid.equals(uid)) {
				list.add(session);
			}
		}
		return list;
	}

	// a stanza for a user, or kept until the user comes online
	private void deliver(String uid, String stanza) {
		List<Session> to = available(uid);
		if (to.isEmpty()) {
			List<String> queue = offline.get(uid);
			if (queue == null) {
				queue = new CopyOnWriteArrayList<String>();
				offline.put(uid, queue);
			}
			queue.add(stanza);
		}
		for (Session session : to) {
			session.write(stanza);
		}
	}

	private static String item(RosterRow row, boolean removed) {
		StringBuilder xml = new StringBuilder("<item jid=\"").append(CloudStore.escape(row.jid)).append('"');
		if (row.name != null) {
			xml.append(" name=\"").append(CloudStore.escape(row.name)).append('"');
		}
		xml.append(" subscription=\"").append(removed ? "remove" : "both").append('"');
		if (row.devicetype != 0) {
			xml.append(" devicetype=\"").append(row.devicetype).append('"');
		}
		if (row.avatarUrl != null) {
			xml.append(" avatar_url=\"").append(CloudStore.escape(row.avatarUrl)).append('"');
		}
		if (row.auth != 0) {
			xml.append(" auth=\"").append(row.auth).append('"');
		}
		xml.append('>');
		for (String group : row.groups) {
			xml.append("<group>").append(CloudStore.escape(group)).append("</group>");
		}
		return xml.append("</item>").toString();
	}

	/** One client connection. */
	class Session extends Thread {

		private final Socket socket;
		private Writer writer;
		volatile Account account;
		volatile String jid;
		volatile boolean available;
		private volatile boolean closed;

		Session(Socket socket) {
			super("cloud xmpp session");
			setDaemon(true);
			this.socket = socket;
		}

		public void run() {
			sessions.add(this);
			try {
				writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				read(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				// the connection went away
			} finally {
				close();
			}
		}

		void write(String xml) {
			Writer out = writer;
			if (out == null || closed) {
				return;
			}
			synchronized (out) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			if (closed) {
				return;
			}
			closed = true;
			available = false;
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		// splits the stream into its stream headers and its stanzas
		private void read(Reader in) throws Exception {
			StringBuilder stanza = new StringBuilder();
			int depth = 0;
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '<') {
					if (depth > 0) {
						stanza.append((char) c);
					}
					continue;
				}
				StringBuilder tag = new StringBuilder("<");
				char quote = 0;
				while ((c = in.read()) >= 0) {
					tag.append((char) c);
					if (quote != 0) {
						quote = c == quote ? 0 : quote;
					} else if (c == '"' || c == '\'') {
						quote = (char) c;
					} else if (c == '>') {
						break;
					}
				}
				String t = tag.toString();
				// A CDATA section or comment inside a stanza is dropped here along with its
				// contents, and each stanza is later parsed on its own. Namespace prefixes
				// declared only on the stream header are therefore unknown to that parse, and a
				// stanza that does not parse throws and closes the connection without a stream
				// error. An XMPP server, by contrast, reads the whole stream as one XML document
				// and answers malformed XML with a stream error.
				if (t.startsWith("<?") || t.startsWith("<!")) {
					continue;
				}
				if (depth == 0 && t.startsWith("<stream:stream")) {
					openStream();
					continue;
				}
				if (depth == 0 && t.startsWith("</stream:stream")) {
					write("</stream:stream>");
					return;
				}
				stanza.append(t);
				if (t.startsWith("</")) {
					depth--;
				} else if (!t.endsWith("/>")) {
					depth++;
				}
				if (depth == 0) {
					handle(stanza.toString());
					stanza.setLength(0);
				}
			}
		}

		private void openStream() {
			write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
					+ ids.incrementAndGet() + "' from='" + CloudStore.DOMAIN + "' version='1.0'>");
			if (account == null) {
				write("<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms></stream:features>");
			} else {
				write("<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
			}
		}

		private void handle(String xml) throws Exception {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element e = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
			String name = e.getLocalName();
			if ("auth".equals(name)) {
				auth(e.getTextContent().trim());
			} else if (account == null || jid == null && !"iq".equals(name)) {
				write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			} else if ("iq".equals(name)) {
				iq(e, xml);
			} else if ("presence".equals(name)) {
				presence(e);
			} else if ("message".equals(name)) {
				message(e, xml);
			}
		}

		/** SASL PLAIN: \0user\0password, the user being a uid, a mobile number or an e-mail address. */
		private void auth(String data) {
			String[] parts;
			try {
				parts = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).split("\0", -1);
			} catch (IllegalArgumentException e) {
				parts = new String[0];
			}
			// Only the second field (the authentication identity) and the password are checked.
			// The first field, the authorization identity that SASL PLAIN carries, is ignored in
			// this stub, whereas a SASL PLAIN server may reject an authorization identity it does
			// not allow.
			Account found = parts.length == 3 ? store.find(parts[1]) : null;
			if (found == null || !found.password.equals(CloudStore.md5(parts[2]))) {
				write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
				return;
			}
			for (Session other : sessions) {
				if (other != this && other.account == found) {
					other.write("<failure xmlns='" + SASL + "'><kickout/></failure></stream:stream>");
					other.close();
				}
			}
			found.token = store.newToken();
			account = found;
			write("<success xmlns='" + SASL + "'>"
					+ Base64.getEncoder().encodeToString(found.token.getBytes(StandardCharsets.UTF_8)) + "</success>");
		}

		private void iq(Element iq, String xml) {
			String type = iq.getAttribute("type");
			String id = iq.getAttribute("id");
			String to = iq.getAttribute("to");
			Element child = firstChild(iq);
			String ns = child == null ? "" : child.getNamespaceURI();
			if ("result".equals(type) || "error".equals(type)) {
				return;
			}
			if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
				Element resource = firstChild(child);
				String r = resource != null && resource.getTextContent().trim().length() > 0 ? resource.getTextContent().trim()
						: "r" + ids.incrementAndGet();
				jid = account.uid + "@" + CloudStore.DOMAIN + "/" + r;
				result(id, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + CloudStore.escape(jid) + "</jid></bind>");
			} else if (jid == null) {
				error(iq, 401, "not-authorized");
			} else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
				result(id, null);
			} else if ("urn:xmpp:ping".equals(ns)) {
				result(id, "<ping xmlns='urn:xmpp:ping'><time>" + System.currentTimeMillis() + "</time></ping>");
			} else if ("jabber:iq:roster".equals(ns)) {
				if ("get".equals(type)) {
					StringBuilder items = new StringBuilder("<query xmlns='jabber:iq:roster'>");
					synchronized (store) {
						for (RosterRow row : account.roster.values()) {
							items.append(item(row, false));
						}
					}
					result(id, items.append("</query>").toString());
				} else {
					rosterSet(child);
					result(id, null);
				}
			} else if (WifiDevice.NS.equals(ns) && to.length() > 0) {
				cwmprpc(iq, child, xml);
			} else {
				error(iq, 503, "service-unavailable");
			}
		}

		/** Renames, regroups or removes items of the user's roster; adding is done by subscribing. */
		private void rosterSet(Element query) {
			for (Element item : elements(query, "item")) {
				String itemJid = item.getAttribute("jid").toLowerCase();
				if ("remove".equals(item.getAttribute("subscription"))) {
					store.removeRow(account, itemJid);
					continue;
				}
				RosterRow row;
				synchronized (store) {
					row = account.roster.get(itemJid);
					if (row == null) {
						continue;
					}
					if (item.hasAttribute("name")) {
						row.name = item.getAttribute("name");
					}
					row.groups.clear();
					for (Element group : elements(item, "group")) {
						String name = group.getTextContent();
						row.groups.add(name);
						if (!account.groups.contains(name)) {
							account.groups.add(name);
						}
					}
				}
				store.changed(account, row, false);
			}
		}

		/** Hands the RPC to the device addressed and returns its answer to the sender. */
		private void cwmprpc(Element iq, Element query, String xml) {
			String to = iq.getAttribute("to");
			String bare = to.indexOf('/') > 0 ? to.substring(0, to.indexOf('/')) : to;
			WifiDevice device = store.devices.get(bare.toLowerCase());
			RosterRow row = store.row(account, bare.toLowerCase());
			if (device == null || row == null) {
				error(iq, 404, "item-not-found");
			} else if (row.auth == 3 && "set".equals(iq.getAttribute("type"))) {
				error(iq, 403, "forbidden");
			} else if (!device.isOnline()) {
				error(iq, 503, "service-unavailable");
			} else {
				int start = xml.indexOf("<query");
				String answer = device.rpc(xml.substring(start, xml.lastIndexOf("</iq>")));
				write("<iq type=\"result\" id=\"" + CloudStore.escape(iq.getAttribute("id")) + "\" from=\"" + device.jid
						+ DEVICE_RESOURCE + "\" to=\"" + jid + "\">" + answer + "</iq>");
			}
		}

		private void presence(Element p) {
			String type = p.getAttribute("type");
			String to = p.getAttribute("to").toLowerCase();
			if (to.length() == 0) {
				available = !"unavailable".equals(type);
				if (available) {
					online();
				}
			} else if (CloudStore.AUTH.equals(to) && "subscribe".equals(type)) {
				invite(p);
			} else if ("subscribe".equals(type)) {
				subscribe(p, to);
			} else if ("unsubscribe".equals(type) && p.hasAttribute("invite_uid")) {
				for (Invitation invitation : store.invitations) {
					if (answers(p, invitation, to)) {
						store.invitations.remove(invitation);
					}
				}
			}
		}

		// the presences of the user's devices, and what waited for the user
		private void online() {
			List<String> jids;
			synchronized (store) {
				jids = new ArrayList<String>(account.roster.keySet());
			}
			for (String device : jids) {
				WifiDevice d = store.devices.get(device);
				if (d != null && d.isOnline()) {
					write(devicePresence(d, true));
				}
			}
			for (Invitation invitation : store.invitations) {
				if (invitation.invitee.equals(account.uid)) {
					write(invitation(invitation));
				}
			}
			List<String> queue = offline.remove(account.uid);
			if (queue != null) {
				for (String stanza : queue) {
					write(stanza);
				}
			}
		}

		/**
		 * Binds the device to the user when its deviceid and password are right: the first binder,
		 * or one who says owner, becomes its owner; one who accepts an invitation gets the grant
		 * offered; anyone else with the device's credentials may control it.
		 */
		private void subscribe(Element p, String to) {
			WifiDevice device = store.devices.get(to);
			if (device == null || !device.deviceid.equals(p.getAttribute("deviceid"))
					|| !device.password.equals(p.getAttribute("password"))) {
				presenceError(to, 401, "auth", "not-authorized");
				return;
			}
			int auth;
			String name = null;
			Account owner = store.owner(device.jid);
			if (p.hasAttribute("invite_uid")) {
				Invitation accepted = null;
				for (Invitation invitation : store.invitations) {
					if (answers(p, invitation, device.jid)) {
						accepted = invitation;
					}
				}
				if (accepted == null) {
					presenceError(device.jid, 404, "cancel", "item-not-found");
					return;
				}
				store.invitations.remove(accepted);
				auth = accepted.auth;
				name = accepted.devNickname;
			} else if (owner == null || owner == account || "true".equals(p.getAttribute("owner"))) {
				if (owner != null && owner != account) {
					store.removeRow(owner, device.jid);
				}
				auth = 1;
			} else {
				auth = 2;
			}
			store.grant(account, device, auth, name);
			write("<presence type=\"subscribed\" from=\"" + device.jid + "\"/>");
			if (device.isOnline()) {
				for (Session session : available(account.uid)) {
					session.write(devicePresence(device, true));
				}
			}
		}

		/** The owner invites a user to share the device; the invitee sees it now or at next login. */
		private void invite(Element p) {
			String deviceJid = p.getAttribute("from").toLowerCase();
			if (deviceJid.indexOf('/') > 0) {
				deviceJid = deviceJid.substring(0, deviceJid.indexOf('/'));
			}
			WifiDevice device = store.devices.get(deviceJid);
			Account invitee = store.find(p.getAttribute("uid"));
			RosterRow row = store.row(account, deviceJid);
			if (device == null || row == null || row.auth != 1 || invitee == null || invitee == account) {
				presenceError(CloudStore.AUTH, 404, "cancel", "item-not-found");
				return;
			}
			Invitation invitation = new Invitation();
			invitation.deviceJid = deviceJid;
			invitation.inviter = account.uid;
			invitation.invitee = invitee.uid;
			invitation.inviterNickname = p.getAttribute("invite_nickname");
			invitation.devNickname = p.getAttribute("dev_nickname");
			invitation.auth = p.hasAttribute("auth") ? Integer.parseInt(p.getAttribute("auth")) : 3;
			store.invitations.add(invitation);
			for (Session session : available(invitee.uid)) {
				session.write(invitation(invitation));
			}
		}

		// whether the presence answers the invitation: one to this user to share the device, from its invite_uid
		private boolean answers(Element p, Invitation invitation, String deviceJid) {
			return invitation.deviceJid.equals(deviceJid) && invitation.invitee.equals(account.uid)
					&& invitation.inviter.equals(p.getAttribute("invite_uid"));
		}

		private String invitation(Invitation invitation) {
			WifiDevice device = store.devices.get(invitation.deviceJid);
			return "<presence type=\"subscribe\" from=\"" + invitation.deviceJid + "\" to=\"" + invitation.invitee + "@"
					+ CloudStore.DOMAIN + "\" deviceid=\"" + CloudStore.escape(device.deviceid) + "\" password=\""
					+ CloudStore.escape(device.password) + "\" auth=\"" + invitation.auth + "\" invite_uid=\""
					+ invitation.inviter + "\"" + attribute("invite_nickname", invitation.inviterNickname)
					+ attribute("dev_nickname", invitation.devNickname) + "/>";
		}

		private void message(Element m, String xml) {
			String to = m.getAttribute("to");
			String uid = to.indexOf('@') > 0 ? to.substring(0, to.indexOf('@')) : to;
			if (store.find(uid) != null && to.contains("@" + CloudStore.DOMAIN)) {
				int end = xml.indexOf('>');
				String from = " from=\"" + CloudStore.escape(jid) + "\"";
				String rest = xml.substring(end);
				String head = xml.substring(0, end).replaceAll("\\sfrom=(\"[^\"]*\"|'[^']*')", "");
				deliver(uid, head + from + rest);
			}
		}

		private void result(String id, String child) {
			write("<iq type=\"result\" id=\"" + CloudStore.escape(id) + "\" from=\"" + CloudStore.DOMAIN + "\""
					+ (jid != null ? " to=\"" + CloudStore.escape(jid) + "\"" : "") + ">" + (child != null ? child : "") + "</iq>");
		}

		private void presenceError(String from, int code, String type, String condition) {
			write("<presence type=\"error\" from=\"" + CloudStore.escape(from) + "\"><error code=\"" + code + "\" type=\"" + type
					+ "\"><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></presence>");
		}

		private void error(Element iq, int code, String condition) {
			write("<iq type=\"error\" id=\"" + CloudStore.escape(iq.getAttribute("id")) + "\""
					+ (iq.hasAttribute("to") ? " from=\"" + CloudStore.escape(iq.getAttribute("to")) + "\"" : "") + " to=\""
					+ CloudStore.escape(jid) + "\"><error code=\"" + code + "\" type=\"cancel\"><" + condition
					+ " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
		}
	}

	private static String attribute(String name, String value) {
		return value == null || value.length() == 0 ? "" : " " + name + "=\"" + CloudStore.escape(value) + "\"";
	}

	private static Element firstChild(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(((Element) n).getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
