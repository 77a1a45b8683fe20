// Stands in for a Wi-Fi device (air purifier or robot cleaner): TR-069 parameters in memory, the cwmprpc RPCs, Informs, firmware download, and joining a router when onboarded (JDK only).
package net.alnetro.cloud;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WifiDevice {

	/** What a device tells the networks it is on: its RPC pushes and its coming and going. */
	public interface Link {
		/** An Inform or DownloadResponse, as a whole &lt;query xmlns="jabber:iq:cwmprpc"&gt; element. */
		void push(WifiDevice device, String queryXml);

		void presence(WifiDevice device, boolean online);
	}

	public static final String NS = "jabber:iq:cwmprpc";
	public static final String DEVICE_INFO = "Device.DeviceInfo.";
	public static final String WIFI_SSID = "Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid";
	public static final String MAC_PREFIX = "C4:CD:45";

	// a robot's modes and charge states, in the words the app's device list reads
	static final List<String> ROBOT_MODES = Arrays.asList("standby", "auto", "wall", "spiral", "home");
	static final List<String> CLEANING_MODES = Arrays.asList("auto", "wall", "spiral");
	static final String OFF_DOCK = "discharging", CHARGING = "charging", CHARGED = "finish";

	// TR-069 fault codes
	static final int FAULT_NAME = 9005, FAULT_VALUE = 9007, FAULT_READ_ONLY = 9008;

	public final int type;
	public final String mac;
	public final String jid;
	public final String deviceid;
	public final String password;

	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final Map<String, String> aliases = new LinkedHashMap<String, String>();
	private final Map<String, List<Object[]>> history = new LinkedHashMap<String, List<Object[]>>();
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	// Informs are told apart by their Seq, so a new device object must not repeat an old one's
	private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

	private volatile boolean online;
	// robot cleaner: position and the track points not yet stored
	private int x, y, step;
	private final List<String> track = new ArrayList<String>();

	public WifiDevice(int type, int serial) {
		this.type = type;
		String tail = String.format("%06X", serial & 0xFFFFFF);
		this.mac = MAC_PREFIX + ":" + tail.substring(0, 2) + ":" + tail.substring(2, 4) + ":" + tail.substring(4);
		// local part of 15 characters with the type at 5-8, as the app reads it (RosterItemDB.parseDevicetypeFromLid)
		this.jid = "dev0_" + type + "_" + String.format("%05x", serial & 0xFFFFF) + "@" + CloudStore.DOMAIN;
		this.deviceid = "SN" + type + tail;
		this.password = CloudStore.md5(deviceid + "/" + mac12(mac)).substring(0, 8);
		factoryDefaults();
	}

	public boolean isRobot() {
		return type == 4013 || type == 4020 || type == 4021;
	}

	/** The types the app reads as real data (RosterItemDB.isSupportRealData) report every change as RealDataChanged. */
	boolean isRealData() {
		return type == 4021 || type == 4022 || (type >= 4030 && type <= 4040);
	}

	/** The SSID of the device's own access point while it waits to be onboarded. */
	public String apSsid() {
		return "Alnetro_" + type + "_" + mac12(mac).substring(6);
	}

	/** The MAC's twelve hex digits in lower case, without separators. */
	static String mac12(String mac) {
		return mac.replace(":", "").replace("-", "").toLowerCase();
	}

	/** The JSON the device answers an onboarding with ({jid, devicetype, devid, devpass, mac}). */
	public Map<String, Object> info() {
		return Json.map("jid", jid, "devicetype", type, "devid", deviceid, "devpass", password, "mac", mac.replace(':', '-'));
	}

	public boolean isOnline() {
		return online;
	}

	/** The router the device joined, null for none. */
	public synchronized String routerSsid() {
		String ssid = params.get(WIFI_SSID);
		return ssid.length() == 0 ? null : ssid;
	}

	public void addLink(Link link) {
		links.add(link);
	}

	public void removeLink(Link link) {
		links.remove(link);
	}

	public synchronized String get(String name) {
		return params.get(resolve(name));
	}

	/** The recorded values of a parameter between the two times (seconds), oldest first: {time, value}. */
	public synchronized List<Object[]> history(String name, long from, long to) {
		List<Object[]> list = new ArrayList<Object[]>();
		List<Object[]> all = history.get(resolve(name));
		if (all != null) {
			for (Object[] entry : all) {
				long time = (Long) entry[0];
				if (time >= from && (to <= 0 || time <= to)) {
					list.add(entry);
				}
			}
		}
		return list;
	}

	/**
	 * Joins the router with the credentials an onboarding hands over; false when there is no such
	 * router or the password is wrong. Once joined the device is online.
	 */
	public boolean join(String ssid, String password, Map<String, String> routers) {
		String expected = routers.get(ssid);
		if (expected == null || !expected.equals(password)) {
			return false;
		}
		set(WIFI_SSID, ssid);
		setOnline(true);
		return true;
	}

	public void setOnline(boolean online) {
		if (this.online != online) {
			this.online = online;
			for (Link link : links) {
				link.presence(this, online);
			}
		}
	}

	/**
	 * Handles one RPC, given as the &lt;query&gt; element of a cwmprpc IQ (or its content alone),
	 * and returns the &lt;query&gt; element of the answer.
	 */
	public String rpc(String queryXml) {
		Element query;
		try {
			String xml = queryXml.trim();
			if (!xml.startsWith("<query")) {
				xml = "<query xmlns=\"" + NS + "\">" + xml + "</query>";
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			query = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
					.getDocumentElement();
		} catch (Exception e) {
			return wrap(response("SetParameterValuesResponse", 1, "malformed request", null));
		}
		for (Node n = query.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element rpc = (Element) n;
			String name = rpc.getTagName();
			if ("GetParameterValues".equals(name)) {
				return wrap(getParameterValues(rpc));
			} else if ("SetParameterValues".equals(name)) {
				return wrap(setParameterValues(rpc));
			} else if ("Reboot".equals(name)) {
				restartLater(false);
				return wrap(response("RebootResponse", 0, null, null));
			} else if ("FactoryReset".equals(name)) {
				restartLater(true);
				return wrap(response("FactoryResetResponse", 0, null, null));
			} else if ("Download".equals(name)) {
				return wrap(download(rpc));
			}
		}
		return wrap(response("SetParameterValuesResponse", 1, "unsupported request", null));
	}

	private String getParameterValues(Element rpc) {
		StringBuilder list = new StringBuilder("<ParameterList>");
		StringBuilder faults = new StringBuilder();
		synchronized (this) {
			for (Element e : children(rpc, "string")) {
				String name = e.getTextContent().trim();
				String value = params.get(resolve(name));
				if (value != null) {
					struct(list, name, value);
				} else {
					fault(faults, name, FAULT_NAME, "Invalid parameter name");
				}
			}
		}
		list.append("</ParameterList>");
		return response("GetParameterValuesResponse", faults.length() == 0 ? 0 : 1, null, list.toString() + faults);
	}

	private String setParameterValues(Element rpc) {
		Map<String, String> wanted = new LinkedHashMap<String, String>();
		for (Element struct : children(rpc, "ParameterValueStruct")) {
			wanted.put(text(struct, "Name"), text(struct, "Value"));
		}
		StringBuilder faults = new StringBuilder();
		Map<String, String> changed = new LinkedHashMap<String, String>();
		synchronized (this) {
			for (Map.Entry<String, String> e : wanted.entrySet()) {
				String key = resolve(e.getKey());
				if (!params.containsKey(key)) {
					fault(faults, e.getKey(), FAULT_NAME, "Invalid parameter name");
				} else if (!writable(key)) {
					fault(faults, e.getKey(), FAULT_READ_ONLY, "Attempt to set a non-writable parameter");
				} else if (!valid(key, e.getValue())) {
					fault(faults, e.getKey(), FAULT_VALUE, "Invalid parameter value");
				}
			}
			// all or nothing, as TR-069 asks
			if (faults.length() == 0) {
				for (Map.Entry<String, String> e : wanted.entrySet()) {
					String key = resolve(e.getKey());
					if (!e.getValue().equals(params.get(key))) {
						set(key, e.getValue());
						changed.put(e.getKey(), e.getValue());
					}
				}
				changed.putAll(follow(changed));
			}
		}
		if (!changed.isEmpty()) {
			inform(isRealData() ? "RealDataChanged" : "ConfigChanged", changed);
		}
		return response("SetParameterValuesResponse", faults.length() == 0 ? 0 : 1, null, faults.toString());
	}

	/** What the device itself changes after a setting, e.g. a robot that starts or stops cleaning. */
	private Map<String, String> follow(Map<String, String> changed) {
		Map<String, String> more = new LinkedHashMap<String, String>();
		if (!isRobot()) {
			return more;
		}
		String mode = params.get("D.RC.Mode");
		boolean cleaning = "1".equals(params.get("D.RC.Power")) && CLEANING_MODES.contains(mode);
		boolean wasCleaning = OFF_DOCK.equals(params.get("D.RC.ChargeStatus"));
		long now = System.currentTimeMillis() / 1000;
		if (cleaning && !wasCleaning) {
			set("D.RC.StartTime", "{\"time\":" + now + "}");
			set("D.RC.ChargeStatus", OFF_DOCK);
			set("D.RC.Area", "0");
			set("D.RC.Time", "0");
			x = 0;
			y = 0;
			step = 0;
			track.clear();
			more.put("D.RC.StartTime", params.get("D.RC.StartTime"));
			more.put("D.RC.ChargeStatus", OFF_DOCK);
		} else if (!cleaning && wasCleaning) {
			storeTrack(now);
			set("D.RC.EndTime", "{\"time\":" + now + "}");
			set("D.RC.Time", String.valueOf(now - startTime()));
			set("D.RC.ChargeStatus", CHARGING);
			more.put("D.RC.EndTime", params.get("D.RC.EndTime"));
			more.put("D.RC.ChargeStatus", CHARGING);
		}
		return more;
	}

	/**
	 * One step of the device's own life: a running purifier cleans the air and wears its filters,
	 * a stopped one lets the room's dust back in; a cleaning robot moves and drains its battery, a
	 * docked one charges. Changes are pushed as a RealDataChanged Inform.
	 */
	public void tick() {
		Map<String, String> changed = new LinkedHashMap<String, String>();
		synchronized (this) {
			if (isRobot()) {
				robotTick(changed);
			} else {
				int pm = Integer.parseInt(params.get("D.AP.PM25"));
				boolean on = "1".equals(params.get("D.AP.Power"));
				int next = on ? pm - pm * Integer.parseInt(params.get("D.AP.Speed")) / 10 : pm + (75 - pm) / 5;
				if (next != pm) {
					change(changed, "D.AP.PM25", String.valueOf(next));
				}
				if (on) {
					for (int i = 1; i <= 3; i++) {
						int left = Integer.parseInt(params.get("D.AP.Filter" + i + "Time"));
						if (left > 0) {
							change(changed, "D.AP.Filter" + i + "Time", String.valueOf(left - 1));
						}
					}
				}
			}
		}
		if (!changed.isEmpty() && online) {
			inform("RealDataChanged", changed);
		}
	}

	private void robotTick(Map<String, String> changed) {
		int battery = Integer.parseInt(params.get("D.RC.BatteryLife"));
		long now = System.currentTimeMillis() / 1000;
		if (OFF_DOCK.equals(params.get("D.RC.ChargeStatus"))) {
			// a boustrophedon path: 10 cells a row, then one row down
			step++;
			x = (step / 10) % 2 == 0 ? step % 10 : 9 - step % 10;
			y = step / 10;
			byte[] point = { (byte) step, (byte) (x * 30 >> 8), (byte) (x * 30), (byte) (y * 30 >> 8), (byte) (y * 30) };
			track.add(Base64.getEncoder().encodeToString(point));
			if (track.size() >= 10) {
				storeTrack(now);
			}
			change(changed, "D.RC.Area", String.valueOf(step * 9 / 100.0));
			change(changed, "D.RC.Time", String.valueOf(now - startTime()));
			if (battery > 0) {
				change(changed, "D.RC.BatteryLife", String.valueOf(battery - 1));
			}
			if (battery <= 1) {
				// low battery: back to the dock
				change(changed, "D.RC.Mode", "standby");
				changed.putAll(follow(changed));
			}
		} else if (battery < 100) {
			change(changed, "D.RC.BatteryLife", String.valueOf(battery + 1));
			change(changed, "D.RC.ChargeStatus", battery + 1 < 100 ? CHARGING : CHARGED);
		}
	}

	private void change(Map<String, String> changed, String key, String value) {
		set(key, value);
		changed.put(key, value);
	}

	private long startTime() {
		String start = params.get("D.RC.StartTime");
		return Long.parseLong(start.replaceAll("[^0-9]", ""));
	}

	private void storeTrack(long now) {
		if (!track.isEmpty()) {
			StringBuilder value = new StringBuilder();
			for (String point : track) {
				value.append(value.length() == 0 ? "" : "_").append(point);
			}
			String order = "{\"value\":\"" + value + "\"}";
			record("D.RC.Order", now, order);
			params.put("D.RC.Order", order);
			track.clear();
		}
	}

	/** Pushes an Inform with the given reason and values to every network the device is on. */
	public void inform(String reason, Map<String, String> values) {
		StringBuilder xml = new StringBuilder("<Inform><Seq>").append(nextSeq()).append("</Seq><Reason>").append(reason)
				.append("</Reason>");
		xml.append("ConfigChanged".equals(reason) ? "<ConfigChangedList>" : "<DataList>");
		for (Map.Entry<String, String> e : values.entrySet()) {
			struct(xml, e.getKey(), e.getValue());
		}
		xml.append("ConfigChanged".equals(reason) ? "</ConfigChangedList>" : "</DataList>").append("</Inform>");
		push(wrap(xml.toString()));
	}

	/** Pushes an Alarm Inform (text in UTF-8 Base64, time in seconds). */
	public void alarm(String text) {
		push(wrap("<Inform><Seq>" + nextSeq() + "</Seq><Reason>Alarm</Reason><Alarm><Text>"
				+ Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</Text><Time>"
				+ System.currentTimeMillis() / 1000 + "</Time></Alarm></Inform>"));
	}

	// an Inform's Seq: the device's JID local part and a number it never repeats
	private String nextSeq() {
		return jid.substring(0, jid.indexOf('@')) + "-" + seq.incrementAndGet();
	}

	private void push(String queryXml) {
		for (Link link : links) {
			link.push(this, queryXml);
		}
	}

	// reboot: off the network for a moment; a factory reset also forgets the settings and the router
	private void restartLater(final boolean reset) {
		Thread thread = new Thread("device restart " + jid) {
			public void run() {
				pause(300);
				setOnline(false);
				synchronized (WifiDevice.this) {
					if (reset) {
						String version = params.get(DEVICE_INFO + "SoftwareVersion");
						factoryDefaults();
						params.put(DEVICE_INFO + "SoftwareVersion", version);
					}
				}
				pause(700);
				if (!reset) {
					setOnline(true);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private String download(Element rpc) {
		final Map<String, String> info = new LinkedHashMap<String, String>();
		for (Node n = rpc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				info.put(((Element) n).getTagName(), n.getTextContent());
			}
		}
		if (info.get("URL") == null || info.get("URL").length() == 0) {
			return downloadResponse(9800, 0);
		}
		// "4 SlaveDev Firmware Upgrade Image": the image is for the slave board
		final boolean slave = String.valueOf(info.get("FileType")).contains("SlaveDev");
		Thread thread = new Thread("device firmware " + jid) {
			public void run() {
				boolean ok = upgrade(info.get("URL"), info.get("MD5"), info.get("Size"), slave);
				if (ok && info.get("SURL") != null && info.get("SURL").length() > 0) {
					upgrade(info.get("SURL"), info.get("SMD5"), info.get("SSize"), true);
				}
				if (ok) {
					restartLater(false);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return downloadResponse(slave ? 19801 : 9801, 0);
	}

	/**
	 * Downloads an image (status base+1 with the progress), checks its size and MD5, and flashes it
	 * (base+2); "done" when it took, base when it failed (base 9800 and done 0 for the device, 19800
	 * and 10000 for its slave board). The image's first line names what it is: "FIRMWARE type
	 * version" for the device, "SLAVE type version" for its slave board.
	 */
	private boolean upgrade(String url, String md5, String size, boolean slave) {
		int base = slave ? 19800 : 9800, done = slave ? 10000 : 0;
		set(DEVICE_INFO + "UpgradeStatus", "1");
		byte[] image;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			int total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n, reported = 0;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				int progress = total > 0 ? out.size() * 100 / total : 0;
				if (progress >= reported + 25) {
					reported = progress;
					push(wrap(downloadResponse(base + 1, progress)));
				}
			}
			in.close();
			image = out.toByteArray();
		} catch (Exception e) {
			return failed(base);
		}
		if ((size != null && size.length() > 0 && !String.valueOf(image.length).equals(size.trim()))
				|| (md5 != null && md5.length() > 0 && !CloudStore.md5(image).equalsIgnoreCase(md5.trim()))) {
			return failed(base);
		}
		String[] header = new String(image, 0, Math.min(image.length, 80), StandardCharsets.UTF_8).split("\n")[0].split(" ");
		if (header.length < 3 || !header[0].equals(slave ? "SLAVE" : "FIRMWARE")) {
			return failed(base);
		}
		for (int progress = 0; progress <= 100; progress += 50) {
			set(DEVICE_INFO + "UpgradeProgress", String.valueOf(progress));
			push(wrap(downloadResponse(base + 2, progress)));
			pause(100);
		}
		synchronized (this) {
			if (slave) {
				set(DEVICE_INFO + "SlaveDevList", slaveList(header[1], header[2]));
			} else {
				set(DEVICE_INFO + "SoftwareVersion", header[2]);
			}
			set(DEVICE_INFO + "UpgradeStatus", "0");
		}
		push(wrap(downloadResponse(done, 100)));
		return true;
	}

	private boolean failed(int base) {
		set(DEVICE_INFO + "UpgradeStatus", "2");
		push(wrap(downloadResponse(base, 0)));
		return false;
	}

	private static String downloadResponse(int status, int progress) {
		return "<DownloadResponse><Progress>" + progress + "</Progress><Status>" + status + "</Status></DownloadResponse>";
	}

	private String slaveList(String slaveType, String version) {
		return "[{\"Type\":\"" + slaveType + "\",\"Version\":\"" + version + "\",\"SN\":\"S" + deviceid + "\"}]";
	}

	private synchronized void factoryDefaults() {
		params.clear();
		aliases.clear();
		params.put(DEVICE_INFO + "Manufacturer", "Alnetro");
		params.put(DEVICE_INFO + "ModelName", isRobot() ? "RC" + type : "KJ" + type);
		params.put(DEVICE_INFO + "SerialNumber", deviceid);
		params.put(DEVICE_INFO + "SoftwareVersion", "1.0.3");
		params.put(DEVICE_INFO + "MACAddress", mac);
		params.put(DEVICE_INFO + "UpgradeStatus", "0");
		params.put(DEVICE_INFO + "UpgradeProgress", "0");
		params.put(WIFI_SSID, "");
		if (isRobot()) {
			params.put(DEVICE_INFO + "SlaveDevList", slaveList("60001", "1.0.0"));
			params.put("D.RC.Power", "1");
			params.put("D.RC.Reserve", "0");
			params.put("D.RC.ChargeStatus", CHARGED);
			params.put("D.RC.Mode", "standby");
			params.put("D.RC.BatteryLife", "100");
			params.put("D.RC.StartTime", "{\"time\":0}");
			params.put("D.RC.EndTime", "{\"time\":0}");
			params.put("D.RC.Order", "{\"value\":\"\"}");
			params.put("D.RC.Area", "0");
			params.put("D.RC.Time", "0");
			// the first generation's names for the same values
			aliases.put("Device.RobotCleaner.Power", "D.RC.Power");
			aliases.put("Device.RobotCleaner.Reservation", "D.RC.Reserve");
			aliases.put("Device.RobotCleaner.ChargingStatus", "D.RC.ChargeStatus");
			aliases.put("Device.RobotCleaner.Mode", "D.RC.Mode");
			aliases.put("Device.RobotCleaner.BatteryLife", "D.RC.BatteryLife");
		} else {
			params.put("D.AP.Power", "0");
			params.put("D.AP.Mode", "1");
			params.put("D.AP.Speed", "2");
			params.put("D.AP.PM25", "75");
			params.put("D.AP.Filter1Time", "2000");
			params.put("D.AP.Filter2Time", "4000");
			params.put("D.AP.Filter3Time", "8000");
			aliases.put("Device.AirPurifier.Power", "D.AP.Power");
			aliases.put("Device.AirPurifier.WorkingMode", "D.AP.Mode");
		}
		long now = System.currentTimeMillis() / 1000;
		for (Map.Entry<String, String> e : params.entrySet()) {
			// the track's history holds only tracks cleaned
			if (!e.getKey().equals("D.RC.Order")) {
				record(e.getKey(), now, e.getValue());
			}
		}
	}

	private String resolve(String name) {
		String key = aliases.get(name);
		return key != null ? key : name;
	}

	private static boolean writable(String key) {
		return key.equals("D.AP.Power") || key.equals("D.AP.Mode") || key.equals("D.AP.Speed") || key.equals("D.RC.Power")
				|| key.equals("D.RC.Reserve") || key.equals("D.RC.Mode");
	}

	private static boolean valid(String key, String value) {
		if (key.equals("D.RC.Reserve")) {
			return value != null;
		} else if (key.equals("D.RC.Mode")) {
			return ROBOT_MODES.contains(value);
		}
		String allowed = key.endsWith("Power") ? "01" : key.equals("D.AP.Speed") ? "1234" : "01234";
		return value != null && value.length() == 1 && allowed.contains(value);
	}

	private synchronized void set(String key, String value) {
		params.put(key, value);
		record(key, System.currentTimeMillis() / 1000, value);
	}

	private void record(String key, long time, String value) {
		List<Object[]> list = history.get(key);
		if (list == null) {
			list = new ArrayList<Object[]>();
			history.put(key, list);
		}
		list.add(new Object[] { time, value });
		if (list.size() > 2000) {
			list.remove(0);
		}
	}

	private static String response(String element, int status, String statusString, String content) {
		StringBuilder xml = new StringBuilder("<").append(element).append(">");
		if (content != null) {
			xml.append(content);
		}
		xml.append("<Status>").append(status).append("</Status>");
		if (statusString != null) {
			xml.append("<StatusString>").append(CloudStore.escape(statusString)).append("</StatusString>");
		}
		return xml.append("</").append(element).append(">").toString();
	}

	private static void struct(StringBuilder xml, String name, String value) {
		xml.append("<ParameterValueStruct><Name>").append(CloudStore.escape(name)).append("</Name><Value>")
				.append(CloudStore.escape(value)).append("</Value></ParameterValueStruct>");
	}

	private static void fault(StringBuilder xml, String name, int code, String text) {
		xml.append("<Fault><ParameterName>").append(CloudStore.escape(name)).append("</ParameterName><FaultCode>").append(code)
				.append("</FaultCode><FaultString>").append(text).append("</FaultString></Fault>");
	}

	static String wrap(String rpc) {
		return "<query xmlns=\"" + NS + "\">" + rpc + "</query>";
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		org.w3c.dom.NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	private static String text(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0).getTextContent();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
