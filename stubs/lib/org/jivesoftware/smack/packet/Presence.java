// Stand-in for the vendor's aSmack (old Smack 3 API): presence with the vendor's device/invite attributes.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;

	// vendor attributes
	private String deviceid;
	private String password;
	private boolean owner;
	private RosterPacket.Auth auth;
	private String uid;
	private String inviteUid;
	private String inviteNickname;
	private String devNickname;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public boolean isAvailable() {
		return type == Type.available;
	}

	public boolean isAway() {
		return type == Type.available && (mode == Mode.away || mode == Mode.xa || mode == Mode.dnd);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Any int is stored here, also by the four-argument constructor, unlike Smack, which throws
	 * IllegalArgumentException for a priority outside -128 through 128.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setOwner(boolean owner) {
		this.owner = owner;
	}

	public RosterPacket.Auth getAuth() {
		return auth;
	}

	public void setAuth(RosterPacket.Auth auth) {
		this.auth = auth;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getInviteUid() {
		return inviteUid;
	}

	public void setInviteUid(String inviteUid) {
		this.inviteUid = inviteUid;
	}

	public String getInviteNickname() {
		return inviteNickname;
	}

	public void setInviteNickname(String inviteNickname) {
		this.inviteNickname = inviteNickname;
	}

	public String getDevNickname() {
		return devNickname;
	}

	public void setDevNickname(String devNickname) {
		this.devNickname = devNickname;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<presence").append(getAttributesXML());
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		attribute(buf, "deviceid", deviceid);
		attribute(buf, "password", password);
		attribute(buf, "owner", owner ? "true" : null);
		attribute(buf, "auth", auth != null ? String.valueOf(auth.getValue()) : null);
		attribute(buf, "uid", uid);
		attribute(buf, "invite_uid", inviteUid);
		attribute(buf, "invite_nickname", inviteNickname);
		attribute(buf, "dev_nickname", devNickname);
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(getExtensionsXML());
		buf.append("</presence>");
		return buf.toString();
	}

	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	public enum Mode {
		chat, available, away, xa, dnd
	}
}
