/*
 * Exposes the user's XMPP contact roster, profile, avatars and contact groups to the rest of the
 * SDK. Roster events from Smack, plus roster result packets with no items, become RosterItem lists
 * that are sent to each registered RosterItemsListener; init attaches both Smack listeners to the
 * current connection, and finalize detaches them. Read methods build RosterItems from the cached
 * RosterEntry objects and keep only entries with a nonzero device type and a "both" subscription.
 * Contact edits are sent as roster IQ SET packets through ConnectionManager.sendPacketForResponse.
 * Avatar, nickname, profile and group operations are HTTP POSTs, and a JSON reply that cannot be
 * parsed becomes a LinkusException with code -1003.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.bean.UserInfo;
import net.alnetro.linkus.sdk.http.HttpManager;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import net.alnetro.linkus.sdk.listener.RosterItemsListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1.处理好友变更 2.更新指定好友的信息 3.头像与昵称更新 4.分组管理
 * 
 */
public final class RosterManager {

	/**
	 * Built in the constructor, added to the roster in init and removed in finalize; removal needs
	 * this same instance.
	 */
	private RosterListener rosterListener;

	/**
	 * Receives only RosterPacket instances, because of the type filter set in init.
	 */
	private PacketListener packetListener;

	/**
	 * Assigned after both anonymous listeners are built; they read it only when a callback fires,
	 * which can happen only after init.
	 */
	private ListenerList<RosterItemsListener> listeners;

	/**
	 * Base for the vcard endpoints: "upload", "setNickName" and "get" are appended to it.
	 */
	private final static String vcardUrl = HttpManager.BASE_URL + "/vcard/";

	/**
	 * Base for the group endpoints "list", "add", "del" and "modify".
	 */
	private final static String rosterGroupUrl = HttpManager.BASE_URL + "/roster_group/";

	/**
	 * 获取授权用户名（LID）
	 * 
	 * @return
	 * @throws LinkusException
	 */
	public final String getLID() throws LinkusException {
		// Strips the resource from the authenticated user's full address, so the result matches
		// the bare LIDs used as roster keys.
		return parseBareLID(ConnectionManager.getAuthenticatedConnection().getUser());
	}

	/**
	 * 去除资源名的用户名（LID）,原字符串不存在资源名则返回原字符串
	 * 
	 * @param lid
	 *            完整的用户名（LID）
	 * @return
	 */
	public static String parseBareLID(String lid) {
		// Drops everything from the first '/' on, e.g. "alice@host/phone" becomes "alice@host".
		return StringUtils.parseBareAddress(lid);
	}

	/**
	 * 解析出用户名Uid
	 * 
	 * @param lid
	 * @return 用户名Uid
	 */
	public static String parseUID(String lid) {
		// Keeps the part before '@', e.g. "alice@host/phone" gives "alice".
		return StringUtils.parseName(lid);
	}

	/**
	 * 获取服务名称
	 * 
	 * @return
	 * @throws LinkusException
	 */
	public static String getServiceName() throws LinkusException {
		return ConnectionManager.getAuthenticatedConnection().getServiceName();
	}

