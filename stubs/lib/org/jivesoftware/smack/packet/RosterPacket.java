// Stand-in for the vendor's aSmack (old Smack 3 API): jabber:iq:roster with the vendor's item attributes and Auth.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class RosterPacket extends IQ {

	private final List<Item> rosterItems = new ArrayList<Item>();

	public void addRosterItem(Item item) {
		synchronized (rosterItems) {
			rosterItems.add(item);
		}
	}

	public int getRosterItemCount() {
		synchronized (rosterItems) {
			return rosterItems.size();
		}
	}

	public Collection<Item> getRosterItems() {
		synchronized (rosterItems) {
			return Collections.unmodifiableList(new ArrayList<Item>(rosterItems));
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"jabber:iq:roster\">");
		synchronized (rosterItems) {
			for (Item entry : rosterItems) {
				buf.append(entry.toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String user;
		private String name;
		private ItemType itemType;
		private ItemStatus itemStatus;
		private int devicetype;
		private String avatarUrl;
		private Auth auth;
		private final Set<String> groupNames = new LinkedHashSet<String>();

		public Item(String user, String name) {
			this.user = user.toLowerCase();
			this.name = name;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public ItemType getItemType() {
			return itemType;
		}

		public void setItemType(ItemType itemType) {
			this.itemType = itemType;
		}

		public ItemStatus getItemStatus() {
			return itemStatus;
		}

		public void setItemStatus(ItemStatus itemStatus) {
			this.itemStatus = itemStatus;
		}

		public int getDevicetype() {
			return devicetype;
		}

		public void setDevicetype(int devicetype) {
			this.devicetype = devicetype;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		public Auth getAuth() {
			return auth;
		}

		public void setAuth(Auth auth) {
			this.auth = auth;
		}

		public Set<String> getGroupNames() {
			return Collections.unmodifiableSet(groupNames);
		}

		/**
		 * Smack 3's RosterPacket.Item also has removeGroupName; in this stub a group, once added,
		 * stays on the item.
		 */
		public void addGroupName(String groupName) {
			groupNames.add(groupName);
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item");
			attribute(buf, "jid", user);
			attribute(buf, "name", name);
			attribute(buf, "subscription", itemType != null ? itemType.toString() : null);
			attribute(buf, "ask", itemStatus != null ? itemStatus.toString() : null);
			attribute(buf, "devicetype", devicetype != 0 ? String.valueOf(devicetype) : null);
			attribute(buf, "avatar_url", avatarUrl);
			attribute(buf, "auth", auth != null ? String.valueOf(auth.getValue()) : null);
			buf.append(">");
			for (String groupName : groupNames) {
				buf.append("<group>").append(StringUtils.escapeForXML(groupName)).append("</group>");
			}
			buf.append("</item>");
			return buf.toString();
		}
	}

	public enum ItemType {
		none, to, from, both, remove
	}

	/** The pending subscription state (the "ask" attribute). */
	public static class ItemStatus {

		public static final ItemStatus SUBSCRIPTION_PENDING = new ItemStatus("subscribe");
		public static final ItemStatus UNSUBSCRIPTION_PENDING = new ItemStatus("unsubscribe");

		private final String value;

		private ItemStatus(String value) {
			this.value = value;
		}

		public static ItemStatus fromString(String value) {
			if (value == null) {
				return null;
			}
			value = value.toLowerCase();
			if ("unsubscribe".equals(value)) {
				return UNSUBSCRIPTION_PENDING;
			} else if ("subscribe".equals(value)) {
				return SUBSCRIPTION_PENDING;
			}
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/** The grant a user holds on a device: 1 owner, 2 write, 3 read. */
	public enum Auth {
		owner(1), write(2), read(3);

		private final int value;

		Auth(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** null for any other value. */
		public static Auth fromInt(int value) {
			for (Auth auth : values()) {
				if (auth.value == value) {
					return auth;
				}
			}
			return null;
		}
	}
}
