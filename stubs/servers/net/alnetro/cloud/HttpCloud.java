// Stands in for the vendor cloud's HTTP API (paths of the app): accounts, the sign check, device types, skins, groups, sharing, vcards, firmware, QR codes, device data, onboarding status, feedback and weather; files under /files/ (JDK only).
package net.alnetro.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.alnetro.cloud.CloudStore.Account;
import net.alnetro.cloud.CloudStore.RosterRow;

public class HttpCloud implements HttpHandler {

	/** A failed request: answered as {"err":code,"msg":message}. */
	static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: the query/form parameters, the body, and the account its sign proved. */
	static class Request {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		byte[] body;
		String contentType;
		Account account;

		Map<String, Object> json() {
			try {
				return Json.object(new String(body, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				throw new Failure(400, "bad JSON");
			}
		}
	}

	private final CloudStore store;
	private HttpServer server;
	private ExecutorService executor;

	public HttpCloud(CloudStore store) {
		this.store = store;
	}

	/** Starts on 127.0.0.1 and a free port. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "cloud http");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The base URL the app's HTTP server setting takes, e.g. http://127.0.0.1:40123 */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/files/")) {
				byte[] file = store.files.get(path.substring("/files/".length()));
				send(exchange, file == null ? 404 : 200, contentType(path), file == null ? new byte[0] : file);
				return;
			}
			Request request = read(exchange);
			Object result;
			try {
				if (!path.startsWith("/user/") || path.equals("/user/modify_pwd")) {
					request.account = checkSign(request.params);
				}
				result = answer(path, request);
				if (result == NOT_FOUND) {
					send(exchange, 404, "text/plain", ("no such path " + path).getBytes(StandardCharsets.UTF_8));
					return;
				}
				result = Json.map("err", 0, "result", result);
			} catch (Failure f) {
				result = Json.map("err", f.code, "msg", f.getMessage());
			}
			send(exchange, 200, "application/json; charset=utf-8", Json.write(result).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final Object NOT_FOUND = new Object();

	private Object answer(String path, Request r) {
		switch (path) {
		case "/appversion/newestapp":
			return newestApp(r.json());
		case "/user/register_sms":
			return registerSms(r.json());
		case "/user/register":
			return register(r.json());
		case "/user/resetpwd_sms":
			return resetSms(r.json());
		case "/user/reset_pwd":
			return resetPassword(r.json());
		case "/user/modify_pwd":
			return modifyPassword(r.account, r.json());
		case "/feedback/add":
			store.feedback.add(multipart(r));
			return null;
		case "/weather/get":
			return weather(str(r.json(), "city"));
		case "/onboardinglog/add":
			store.onboardingLogs.add(r.json());
			return null;
		case "/device/get_device_type_lists":
			return deviceTypes("-1".equals(str(r.json(), "status")));
		case "/device_skin/get_device_skin_list":
			return skins(r.json());
		case "/device_skin/get_installed_latest":
			return installedSkins(r.json());
		case "/device_skin/get_device_skin_detail":
			return skinDetail(skin(r.json()));
		case "/device_skin/update_downloads": {
			Map<String, Object> skin = skin(r.json());
			skin.put("downloads", ((Number) skin.get("downloads")).longValue() + 1);
			return null;
		}
		case "/deviceAdditionInfo/add":
			return addBarcode(r.account, r.json());
		case "/deviceAdditionInfo/get": {
			String barcode = store.barcodes.get(str(r.json(), "dev_jid"));
			return barcode == null ? Json.map() : Json.map("dev_barcode", barcode);
		}
		case "/device/status":
			return deviceStatus(r.json());
		case "/device/fetch_history":
			return history(r.account, r.json());
		case "/rt_data/fetch":
			return realData(r.account, r.json());
		case "/roster_auth/list":
			return authedUsers(r.account, r.json());
		case "/roster/getOwner":
			return owner(r.json());
		case "/roster_auth/set":
			return setAuth(r.account, r.json());
		case "/device_firmware/check_version":
			return firmware(r.json());
		case "/device/createQrcode":
			return qrCode(r.account, r.json());
		case "/vcard/upload":
			return uploadAvatar(r, null);
		case "/avatar_device/upload":
			return uploadAvatar(r, r.params.get("device_id"));
		case "/vcard/setNickName":
			r.account.nickname = new String(Base64.getDecoder().decode(str(r.json(), "nick_name")), StandardCharsets.UTF_8);
			return null;
		case "/vcard/get":
			return vcard(r.json());
		case "/roster_group/list":
		case "/roster_group/add":
		case "/roster_group/del":
		case "/roster_group/modify":
			return groups(r.account, path.substring("/roster_group/".length()), r.json());
		default:
			return NOT_FOUND;
		}
	}

	// accounts

	private Object registerSms(Map<String, Object> body) {
		String mobile = plain(str(body, "mobile"));
		if (mobile == null || mobile.length() == 0) {
			throw new Failure(400, "mobile missing");
		}
		if (store.find(mobile) != null) {
			throw new Failure(409, "mobile already registered");
		}
		store.sendSms(mobile);
		return null;
	}

	private Object register(Map<String, Object> body) {
		String mobile = plain(str(body, "mobile"));
		String password = str(body, "password");
		if (mobile == null || password == null || password.length() == 0) {
			throw new Failure(400, "mobile and password needed");
		}
		if (!password.equals(str(body, "re_password"))) {
			throw new Failure(400, "passwords differ");
		}
		if (store.find(mobile) != null) {
			throw new Failure(409, "mobile already registered");
		}
		if (!store.useSms(mobile, str(body, "smscode"))) {
			throw new Failure(400, "wrong sms code");
		}
		return Json.map("uid", store.register(mobile, password, str(body, "email")).uid);
	}

	private Object resetSms(Map<String, Object> body) {
		Account account = account(body);
		store.sendSms(account.uid);
		return null;
	}

	private Object resetPassword(Map<String, Object> body) {
		Account account = account(body);
		String password = newPassword(body, "password");
		if (!store.useSms(account.uid, str(body, "smscode"))) {
			throw new Failure(400, "wrong sms code");
		}
		account.password = password;
		return null;
	}

	private Object modifyPassword(Account account, Map<String, Object> body) {
		if (!account.password.equals(str(body, "old_password"))) {
			throw new Failure(400, "wrong old password");
		}
		account.password = newPassword(body, "new_password");
		return null;
	}

	// the new password of the field, given alike in re_password
	private static String newPassword(Map<String, Object> body, String key) {
		String password = str(body, key);
		if (password == null || password.length() == 0 || !password.equals(str(body, "re_password"))) {
			throw new Failure(400, "passwords differ");
		}
		return password;
	}

	// the account named by a mobile or uid field, encrypted or plain
	private Account account(Map<String, Object> body) {
		String name = plain(str(body, "mobile"));
		if (name == null || name.length() == 0) {
			name = plain(str(body, "uid"));
		}
		Account account = store.find(name);
		if (account == null) {
			throw new Failure(404, "no such account");
		}
		return account;
	}

	private static String plain(String text) {
		if (text == null) {
			return null;
		}
		String decrypted = CloudStore.decrypt(text, CloudStore.MOBILE_KEY);
		return decrypted != null ? decrypted : text;
	}

	/** The account whose token and sign the parameters carry: sign = md5(timestamp + md5(password)). */
	private Account checkSign(Map<String, String> params) {
		Account account = store.find(params.get("username"));
		String timestamp = params.get("timestamp");
		if (account == null || account.token == null || !account.token.equals(params.get("token")) || timestamp == null
				|| !CloudStore.md5(timestamp + account.password).equals(params.get("sign"))) {
			throw new Failure(403, "sign check failed");
		}
		return account;
	}

	// app version

	private Object newestApp(Map<String, Object> body) {
		Object[] newest = store.newestApp;
		long code = num(body, "version_code");
		if (newest == null || (Integer) newest[0] <= code) {
			return Json.map();
		}
		String name = str(body, "package_name") + "-" + newest[0] + ".apk";
		byte[] apk = store.files.get("app/" + name);
		if (apk == null) {
			apk = CloudStore.zip("AndroidManifest.xml", name.getBytes(StandardCharsets.UTF_8));
			store.files.put("app/" + name, apk);
		}
		return Json.map("version_code", newest[0], "version_name", newest[1], "description", "版本 " + newest[1],
				"app_url", "/files/app/" + name, "app_md5", CloudStore.md5(apk), "install_control", newest[2]);
	}

	// weather, worked out from the city and the date

	private static final String[][] WEATHER = { { "qing", "晴" }, { "duoyun", "多云" }, { "yin", "阴" }, { "xiaoyu", "小雨" },
			{ "zhenyu", "阵雨" }, { "wu", "雾" }, { "xiaoxue", "小雪" } };

	private Object weather(String city) {
		if (city == null || city.length() == 0) {
			throw new Failure(400, "city missing");
		}
		Calendar day = Calendar.getInstance();
		int seed = Math.abs(city.hashCode());
		int month = day.get(Calendar.MONTH);
		int base = 25 - Math.abs(6 - month) * 5 + seed % 5;
		List<Object> days = new ArrayList<Object>();
		String[] week = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		for (int i = 0; i < 3; i++) {
			int doy = day.get(Calendar.DAY_OF_YEAR);
			String[] kind = WEATHER[(seed + doy) % (month < 2 || month > 10 ? 7 : 6)];
			int high = base + (seed + doy) % 4, low = high - 6 - doy % 3;
			String date = week[day.get(Calendar.DAY_OF_WEEK) - 1];
			if (i == 0) {
				date += new SimpleDateFormat(" MM月dd日", Locale.CHINA).format(day.getTime()) + " (实时：" + (low + high) / 2 + "℃)";
			}
			days.add(Json.map("date", date, "dayPictureUrl", "/files/weather/day/" + kind[0] + ".png", "nightPictureUrl",
					"/files/weather/night/" + kind[0] + ".png", "weather", kind[1], "wind", (seed + doy) % 3 == 0 ? "北风3-4级" : "微风",
					"temperature", high + " ~ " + low + "℃"));
			store.files.put("weather/day/" + kind[0] + ".png", CloudStore.png(kind[0].hashCode()));
			store.files.put("weather/night/" + kind[0] + ".png", CloudStore.png(kind[0].hashCode() / 2));
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return Json.map("currentCity", city, "date", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()),
				"pm25", String.valueOf(20 + (seed + Calendar.getInstance().get(Calendar.DAY_OF_YEAR) * 7) % 180), "weather_data",
				days);
	}

	// device types and skins

	private Object deviceTypes(boolean all) {
		List<Object> list = new ArrayList<Object>();
		for (Object[] type : store.types) {
			if (all || (Boolean) type[2]) {
				list.add(Json.map("device_type", type[0], "device_type_name", type[1], "device_icon",
						"/files/icon/" + type[0] + ".png", "onboarding", Json.parse("[1,2]")));
			}
		}
		return list;
	}

	private Object skins(Map<String, Object> body) {
		long type = num(body, "device_type");
		List<Object> list = new ArrayList<Object>();
		synchronized (store) {
			for (Map<String, Object> skin : store.skins.values()) {
				if (((Number) skin.get("device_type")).longValue() == type) {
					list.add(skin);
				}
			}
		}
		return list;
	}

	private Object installedSkins(Map<String, Object> body) {
		List<Object> list = new ArrayList<Object>();
		Object ids = body.get("skin_id");
		if (ids instanceof Collection) {
			for (Object id : (Collection<?>) ids) {
				Map<String, Object> skin = store.skins.get(Long.valueOf(String.valueOf(id)));
				if (skin != null) {
					list.add(skin);
				}
			}
		}
		return list;
	}

	private Map<String, Object> skin(Map<String, Object> body) {
		long versionId = num(body, "skin_version_id");
		synchronized (store) {
			for (Map<String, Object> skin : store.skins.values()) {
				if (((Number) skin.get("skin_version_id")).longValue() == versionId) {
					return skin;
				}
			}
		}
		throw new Failure(404, "no such skin version");
	}

	private Object skinDetail(Map<String, Object> skin) {
		Map<String, Object> detail = new LinkedHashMap<String, Object>(skin);
		detail.put("skin_snapshots", Json.parse("[\"" + skin.get("skin_icon") + "\"]"));
		detail.put("description", skin.get("skin_name") + " " + skin.get("skin_version"));
		// release time in milliseconds, as the app formats it
		detail.put("last_modify", String.valueOf(System.currentTimeMillis()));
		detail.put("skin_author", "Alnetro");
		return detail;
	}

	// devices

	private Object addBarcode(Account account, Map<String, Object> body) {
		String jid = str(body, "dev_jid");
		if (store.row(account, jid) == null) {
			throw new Failure(404, "no such device");
		}
		store.barcodes.put(jid, str(body, "dev_barcode"));
		return null;
	}

	/**
	 * Devices that reported in since the onboarding started, matched by the digest of the router's
	 * BSSID and the phone's IP (broadcast onboarding) or by their MAC (direct onboarding).
	 */
	private Object deviceStatus(Map<String, Object> body) {
		String md5 = str(body, "retrieve_md5");
		String mac = str(body, "mac");
		long type = num(body, "devicetype");
		long since = num(body, "onboarding_start");
		List<Object> list = new ArrayList<Object>();
		for (Object[] record : store.onboarded) {
			WifiDevice device = (WifiDevice) record[0];
			boolean match = md5 != null && md5.equals(record[1])
					|| mac != null && WifiDevice.mac12(mac).equals(WifiDevice.mac12(device.mac)) && (type == 0 || type == device.type);
			if (match && (Long) record[2] >= since && !list.contains(device.info())) {
				list.add(device.info());
			}
		}
		return list;
	}

	// device data

	private Object history(Account account, Map<String, Object> body) {
		WifiDevice device = device(account, str(body, "dev_jid"));
		List<Object> list = new ArrayList<Object>();
		for (Object path : list(body, "path")) {
			List<Object> values = new ArrayList<Object>();
			for (Object[] entry : device.history(String.valueOf(path), num(body, "time_from"), num(body, "time_to"))) {
				values.add(Json.map("time", entry[0], "value", entry[1]));
			}
			list.add(Json.map("path", path, "list", values));
		}
		return list;
	}

	private Object realData(Account account, Map<String, Object> body) {
		WifiDevice device = device(account, str(body, "dev_jid"));
		List<Object> list = new ArrayList<Object>();
		for (Object path : list(body, "path")) {
			String value = device.get(String.valueOf(path));
			if (value != null) {
				list.add(Json.map("path", path, "data", value));
			}
		}
		return list;
	}

	// sharing

	private Object authedUsers(Account account, Map<String, Object> body) {
		String jid = deviceJid(str(body, "dev_username"));
		device(account, jid);
		List<Object> list = new ArrayList<Object>();
		for (Object[] holder : store.holders(jid)) {
			Account user = (Account) holder[0];
			list.add(Json.map("auth", ((RosterRow) holder[1]).auth, "user_name", user.uid, "mobile", user.mobile));
		}
		return list;
	}

	private Object owner(Map<String, Object> body) {
		Account owner = store.owner(deviceJid(str(body, "dev_username")));
		if (owner == null) {
			throw new Failure(404, "device has no owner");
		}
		return Json.map("auth", 1, "user_name", owner.uid, "mobile", owner.mobile);
	}

	/** The owner grants read (3) or write (2), or revokes (0): the user's roster changes at once. */
	private Object setAuth(Account account, Map<String, Object> body) {
		String jid = deviceJid(str(body, "dev_username"));
		RosterRow own = store.row(account, jid);
		if (own == null || own.auth != 1) {
			throw new Failure(403, "only the owner may share the device");
		}
		Account user = store.find(str(body, "auth_user_name"));
		RosterRow row = user == null ? null : store.row(user, jid);
		int auth = (int) num(body, "auth");
		if (row == null || row.auth == 1) {
			throw new Failure(404, "the user does not share the device");
		}
		if (auth == 0) {
			store.removeRow(user, jid);
			WifiDevice device = store.devices.get(jid);
			// dev_uid: the device's JID, as the app keeps and parses it
			store.message(user.uid, CloudStore.SYSTEM, Json.write(Json.map("text_type", "2", "dev_nickname",
					b64(row.name != null ? row.name : device.get(WifiDevice.DEVICE_INFO + "ModelName")), "release_nickname",
					b64(account.nickname), "dev_uid", jid, "release_uid", account.uid)));
		} else if (auth == 2 || auth == 3) {
			store.grant(user, store.devices.get(jid), auth, null);
		} else {
			throw new Failure(400, "bad auth");
		}
		return null;
	}

	// firmware and QR codes

	private Object firmware(Map<String, Object> body) {
		String type = str(body, "device_type");
		String version = str(body, "version");
		List<Object> list = new ArrayList<Object>();
		for (Object[] t : store.types) {
			if (String.valueOf(t[0]).equals(type) && newer((String) t[3], version)) {
				String path = "firmware/" + type + "-" + t[3] + ".bin";
				byte[] image = store.files.get(path);
				// the device downloads it itself, so it gets the whole URL
				list.add(Json.map("ftp_user", "", "ftp_pass", "", "md5", CloudStore.md5(image), "ftp_url",
						baseUrl() + "/files/" + path, "version", t[3], "descript", t[1] + " 固件 " + t[3], "size",
						(long) image.length));
			}
		}
		return list;
	}

	/** Compares dotted versions part by part; a missing or bad version counts as older. */
	static boolean newer(String latest, String version) {
		if (version == null) {
			return true;
		}
		String[] a = latest.split("\\."), b = version.trim().split("\\.");
		try {
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
				if (x != y) {
					return x > y;
				}
			}
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private Object qrCode(Account account, Map<String, Object> body) {
		String jid = deviceJid(str(body, "device_id"));
		WifiDevice device = device(account, jid);
		// the code carries the device's key: only its owner shares it
		if (store.owner(jid) != account) {
			throw new Failure(403, "only the owner shares the device");
		}
		return Json.map("qrcode", CloudStore.encrypt(device.type + "|" + device.jid + "|" + device.deviceid + "|"
				+ device.password + "|{}", CloudStore.QR_KEY));
	}

	// vcards and avatars

	private Object uploadAvatar(Request r, String deviceId) {
		if (r.body == null || r.body.length < 8 || r.body[1] != 'P' || r.body[2] != 'N' || r.body[3] != 'G') {
			throw new Failure(415, "a PNG is expected");
		}
		String path = "avatar/" + (deviceId != null ? deviceId : r.account.uid) + "-" + CloudStore.md5(r.body) + ".png";
		store.files.put(path, r.body);
		String url = "/files/" + path;
		if (deviceId == null) {
			r.account.avatarUrl = url;
		} else {
			RosterRow row = store.row(r.account, deviceJid(deviceId));
			if (row == null) {
				throw new Failure(404, "no such device");
			}
			row.avatarUrl = url;
			store.changed(r.account, row, false);
		}
		return Json.map("avatar_url", url);
	}

	private Object vcard(Map<String, Object> body) {
		Account account = store.find(str(body, "user_name"));
		if (account == null) {
			throw new Failure(404, "no such user");
		}
		return Json.map("avatar_url", account.avatarUrl, "mobile", account.mobile, "nick_name", b64(account.nickname));
	}

	// groups: the list, and the roster items in them

	private Object groups(Account account, String action, Map<String, Object> body) {
		String name = str(body, "group_name");
		List<RosterRow> changed = new ArrayList<RosterRow>();
		synchronized (store) {
			if (action.equals("list")) {
				List<Object> list = new ArrayList<Object>();
				for (String group : account.groups) {
					list.add(Json.map("group_name", group));
				}
				return list;
			} else if (action.equals("add")) {
				if (name == null || name.length() == 0 || account.groups.contains(name)) {
					throw new Failure(409, "group exists");
				}
				account.groups.add(name);
			} else if (action.equals("del")) {
				if (!account.groups.remove(name)) {
					throw new Failure(404, "no such group");
				}
				for (RosterRow row : account.roster.values()) {
					if (row.groups.remove(name)) {
						changed.add(row);
					}
				}
			} else {
				String old = str(body, "old_group_name"), group = str(body, "new_group_name");
				int index = account.groups.indexOf(old);
				if (index < 0) {
					throw new Failure(404, "no such group");
				}
				if (group == null || group.length() == 0 || account.groups.contains(group)) {
					throw new Failure(409, "group exists");
				}
				account.groups.set(index, group);
				for (RosterRow row : account.roster.values()) {
					if (row.groups.remove(old)) {
						row.groups.add(group);
						changed.add(row);
					}
				}
			}
		}
		for (RosterRow row : changed) {
			store.changed(account, row, false);
		}
		return null;
	}

	// helpers

	/** The device the account holds; 404 otherwise. */
	private WifiDevice device(Account account, String jid) {
		WifiDevice device = jid == null ? null : store.devices.get(jid);
		if (device == null || store.row(account, jid) == null) {
			throw new Failure(404, "no such device");
		}
		return device;
	}

	private static String deviceJid(String name) {
		return name == null ? null : name.contains("@") ? name : name + "@" + CloudStore.DOMAIN;
	}

	private static String b64(String text) {
		return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
	}

	private static String str(Map<String, Object> body, String key) {
		Object value = body.get(key);
		return value == null ? null : String.valueOf(value);
	}

	private static long num(Map<String, Object> body, String key) {
		Object value = body.get(key);
		try {
			return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, "bad " + key);
		}
	}

	private static List<?> list(Map<String, Object> body, String key) {
		Object value = body.get(key);
		return value instanceof List ? (List<?>) value : new ArrayList<Object>();
	}

	private static Request read(HttpExchange exchange) throws IOException {
		Request request = new Request();
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		request.body = out.toByteArray();
		request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (request.contentType != null && request.contentType.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
		}
		return request;
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The fields of a multipart/form-data body; a file part is kept as {filename, type, bytes}. */
	private static Map<String, Object> multipart(Request r) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		String type = r.contentType == null ? "" : r.contentType;
		int at = type.indexOf("boundary=");
		if (at < 0) {
			throw new Failure(415, "multipart expected");
		}
		String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (file.find()) {
				fields.put(name.group(1), new Object[] { file.group(1), bytes });
			} else {
				fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String contentType(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".zip") ? "application/zip"
				: path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
