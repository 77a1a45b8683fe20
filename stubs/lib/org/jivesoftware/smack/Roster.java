// Stand-in for the vendor's aSmack (old Smack 3 API): the roster kept from jabber:iq:roster results and pushes, and the contacts' presences.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class Roster {

	private final XMPPConnection connection;
	private final Map<String, RosterEntry> entries = new LinkedHashMap<String, RosterEntry>();
	// bare JID -> resource -> presence
	private final Map<String, Map<String, Presence>> presenceMap = new HashMap<String, Map<String, Presence>>();
	private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();

	Roster(XMPPConnection connection) {
		this.connection = connection;
		// roster pushes
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				RosterPacket push = (RosterPacket) packet;
				if (push.getType() == IQ.Type.SET) {
					applyRoster(push, false);
					Roster.this.connection.sendPacket(IQ.createResultIQ(push));
				}
			}
		}, new PacketTypeFilter(RosterPacket.class));
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				presenceReceived((Presence) packet);
			}
		}, new PacketTypeFilter(Presence.class));
	}

	/** The SDK sets manual: it answers subscription requests itself, so this roster never does. */
	public static void setDefaultSubscriptionMode(SubscriptionMode subscriptionMode) {
	}

	public void addRosterListener(RosterListener rosterListener) {
		if (!rosterListeners.contains(rosterListener)) {
			rosterListeners.add(rosterListener);
		}
	}

	public void removeRosterListener(RosterListener rosterListener) {
		rosterListeners.remove(rosterListener);
	}

	/** Requests the whole roster and waits for it; entries the server no longer lists are deleted. */
	public void reloadRosters() throws XMPPException {
		IQ result = connection.request(new RosterPacket());
		if (result instanceof RosterPacket) {
			applyRoster((RosterPacket) result, true);
		}
	}

	/** Forgets entries and presences without telling the listeners. */
	public synchronized void clearCache() {
		entries.clear();
		presenceMap.clear();
	}

	public synchronized Collection<RosterEntry> getEntries() {
		return new ArrayList<RosterEntry>(entries.values());
	}

	public synchronized RosterEntry getEntry(String user) {
		return user == null ? null : entries.get(user.toLowerCase());
	}

	/** null when no entry is in that group. */
	public RosterGroup getGroup(String name) {
		RosterGroup group = new RosterGroup(name, this);
		return group.getEntries().isEmpty() ? null : group;
	}

	/**
	 * The available presence of highest priority, else the last one received; an unavailable
	 * presence from the user when none is known.
	 */
	public synchronized Presence getPresence(String user) {
		String key = StringUtils.parseBareAddress(user).toLowerCase();
		Map<String, Presence> userPresences = presenceMap.get(key);
		Presence best = null;
		if (userPresences != null) {
			for (Presence p : userPresences.values()) {
				if (best == null || (p.isAvailable() && (!best.isAvailable() || p.getPriority() > best.getPriority()))) {
					best = p;
				}
			}
		}
		// When no resource is available, Smack 3 always returns a fresh unavailable presence. Here
		// a stored unavailable presence of one of the user's resources is returned instead, and a
		// new one is built only when nothing at all is recorded for the user.
		if (best == null) {
			best = new Presence(Presence.Type.unavailable);
			best.setFrom(user);
		}
		return best;
	}

	// a full result (or a push) applied to the entries, then the listeners told
	private void applyRoster(RosterPacket packet, boolean full) {
		List<String> added = new ArrayList<String>();
		List<String> updated = new ArrayList<String>();
		List<String> deleted = new ArrayList<String>();
		synchronized (this) {
			List<String> listed = new ArrayList<String>();
			for (RosterPacket.Item item : packet.getRosterItems()) {
				String user = item.getUser();
				listed.add(user);
				if (item.getItemType() == RosterPacket.ItemType.remove) {
					if (entries.remove(user) != null) {
						deleted.add(user);
					}
				} else {
					(entries.containsKey(user) ? updated : added).add(user);
					entries.put(user, new RosterEntry(item, this));
				}
			}
			if (full) {
				for (String user : new ArrayList<String>(entries.keySet())) {
					if (!listed.contains(user)) {
						entries.remove(user);
						deleted.add(user);
					}
				}
			}
		}
		for (RosterListener listener : rosterListeners) {
			if (!added.isEmpty()) {
				listener.entriesAdded(added);
			}
			if (!updated.isEmpty()) {
				listener.entriesUpdated(updated);
			}
			if (!deleted.isEmpty()) {
				listener.entriesDeleted(deleted);
			}
		}
	}

	private void presenceReceived(Presence presence) {
		String from = presence.getFrom();
		if (from == null) {
			return;
		}
		String key = StringUtils.parseBareAddress(from).toLowerCase();
		if (presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable) {
			boolean known;
			synchronized (this) {
				Map<String, Presence> userPresences = presenceMap.get(key);
				if (userPresences == null) {
					userPresences = new HashMap<String, Presence>();
					presenceMap.put(key, userPresences);
				}
				userPresences.put(StringUtils.parseResource(from), presence);
				known = entries.containsKey(key);
			}
			if (known) {
				firePresenceChanged(presence);
			}
		}
	}

	// on disconnect every known presence becomes unavailable
	void setOfflinePresences() {
		List<Presence> offline = new ArrayList<Presence>();
		synchronized (this) {
			for (Map.Entry<String, Map<String, Presence>> user : presenceMap.entrySet()) {
				for (Map.Entry<String, Presence> resource : user.getValue().entrySet()) {
					if (resource.getValue().isAvailable()) {
						Presence presence = new Presence(Presence.Type.unavailable);
						presence.setFrom(resource.getKey().length() > 0 ? user.getKey() + "/" + resource.getKey() : user.getKey());
						resource.setValue(presence);
						offline.add(presence);
					}
				}
			}
		}
		for (Presence presence : offline) {
			firePresenceChanged(presence);
		}
	}

	private void firePresenceChanged(Presence presence) {
		for (RosterListener listener : rosterListeners) {
			listener.presenceChanged(presence);
		}
	}

	public enum SubscriptionMode {
		manual
	}
}