	/**
	 * RosterManager 构造类
	 */
	public RosterManager() {
		// Every callback except entriesDeleted resolves LIDs through getRosterItem, so contacts
		// that fail its device-type or subscription check are left out of the update lists, and
		// their presence changes are ignored.
		rosterListener = new RosterListener() {

			@Override
			public void presenceChanged(Presence presence) {
				// A presence's sender is a full address with a resource, but roster entries are
				// keyed by the bare LID.
				RosterItem item = getRosterItem(parseBareLID(presence.getFrom()));
				if (item == null) {
					return;
				}
				// getRosterItem already copied the roster's presence; setting the fields from this
				// event makes listeners see the presence that just arrived.
				item.presenceType = presence.getType().name();
				item.presenceStatus = presence.getStatus();

				final int size = listeners.size();
				for (int i = 0; i < size; i++) {
					RosterItemsListener listener = listeners.get(i);
					listener.presenceChange(item);
				}
			}

			@Override
			public void entriesUpdated(Collection<String> lids) {
				// If every LID is filtered out, listeners are still called, with an empty list.
				ArrayList<RosterItem> items = new ArrayList<RosterItem>();
				RosterItem temp;
				for (String lid : lids) {
					if ((temp = getRosterItem(lid)) != null) {
						items.add(temp);
					}
				}
				final int size = listeners.size();
				for (int i = 0; i < size; i++) {
					RosterItemsListener listener = listeners.get(i);
					listener.rosterItemUpdated(items);
				}
			}

			@Override
			public void entriesDeleted(Collection<String> lids) {
				// Deleted entries are gone from the roster, so getRosterItem would return null;
				// only the LID can be reported.
				ArrayList<RosterItem> list = new ArrayList<RosterItem>();
				for (String lid : lids) {
					list.add(new RosterItem(lid));
				}
				final int size = listeners.size();
				for (int i = 0; i < size; i++) {
					RosterItemsListener listener = listeners.get(i);
					listener.rosterItemRemoved(list);
				}
			}

			@Override
			public void entriesAdded(Collection<String> lids) {
				// Same filtering as entriesUpdated: an added contact whose subscription is not yet
				// "both" is not reported here.
				ArrayList<RosterItem> list = new ArrayList<RosterItem>();
				RosterItem temp;
				for (String lid : lids) {
					if ((temp = getRosterItem(lid)) != null) {
						list.add(temp);
					}
				}

				final int size = listeners.size();
				for (int i = 0; i < size; i++) {
					RosterItemsListener listener = listeners.get(i);
					listener.rosterItemAdded(list);
				}
			}
		};

		packetListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Only a roster packet without items triggers this, so listeners still get a
				// rosterItemAdded call when the server roster holds no contacts.
				if (((RosterPacket) packet).getRosterItemCount() == 0) {

					// an empty roster result still notifies listeners with an empty list
					ArrayList<RosterItem> addeds = new ArrayList<RosterItem>();

					final int size = listeners.size();
					for (int i = 0; i < size; i++) {
						RosterItemsListener listener = listeners.get(i);
						listener.rosterItemAdded(addeds);

					}
				}
			}
		};

		listeners = new ListenerList<RosterItemsListener>();
	}

	/**
	 * Attaches to the connection present at call time, so it must run after that connection exists
	 * and before roster events are expected.
	 */
	public final void init() {
		ConnectionManager.getConnection().getRoster().addRosterListener(rosterListener);

		PacketTypeFilter filter = new PacketTypeFilter(RosterPacket.class);
		ConnectionManager.getConnection().addPacketListener(packetListener, filter);
	}

	@Override
	protected final void finalize() throws Throwable {
		// Detaches from whatever connection ConnectionManager returns now, which must be the one
		// init attached to for the removal to match.
		ConnectionManager.getConnection().getRoster().removeRosterListener(rosterListener);
		ConnectionManager.getConnection().removePacketListener(packetListener);
		super.finalize();
	}

	/**
	 * 重新从服务器加载Roster（好友列表）
	 * 
	 * @throws LinkusException
	 */
	public final void reloadRoster() throws LinkusException {
		try {
			try {
				// Asks the server for the roster again; the results arrive through the roster and
				// packet listeners attached in init.
				ConnectionManager.getAuthenticatedConnection().getRoster().reloadRosters();
			} catch (XMPPException e) {
				// The XMPPError's code becomes the LinkusException code; without one (no reply) it
				// is -1014, as for the other requests.
				throw new LinkusException(e.getXMPPError() != null ? e.getXMPPError().getCode() : -1014, e.getMessage());
			} catch (LinkusException e) {
				// A LinkusException from getAuthenticatedConnection, e.g. when not logged in,
				// passes through with its own code.
				throw e;
			}
		} catch (Throwable t) {
			// Every failure, including the LinkusException built above, leaves here unchanged.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 获取所有好友Roster信息
	 * 
	 * @return
	 */
	public final ArrayList<RosterItem> getAllRosterItem() {
		// Uses the roster's cached entries; nothing is fetched from the server here.
		Roster roster = ConnectionManager.getConnection().getRoster();
		ArrayList<RosterItem> item = new ArrayList<RosterItem>();
		for (RosterEntry entry : roster.getEntries()) {
			// Skips entries with device type 0 and any subscription other than "both", e.g. a
			// contact with a pending "to" subscription.
			if ((entry.getDevicetype() == 0) || (entry.getType() != RosterPacket.ItemType.both)) {
				continue;
			}
			item.add(buildRosterItem(roster, entry));
		}

		return item;
	}

	/**
	 * 根据给定好友组的名字获取好友
	 * 
	 * @return
	 */
	public final ArrayList<RosterItem> getRosterItemsByGroupName(String groupName) {
		Roster roster = ConnectionManager.getConnection().getRoster();
		ArrayList<RosterItem> item = new ArrayList<RosterItem>();
		// An unknown group name gives an empty list, not null.
		RosterGroup group = roster.getGroup(groupName);
		if (group != null) {
			for (RosterEntry entry : group.getEntries()) {
				if ((entry.getDevicetype() == 0) || (entry.getType() != RosterPacket.ItemType.both)) {
					continue;
				}
				item.add(buildRosterItem(roster, entry));
			}
			return item;
		}
		return item;
	}

	/**
	 * Copies a cached entry into a RosterItem; the auth and status fields stay unset when the
	 * entry has no value for them.
	 */
	private static RosterItem buildRosterItem(Roster roster, RosterEntry entry) {
		RosterItem item = new RosterItem(parseBareLID(entry.getUser()));

		for (RosterGroup group : entry.getGroups()) {
			item.addGroupName(group.getName());
		}

		// Every avatar URL this class returns passes through HttpManagerImpl.fillUrl.
		item.avatarUrl = HttpManagerImpl.fillUrl(entry.getAvatarUrl());
		item.devicetype = entry.getDevicetype();

		if (entry.getAuth() != null) {
			item.auth = entry.getAuth().getValue();
		}
		item.name = entry.getName();
		item.itemType = entry.getType().name();

		if (entry.getStatus() != null) {
			item.itemStatus = entry.getStatus().toString();
		}

		// Reads the roster's current presence for the contact; presenceChanged later overwrites
		// these two fields.
		Presence presence = roster.getPresence(entry.getUser());
		if (presence != null) {
			item.presenceType = presence.getType().name();
			item.presenceStatus = presence.getStatus();
		}

		return item;
	}

	/**
	 * 上传个人头像，返回链接
	 * 
	 * @throws LinkusException
	 */
	public final String updateAvatar(Context context, Bitmap current) throws LinkusException {
		// A null bitmap gives null without any request.
		if (current == null) {
			return null;
		}

		try {
			// The upload is always the 128x128 copy, never the caller's original size.
			Bitmap compressedBitmap = scaleBitmap(current);

			String url = vcardUrl + "upload";
			RequestParameters params = HttpManagerImpl.getBaseParamter();
			params.add("user_name", ManagerFactory.getConnectionManager().getUid());

			HttpManagerImpl manager = HttpManagerImpl.getInstance();
			// The scaled copy is recycled after encoding; the caller's bitmap is left intact,
			// also when createScaledBitmap returned that same instance.
			byte[] data = toPngBytes(compressedBitmap, compressedBitmap != current);
			// The PNG bytes are posted raw; a reply without "avatar_url" gives optString's empty
			// string, which is still passed to fillUrl.
			String json = manager.postBytes(url, params, data, "image/png");
			JSONObject object = new JSONObject(json);
			return HttpManagerImpl.fillUrl(object.optString("avatar_url"));
		} catch (JSONException e) {
			// Only a malformed JSON reply is mapped here; errors from postBytes propagate as they
			// are.
			throw new LinkusException(-1003, e);
		}
	}

	/**
	 * 上传设备头像，返回链接
	 * 
	 * @param context
	 * @param deviceId
	 * @param current
	 * @return
	 * @throws LinkusException
	 */
	public final String updateAvatar(Context context, String deviceId, Bitmap current) throws LinkusException {
		// A null or empty device ID, or a null bitmap, gives null and sends nothing.
		if ((deviceId == null) || (deviceId.length() == 0) || (current == null)) {
			return null;
		}
		String url = HttpManagerImpl.BASE_URL + "/avatar_device/upload";
		try {
			Bitmap compressedBitmap = scaleBitmap(current);
			RequestParameters params = HttpManagerImpl.getBaseParamter();
			params.add("user_name", ManagerFactory.getConnectionManager().getUid());
			// Only the part before '@' is sent, e.g. "cam1@host" is sent as "cam1".
			params.add("device_id", parseUID(deviceId));
			HttpManagerImpl manager = HttpManagerImpl.getInstance();
			byte[] data = toPngBytes(compressedBitmap, compressedBitmap != current);
			String json = manager.postBytes(url, params, data, "image/png");
			JSONObject object = new JSONObject(json);
			return HttpManagerImpl.fillUrl(object.optString("avatar_url"));
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}
	}

	/**
	 * 修改昵称
	 * 
	 * @throws LinkusException
	 */
	public final void updateName(String name) throws LinkusException {
		String url = vcardUrl + "setNickName";
		// Base64 output uses only letters, digits, '+', '/' and '=', so the encoded nickname can
		// sit inside the JSON quotes unescaped; a null name is sent as an empty string.
		String nickName = (name != null) ? StringUtils.encodeBase64UTF8(name) : "";
		String param = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", \"nick_name\":\""
				+ nickName + "\"}";
		HttpManagerImpl.getInstance().postJson(url, HttpManagerImpl.getBaseParamter(), param);
		return;
	}

	/**
	 * 修改Roster名称
	 * 
	 * @throws LinkusException
	 */
	public final void updateName(String lid, String name) throws LinkusException {
		// Nothing is sent when the LID is not in the roster or the name is unchanged; a null name
		// skips the comparison and is sent.
		RosterEntry entry = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(lid);

		if ((entry == null) || ((name != null) && (name.equals(entry.getName())))) {
			return;
		}

		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		RosterPacket.Item item = new RosterPacket.Item(lid, name);
		packet.addRosterItem(item);

		// An XMPP roster set replaces the item's group list, so the current groups are copied in;
		// without this, a rename would remove the contact from all its groups.
		for (RosterGroup group : entry.getGroups()) {
			item.addGroupName(group.getName());
		}
		ConnectionManager.sendPacketForResponse(packet);
	}

	/**
	 * 获取个人信息
	 * 
	 * @throws LinkusException
	 */
	public final UserInfo getUserInfo() throws LinkusException {
		// Reads the logged-in user's own profile, not a contact's.
		String url = vcardUrl + "get";
		String param = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\"}";
		String json = HttpManagerImpl.getInstance().postJson(url, HttpManagerImpl.getBaseParamter(), param);
		try {
			UserInfo user = new UserInfo();
			JSONObject object = new JSONObject(json);
			user.avatarUrl = HttpManagerImpl.fillUrl(object.optString("avatar_url"));
			user.mobile = object.optString("mobile");
			try {
				// The server stores the nickname Base64-encoded, as updateName writes it; a
				// decoding failure becomes -1003.
				String nickname = object.optString("nick_name");
				if (nickname != null) {
					user.nickname = StringUtils.decodeBase64UTF8(nickname);
				}
			} catch (Exception e) {
				throw new LinkusException(-1003);
			}
			return user;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new LinkusException(-1003);
		}
	}

	/**
	 * 获取指定好友的信息
	 */
	public final RosterItem getRosterItem(String lid) {
		// Applies the same filter as the list methods, so a known contact that fails it also gives
		// null; the LID must be bare to match a roster key.
		Roster roster = ConnectionManager.getConnection().getRoster();
		RosterEntry entry = roster.getEntry(lid);
		if ((entry != null) && (entry.getDevicetype() != 0) && (entry.getType() == RosterPacket.ItemType.both)) {
			return buildRosterItem(roster, entry);
		} else {
			return null;
		}
	}

	/**
	 * 删除指定roster
	 * 
	 * @param lid
	 * @throws LinkusException
	 */
	public final void removeRoster(String lid) throws LinkusException {
		if (ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(lid) == null) {
			return;
		}

		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);

		// The item is copied from the current entry and marked "remove", which asks the server to
		// delete the contact from the roster.
		RosterPacket.Item item = RosterEntry.toRosterItem(ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(lid));
		item.setItemType(RosterPacket.ItemType.remove);
		packet.addRosterItem(item);

		ConnectionManager.sendPacketForResponse(packet);
	}

	/**
	 * A null item or a LID that is not in the roster sends nothing.
	 */
	public final void updateRoster(RosterItem entry) throws LinkusException {
		if (entry == null) {
			return;
		}

		RosterEntry rosterItem = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(entry.LID);
		if (rosterItem == null) {
			return;
		}

		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		// The current name is kept unless a different one is given; the groups
		// in the request replace the existing ones, and an empty groupNames clears them.
		RosterPacket.Item item = new RosterPacket.Item(entry.LID, rosterItem.getName());

		// 当且仅当返回符合上述两个匹配其中一个时，执行修改用户名操作
		if ((entry.name != null) && (!entry.name.equals(rosterItem.getName()))) {
			item.setName(entry.name);
		}

		// The request's groups replace the current ones, e.g. a contact in {"A"} updated with
		// groupNames {"B","C"} ends in {"B","C"}.
		for (String anEntryGroupsName : entry.groupNames) {
			item.addGroupName(anEntryGroupsName);
		}

		packet.addRosterItem(item);

		ConnectionManager.sendPacketForResponse(packet);
	}

	/**
	 * All changes go in one IQ; LIDs not in the roster are skipped, and if none is found the
	 * packet is still sent, with no items.
	 */
	public final void updateRosters(ArrayList<RosterItem> entries) throws LinkusException {
		if ((entries == null) || (entries.size() == 0)) {
			return;
		}

		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);

		for (RosterItem entry : entries) {
			RosterEntry rosterItem = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(entry.LID);
			if (rosterItem == null) {
				continue;
			}
			// Each item keeps the current roster name unless the RosterItem carries a different
			// non-null name.
			RosterPacket.Item item = new RosterPacket.Item(entry.LID, rosterItem.getName());

			// 当且仅当返回符合上述两个匹配其中一个时，执行修改用户名操作
			if ((entry.name != null) && (!entry.name.equals(rosterItem.getName()))) {
				item.setName(entry.name);
			}

			for (String anEntryGroupsName : entry.groupNames) {
				item.addGroupName(anEntryGroupsName);
			}

			packet.addRosterItem(item);
		}
		ConnectionManager.sendPacketForResponse(packet);
	}

	/**
	 * 将一个Roster移动到指定分组
	 * 
	 * @param lid
	 * @param groupName
	 * @throws LinkusException
	 */
	public final void moveGroupItem(String lid, String groupName) throws LinkusException {
		// A null or empty group name sends nothing, as does a LID that is not in the roster.
		if ((groupName == null) || (groupName.length() == 0)) {
			return;
		}

		RosterEntry rosterItem = ConnectionManager.getAuthenticatedConnection().getRoster().getEntry(lid);
		if (rosterItem == null) {
			return;
		}

		// Built only to read the contact's current group names.
		RosterItem item = buildRosterItem(ConnectionManager.getAuthenticatedConnection().getRoster(), rosterItem);
		RosterPacket packet = new RosterPacket();
		packet.setType(IQ.Type.SET);
		// The item carries only the target group, so the contact leaves its other groups: one in
		// {"A","B"} moved to "C" ends in {"C"}.
		RosterPacket.Item movedItem = new RosterPacket.Item(lid, rosterItem.getName());

		// Nothing is sent when the contact is already in the target group, even if it is in others
		// too: {"A","C"} moved to "C" stays {"A","C"}.
		boolean need = item.groupNames.contains(groupName) ? false : true;
		if (need) {
			movedItem.addGroupName(groupName);
		}

		if (need) {
			packet.addRosterItem(movedItem);
			ConnectionManager.sendPacketForResponse(packet);
		}
	}

	/**
	 * 列出所有的分组
	 * 
	 * @return
	 * @throws LinkusException
	 */
	public final HashSet<String> listGroupItem() throws LinkusException {
		// Lists the group names the HTTP service holds for this user, not the roster's groups.
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		String param = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\"}";
		String json = HttpManagerImpl.getInstance().postJson(rosterGroupUrl + "list", params, param);

		HashSet<String> list = new HashSet<String>();
		try {
			// The reply must be a JSON array of objects that each have "group_name"; a missing key
			// throws JSONException and gives -1003, and the HashSet drops duplicate names.
			JSONArray array = new JSONArray(json);
			for (int position = 0; position < array.length(); ++position) {
				JSONObject object = array.getJSONObject(position);
				list.add(object.getString("group_name"));
			}
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}

		return list;
	}

	/**
	 * 增加分组
	 * 
	 * @param name
	 * @throws LinkusException
	 */
	public final void addGroupItem(String name) throws LinkusException {
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		// quote escapes the name for JSON; String.valueOf turns a null name into the text "null".
		String param = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", \"group_name\":"
				+ JSONObject.quote(String.valueOf(name)) + "}";
		HttpManagerImpl.getInstance().postJson(rosterGroupUrl + "add", params, param);
	}

	/**
	 * 删除指定分组
	 * 
	 * @param name
	 * @throws LinkusException
	 */
	public final void deleteGroupItem(String name) throws LinkusException {
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		String param = "{\"user_name\":\"" + ManagerFactory.getConnectionManager().getUid() + "\", \"group_name\":"
				+ JSONObject.quote(String.valueOf(name)) + "}";
		HttpManagerImpl.getInstance().postJson(rosterGroupUrl + "del", params, param);
	}

	/**
	 * 修改分组名称
	 * 
	 * @throws LinkusException
	 */
	public final void modifyGroupItem(String old, String group) throws LinkusException {
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		// JSONObject escapes all three values; org.json's put with a null value leaves that key
		// out.
		JSONObject object = new JSONObject();
		try {
			object.put("user_name", ManagerFactory.getConnectionManager().getUid());
			object.put("old_group_name", old);
			object.put("new_group_name", group);
			HttpManagerImpl.getInstance().postJson(rosterGroupUrl + "modify", params, object.toString());
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}
	}

	/**
	 * 添加RosterItems监听器
	 * 
	 * @param listener
	 */
	public final void addRosterItemsListener(RosterItemsListener listener) {
		listeners.add(listener);
	}

	/**
	 * 移除RosterItems监听器
	 * 
	 * @param listener
	 */
	public final void removeRosterItemsListener(RosterItemsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 清除RosterItems缓存
	 */
	public final void clearRosterItemCache() {
		ConnectionManager.getConnection().getRoster().clearCache();
	}

	private static Bitmap scaleBitmap(Bitmap current) {
		/* Avatars are uploaded as 128x128 images. */
		int dstWidth = 128;
		int dstHeight = 128;
		// The image is stretched to 128x128 with filtering, so the aspect ratio is lost, e.g.
		// 256x128 becomes 128x128; only an image already at that size can come back as the same
		// instance.
		Bitmap compressedBitmap = Bitmap.createScaledBitmap(current, dstWidth, dstHeight, true);
		return compressedBitmap;
	}

	private static byte[] toPngBytes(Bitmap bitmap, boolean needFreeBitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, and Android ignores the quality argument for this format.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Recycling has to follow compress, since compress reads the pixels that recycle frees.
		if (needFreeBitmap) {
			bitmap.recycle();
		}
		byte[] array = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/* Rethrows a checked exception from a method that does not declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so the compiler accepts the checked
		// throwable, and the erased cast does nothing at run time; the return type lets callers
		// write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
