// Stands in for the vendor cloud's database: accounts, SMS codes, rosters with groups and grants, invitations, devices and their onboarding records, uploads, skins and firmware (JDK only).
package net.alnetro.cloud;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CloudStore {

	public static final String DOMAIN = "im.example";
	/** Sender of the system messages, e.g. the one telling a user a grant was revoked. */
	public static final String SYSTEM = "10000@" + DOMAIN;
	/** Address the owner's invitations are sent to. */
	public static final String AUTH = "auth@" + DOMAIN;
	/** The keys the app encrypts mobile numbers and device QR codes with. */
	public static final String MOBILE_KEY = "YOUR_MOBILE_CIPHER_KEY";
	public static final String QR_KEY = "QR_CODE_KEY_HERE";

	public static class Account {
		public String uid;
		public String mobile;
		public String email;
		/** md5 of the password (DECISIONS 3) */
		public String password;
		public String nickname = "";
		public String avatarUrl = "";
		public volatile String token;
		public final List<String> groups = new ArrayList<String>();
		/** roster: contact JID -> item */
		public final Map<String, RosterRow> roster = new LinkedHashMap<String, RosterRow>();
	}

	public static class RosterRow {
		public String jid;
		public String name;
		public int devicetype;
		public int auth;
		public String avatarUrl;
		public final Set<String> groups = new LinkedHashSet<String>();
	}

	public static class Invitation {
		public String deviceJid, inviter, invitee, inviterNickname, devNickname;
		public int auth;
	}

	/** Told when the cloud changes a user's roster or sends a user a message (the XMPP stand-in). */
	public interface Listener {
		void rosterChanged(Account account, RosterRow row, boolean removed);

		void message(String toUid, String from, String body);
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** SMS codes sent, by mobile number or uid; tests read them here. */
	public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
	public final Map<String, WifiDevice> devices = new ConcurrentHashMap<String, WifiDevice>();
	/** devices that joined a router after an onboarding: {device, retrieve_md5, time in ms} */
	public final List<Object[]> onboarded = new CopyOnWriteArrayList<Object[]>();
	public final List<Invitation> invitations = new CopyOnWriteArrayList<Invitation>();
	public final Map<String, String> barcodes = new ConcurrentHashMap<String, String>();
	/** feedback and onboarding logs as received (multipart fields / JSON) */
	public final List<Map<String, Object>> feedback = new CopyOnWriteArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> onboardingLogs = new CopyOnWriteArrayList<Map<String, Object>>();
	/** files served under /files/ */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Wi-Fi networks in reach (SSID -> password) and the devices waiting to be onboarded */
	public final Map<String, String> routers = new ConcurrentHashMap<String, String>();
	public final List<WifiDevice> inRange = new CopyOnWriteArrayList<WifiDevice>();
	/** device types: {type, name, released, latest firmware version}; skins: id -> SkinInfo fields */
	public final List<Object[]> types = new ArrayList<Object[]>();
	public final Map<Long, Map<String, Object>> skins = new LinkedHashMap<Long, Map<String, Object>>();
	/** newest app: version_code, version_name, install_control, or null for none */
	public volatile Object[] newestApp;
	public final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private final SecureRandom random = new SecureRandom();
	private long nextUid = 100001;

	public CloudStore() {
		type(4037, "空气净化器", true, "1.0.4");
		type(4021, "扫地机器人", true, "1.0.4");
		type(60001, "扫地机器人副屏", false, "1.0.1");
		type(2003, "KJ105 蓝牙净化器", true, "1.0.2");
		type(4022, "新风机", false, "1.0.0");
	}

	/** Forgets all accounts, devices and what happened to them; types, skins and files stay. */
	public synchronized void clear() {
		accounts.clear();
		smsCodes.clear();
		devices.clear();
		onboarded.clear();
		invitations.clear();
		barcodes.clear();
		feedback.clear();
		onboardingLogs.clear();
		routers.clear();
		inRange.clear();
		newestApp = null;
		nextUid = 100001;
	}

	private void type(int type, String name, boolean released, String firmware) {
		types.add(new Object[] { type, name, released, firmware });
		files.put("icon/" + type + ".png", png(type * 7919));
		if (type >= 4001 && type <= 5000) {
			skin(type, name, "1.0.1");
		}
		files.put("firmware/" + type + "-" + firmware + ".bin", image(type, firmware));
	}

	/** The firmware image of a type: a header line naming it, then filler. */
	public static byte[] image(int type, String version) {
		StringBuilder text = new StringBuilder(type >= 60000 ? "SLAVE " : "FIRMWARE ").append(type).append(' ')
				.append(version).append('\n');
		while (text.length() < 4096) {
			text.append(type).append(':').append(version).append(';');
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Adds a skin for the device type: a zip with an index.html, served for download. */
	public Map<String, Object> skin(int type, String typeName, String version) {
		return skin(type * 10L + 1, type, typeName, version);
	}

	/** Another skin of the type, or a new version of a skin (same id). */
	public synchronized Map<String, Object> skin(long id, int type, String typeName, String version) {
		long versionId = id * 100 + skins.size() + 1;
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + typeName + "</title></head><body><h1>"
				+ typeName + "</h1><p>skin " + id + " version " + version + "</p></body></html>";
		byte[] zip = zip("index.html", html.getBytes(StandardCharsets.UTF_8));
		String path = "skin/" + id + "-" + version + ".zip";
		files.put(path, zip);
		files.put("skin/" + id + "-shot.png", png((int) id));
		Map<String, Object> skin = Json.map("skin_id", id, "skin_name", typeName + "皮肤", "skin_icon",
				"/files/skin/" + id + "-shot.png", "skin_url", "/files/" + path, "skin_version", version,
				"skin_version_id", versionId, "skin_size", (long) zip.length, "downloads", 0L, "skin_md5", md5(zip), "langs",
				"zh,en", "device_type", type);
		skins.put(id, skin);
		return skin;
	}

	// accounts

	public synchronized Account register(String mobile, String md5Password, String email) {
		Account account = new Account();
		account.uid = String.valueOf(nextUid++);
		account.mobile = mobile;
		account.email = email;
		account.password = md5Password;
		account.nickname = mobile;
		accounts.put(account.uid, account);
		return account;
	}

	/** The account of a uid, a mobile number or an e-mail address, null for none. */
	public synchronized Account find(String name) {
		if (name == null) {
			return null;
		}
		Account account = accounts.get(name);
		if (account == null) {
			for (Account a : accounts.values()) {
				if (name.equals(a.mobile) || name.equals(a.email)) {
					return a;
				}
			}
		}
		return account;
	}

	/** A fresh six-digit code "sent" to the mobile number or account. */
	public String sendSms(String key) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(key, code);
		return code;
	}

	/** Whether the code is the one last sent; a right code is used up. */
	public boolean useSms(String key, String code) {
		return code != null && smsCodes.remove(key, code);
	}

	public String newToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	// devices and rosters

	public void addDevice(WifiDevice device) {
		devices.put(device.jid, device);
	}

	/** The rows of every user holding the device: {account, row}. */
	public synchronized List<Object[]> holders(String deviceJid) {
		List<Object[]> list = new ArrayList<Object[]>();
		for (Account account : accounts.values()) {
			RosterRow row = account.roster.get(deviceJid);
			if (row != null) {
				list.add(new Object[] { account, row });
			}
		}
		return list;
	}

	/** The account's roster row of the JID, null for none. */
	public synchronized RosterRow row(Account account, String jid) {
		return jid == null ? null : account.roster.get(jid);
	}

	public synchronized Account owner(String deviceJid) {
		for (Object[] holder : holders(deviceJid)) {
			if (((RosterRow) holder[1]).auth == 1) {
				return (Account) holder[0];
			}
		}
		return null;
	}

	/**
	 * Puts the device into the user's roster with the grant (or changes the grant of a row there),
	 * and tells the listeners. A new row is named after the device's model, or the given name.
	 */
	public RosterRow grant(Account account, WifiDevice device, int auth, String name) {
		RosterRow row;
		synchronized (this) {
			row = account.roster.get(device.jid);
			if (row == null) {
				row = new RosterRow();
				row.jid = device.jid;
				row.devicetype = device.type;
				row.name = name != null && name.length() > 0 ? name : device.get(WifiDevice.DEVICE_INFO + "ModelName");
				account.roster.put(device.jid, row);
			}
			row.auth = auth;
		}
		changed(account, row, false);
		return row;
	}

	public void removeRow(Account account, String jid) {
		RosterRow row;
		synchronized (this) {
			row = account.roster.remove(jid);
		}
		if (row != null) {
			changed(account, row, true);
		}
	}

	public void changed(Account account, RosterRow row, boolean removed) {
		for (Listener listener : listeners) {
			listener.rosterChanged(account, row, removed);
		}
	}

	public void message(String toUid, String from, String body) {
		for (Listener listener : listeners) {
			listener.message(toUid, from, body);
		}
	}

	/** A device that joined a router reports in; the app's poll of /device/status finds it. */
	public void onboarded(WifiDevice device, String retrieveMd5) {
		addDevice(device);
		inRange.remove(device);
		onboarded.add(new Object[] { device, retrieveMd5, System.currentTimeMillis() });
	}

	// digests and ciphers (DECISIONS 2 and 4)

	public static String md5(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02x", b & 0xff));
		}
		return out.toString();
	}

	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey(key));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** null when the text is not a cipher text of that key. */
	public static String decrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key));
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec aesKey(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	public static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// files

	static byte[] zip(String name, byte[] content) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
			zip.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 16x16 PNG of one colour. */
	static byte[] png(int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < 16; y++) {
				raw.write(0);
				for (int x = 0; x < 16; x++) {
					raw.write(rgb >> 16);
					raw.write(rgb >> 8);
					raw.write(rgb);
				}
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw.toByteArray());
			deflater.finish();
			byte[] buffer = new byte[2048];
			int length = deflater.deflate(buffer);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(png, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 }, 13);
			chunk(png, "IDAT", buffer, length);
			chunk(png, "IEND", new byte[0], 0);
			return png.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int length) throws Exception {
		out.write(new byte[] { (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		out.write(name);
		out.write(data, 0, length);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data, 0, length);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}
}
