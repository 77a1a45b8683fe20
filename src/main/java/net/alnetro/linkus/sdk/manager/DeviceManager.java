/*
 * Lets the app find, control and share devices over three channels: XMPP packets on the shared
 * connection, UPnP on the local network, and JSON posted over HTTP. The constructor builds every
 * listener, init attaches the XMPP ones, and start creates the ControlPoint and attaches the UPnP
 * ones, so start must run before any local search, subscription or control. Each UPnP device
 * carries a Base64 JSON model description whose jid becomes its LID in the local roster list, and
 * a successful event subscription maps the event SID to that LID so later notifications can be
 * attributed. Outgoing CWMP requests are routed per device to XMPP, to the local UPnP action, or
 * to a failure, and incoming informs from either channel are de-duplicated per LID before CWMP
 * listeners hear of them.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.crypto.CipherUtils;
import net.alnetro.linkus.sdk.bean.AuthedUser;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.bean.SlaveDeviceInfo;
import net.alnetro.linkus.helper.digest.Md5Util;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQProvider;
import net.alnetro.linkus.sdk.cwmprpc.Download;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;
import net.alnetro.linkus.sdk.cwmprpc.FactoryReset;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValues;
import net.alnetro.linkus.sdk.cwmprpc.GetParameterValuesResponse;
import net.alnetro.linkus.sdk.cwmprpc.Inform;
import net.alnetro.linkus.sdk.cwmprpc.Reboot;
import net.alnetro.linkus.sdk.cwmprpc.SetParameterValues;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;
import net.alnetro.linkus.sdk.http.WeixinHttpManagerImpl;
import net.alnetro.linkus.sdk.listener.CancelledAuthListener;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.listener.InviteControlDeviceListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;
import net.alnetro.linkus.sdk.listener.util.SuccessListenerList;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ControlResponse;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.device.USN;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceManager {

	private static final String rosterAuthUrl = HttpManagerImpl.BASE_URL + "/roster_auth/";
	private static final String firmwareUrl = HttpManagerImpl.BASE_URL + "/device_firmware/";
	private static final String rtDataUrl = HttpManagerImpl.BASE_URL + "/rt_data/";

	private static LinkusLogger logger = LinkusLogger.getLogger(DeviceManager.class.getSimpleName());

	private ControlPoint controlPoint;
	/**
	 * Only sendCwmprpcIQForResponse reads this flag; when false, that method lets SET requests
	 * through even for a roster item with read-only auth. sendCwmprpcIQ and sendLocalCwmprpcIQ
	 * check read-only auth whatever its value.
	 */
	private boolean authVerify = true;

	public void setAuthVerify(boolean b) {
		authVerify = b;
	}

	/**
	 * Holds the CWMP parameter paths read from devices and the argument keys put into a Download
	 * request. The keys starting with S carry the second firmware image in startFirmwareUpdate and
	 * are added only when that second image is given.
	 */
	public class CwmprpcIQPath {

		public static final String MANUFACTURER_KEY = "Device.DeviceInfo.Manufacturer";
		public static final String MODELNAME_KEY = "Device.DeviceInfo.ModelName";
		public static final String SERIALNUMBER_KEY = "Device.DeviceInfo.SerialNumber";
		public static final String SOFTWAREVERSION_KEY = "Device.DeviceInfo.SoftwareVersion";
		public static final String DEVICE_MAC_KEY = "Device.DeviceInfo.MACAddress";
		public final static String DEVICE_CONNECT_WIFI_SSID = "Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid";
		public static final String UPGRADE_STATUS_KEY = "Device.DeviceInfo.UpgradeStatus";
		public static final String UPGRADE_PROGRESS_KEY = "Device.DeviceInfo.UpgradeProgress";
		public static final String SLAVE_DEV_LIST_KEY = "Device.DeviceInfo.SlaveDevList";

		public static final String URL_KEY = "URL";
		public static final String FILETYPE_KEY = "FileType";
		public static final String USERNAME_KEY = "Username";
		public static final String PASSWORD_KEY = "Password";
		public static final String MD5_KEY = "MD5";
		public static final String SIZE_KEY = "Size";

		public static final String SURL_KEY = "SURL";
		public static final String SMD5_KEY = "SMD5";
		public static final String SSIZE_KEY = "SSize";
	}

	/**
	 * These four names must match what the device exposes: the service id and action name locate
	 * the UPnP control action, the content name is the argument that receives the request XML, and
	 * the response name is the tag used to cut the payload out of the reply.
	 */
	private static String cwmprpcServiceId = "urn:upnp-org:serviceId:cwmprpc1";
	private static String cwmprpcMethodName = "cwmprpcMethod";
	private static String cwmprpcContentName = "cwmprpcContent";
	private static String cwmprpcContentResponseName = "cwmprpcContentResponse";

	/**
	 * Filled only by UPnP discovery callbacks and emptied by stop. getAllLocalDeviceRosterItem
	 * hands out this same list, so a caller's changes alter the manager's state directly.
	 */
	private ArrayList<RosterItem> localRosterItems = new ArrayList<RosterItem>();
	/**
	 * Maps a UPnP event subscription id to the LID it was made for. subscribeLocalDevice fills it
	 * and eventListener reads it; notifications whose SID is absent are ignored.
	 */
	private Map<String, String> sidToLid = new HashMap<String, String>();
	/**
	 * One bounded queue per bare LID, holding recently seen informs so a repeat arriving over XMPP
	 * and UPnP, or twice on one channel, is delivered only once.
	 */
	private ConcurrentHashMap<String, ArrayBlockingQueue<Inform>> informQueues = new ConcurrentHashMap<String, ArrayBlockingQueue<Inform>>();

	/**
	 * Builds every listener up front but attaches none of them; init registers the XMPP listeners
	 * and start registers the UPnP ones. The four listener lists are created at the end, and the
	 * callbacks only touch them when packets arrive, which happens after construction.
	 */
	public DeviceManager() {
		/**
		 * 收到设备邀约listener
		 */
		presenceListener = new PacketListener() {
			// Only subscribe presences carrying both a deviceid and an inviter uid count as an
			// invitation; ordinary subscription requests without them fall through. The sender's
			// bare address becomes the device LID, and the presence password is copied so the
			// invitee can later answer with acceptDeviceControlInvite.
			public void processPacket(Packet arg0) {
				Presence presence = (Presence) arg0;
				if (presence.getType() == Presence.Type.subscribe && presence.getDeviceid() != null && presence.getInviteUid() != null) {
					DeviceQrInfo deviceQrInfo = new DeviceQrInfo();
					deviceQrInfo.LID = StringUtils.parseBareAddress(presence.getFrom());
					deviceQrInfo.deviceid = presence.getDeviceid();
					deviceQrInfo.password = presence.getPassword();
					if (inviteControlListeners != null) {
						for (InviteControlDeviceListener l : inviteControlListeners) {
							l.onInvite(deviceQrInfo, presence.getDevNickname(), presence.getInviteUid(),
									presence.getInviteNickname(), presence.getAuth());
						}
					}
				}
			}
		};

		/**
		 * 收到设备授权被取消监听
		 */
		messageListener = new PacketListener() {
			// init's FromContainsFilter matches only a substring of the sender, so the exact bare
			// address is compared here, case-insensitively, before the body is trusted as JSON.
			public void processPacket(Packet packet) {
				if (!"10000@im.example".equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()))) {
					return;
				}
				String body = ((Message) packet).getBody();
				try {
					JSONObject json = new JSONObject(body);
					String textType = json.optString("text_type");
					// Only text_type "2" is handled; every other type is silently ignored.
					if ("2".equals(textType)) {
						// getString throws JSONException when a key is absent, so a message
						// missing any of the four fields is logged by the outer catch and no
						// listener is called.
						String devNickname = json.getString("dev_nickname");
						if (devNickname != null) {
							try {
								// The nicknames arrive Base64-encoded UTF-8; if decoding fails,
								// the raw field value is kept and still passed to listeners.
								devNickname = new String(StringUtils.decodeBase64(devNickname), "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						String releaseNickname = json.getString("release_nickname");
						if (releaseNickname != null) {
							try {
								releaseNickname = new String(StringUtils.decodeBase64(releaseNickname), "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						String devUid = json.getString("dev_uid");
						String releaseUid = json.getString("release_uid");
						if (cancelledAuthListeners != null) {
							for (CancelledAuthListener l : cancelledAuthListeners) {
								l.beCancelled(devUid, devNickname, releaseUid, releaseNickname);
							}
						}
					}
				} catch (JSONException e) {
					logger.e(e);
				}
			}
		};

		deviceChangeListener = new DeviceChangeListener() {

			// Devices whose model description does not parse, or whose jid is empty, are skipped.
			// A known LID only has its devicetype refreshed on the stored item, yet listeners
			// receive the newly parsed item, not the stored one.
			public void deviceAdded(Device device) {
				RosterItem rosterItem = parseRosterItemFromDevice(device);
				if (rosterItem != null && rosterItem.LID.length() > 0) {
					logger.i("deviceAdded:" + rosterItem.LID);
					boolean find = false;
					// The loop keeps scanning after a match, so every stored item with this LID
					// gets the new devicetype.
					for (RosterItem existItem : localRosterItems) {
						if (existItem.LID.equals(rosterItem.LID)) {
							find = true;
							existItem.devicetype = rosterItem.devicetype;
						}
					}
					if (!find) {
						localRosterItems.add(rosterItem);
					}
					for (int i = 0, size = rosterItemListeners.size(); i < size; i++) {
						rosterItemListeners.get(i).rosterItemAdded(rosterItem);
					}
				}
			}

			// Unlike the add and update paths, there is no empty-LID check here, but an empty LID
			// can never have been stored.
			public void deviceRemoved(Device device) {
				RosterItem rosterItem = parseRosterItemFromDevice(device);
				if (rosterItem != null) {
					logger.i("deviceRemoved:" + rosterItem.LID);
					for (RosterItem existItem : localRosterItems) {
						if (existItem.LID.equals(rosterItem.LID)) {
							// Removing from the list inside a for-each loop is only allowed
							// because the break follows at once; continuing the loop would throw
							// ConcurrentModificationException.
							localRosterItems.remove(existItem);
							notifyRosterItemRemoved(rosterItem);
							break;
						}
					}
				}
			}

			// Same merge rule as deviceAdded, differing only in firing rosterItemUpdated, so an
			// update for an unseen LID still adds it to the local list.
			public void deviceUpdated(Device device) {
				RosterItem rosterItem = parseRosterItemFromDevice(device);
				if (rosterItem != null && rosterItem.LID.length() > 0) {
					logger.i("deviceUpdated:" + rosterItem.LID);
					boolean find = false;
					for (RosterItem existItem : localRosterItems) {
						if (existItem.LID.equals(rosterItem.LID)) {
							find = true;
							existItem.devicetype = rosterItem.devicetype;
						}
					}
					if (!find) {
						localRosterItems.add(rosterItem);
					}
					for (int i = 0, size = rosterItemListeners.size(); i < size; i++) {
						rosterItemListeners.get(i).rosterItemUpdated(rosterItem);
					}
				}
			}
		};

		searchResponseListener = new SearchResponseListener() {

			// Only root-device responses are considered. The USN is reduced to its UDN and looked
			// up among devices the ControlPoint already knows; an unknown device is ignored here,
			// and a known one is replayed through deviceAdded so listeners hear of it again.
			public void deviceSearchResponseReceived(SSDPPacket packet) {
				if (packet.isRootDevice() != true) {
					return;
				}
				logger.i("deviceSearchResponseReceived: 1" + packet);
				String usn = packet.getUSN();
				String udn = USN.getUDN(usn);
				logger.i("deviceSearchResponseReceived: 2" + udn);
				Device device = controlPoint.getDevice(udn);
				if (device != null) {
					logger.i("deviceSearchResponseReceived: 3" + packet);
					deviceChangeListener.deviceAdded(device);
				}
			}

		};

		cwmprpcIQListeners = new SuccessListenerList<CwmprpcIQ>();

		cwmprpcIQPacketListener = new PacketListener() {

			// A download response means a firmware update reply, which goes to every firmware
			// listener without any de-duplication. Anything else is treated as a possible inform
			// and reaches CWMP listeners only when offerInform accepts it.
			public void processPacket(Packet arg0) {
				CwmprpcIQ iq = (CwmprpcIQ) arg0;
				String lid = StringUtils.parseBareAddress(iq.getFrom());
				DownloadResponse downloadResponse = iq.downloadResponse;
				if (downloadResponse != null) {
					for (DeviceFirmwareUpdateListener l : firmwareUpdateListeners) {
						l.onResponse(lid, downloadResponse);
					}
				} else {
					if (offerInform(lid, iq.inform)) {
						cwmprpcIQListeners.notfiyOnSuccess(iq);
					}
				}
			}
		};

		eventListener = new EventListener() {

			// Notifications are attributed by SID; an SID that subscribeLocalDevice never recorded
			// is dropped. Splitting on the inform tag name expects exactly three pieces, open and
			// close tag, for example "<cwmprpcInform>X</cwmprpcInform>" gives "<", ">X</", ">",
			// and trimming the first character and last two of the middle piece leaves "X".
			public void eventNotifyReceived(String sid, String fullData) {
				String lid = sidToLid.get(sid);
				if (lid != null) {
					String[] arrayString = fullData.split(DeviceManager.cwmprpcInformName);
					if (arrayString.length == 3 && arrayString[1].startsWith(">") && arrayString[1].endsWith("</")) {
						String data = arrayString[1].substring(1, arrayString[1].length() - 2);
						logger.i("eventNotifyReceived:" + data);
						try {
							// Parse failures are only logged, so a malformed notification is
							// dropped without reaching any listener.
							CwmprpcIQ iq = (CwmprpcIQ) new CwmprpcIQProvider().parseIQ(data);
							if (iq != null) {
								iq.setFrom(sidToLid.get(sid));
								if (offerInform(iq.getFrom(), iq.inform)) {
									cwmprpcIQListeners.notfiyOnSuccess(iq);
								}
							}
						} catch (Exception e) {
							logger.e(e);
						}
					}
				}
			}
		};

		firmwareUpdateListeners = new ListenerList<DeviceFirmwareUpdateListener>();
		rosterItemListeners = new ListenerList<RosterItemListener>();
		inviteControlListeners = new ListenerList<InviteControlDeviceListener>();
		cancelledAuthListeners = new ListenerList<CancelledAuthListener>();
	}

	/**
	 * Must run once the XMPP connection exists and before devices send invites, informs or
	 * revocations, because this is the only place those listeners are attached. The Context
	 * argument is not used.
	 */
	public void init(Context mContext) {
		ConnectionManager.getConnection().addPacketListener(presenceListener,
				new PacketTypeFilter(org.jivesoftware.smack.packet.Presence.class));
		ConnectionManager.getConnection().addPacketListener(cwmprpcIQPacketListener, new PacketTypeFilter(CwmprpcIQ.class));
		// Revocation messages need both a Message type and a sender containing the service
		// account; messageListener narrows this further to an exact address.
		ConnectionManager.getConnection().addPacketListener(
				messageListener,
				new AndFilter(new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class), new FromContainsFilter(
						"10000@im.example")));
	}

	private PacketListener presenceListener;
	private PacketListener messageListener;

	/**
	 * Detaches the three XMPP listeners and the UPnP event listener, then calls stop to clear
	 * discovery state before normal finalization. It reads controlPoint directly, so it assumes
	 * start has run at least once.
	 */
	@Override
	protected void finalize() throws Throwable {
		ConnectionManager.getConnection().removePacketListener(presenceListener);
		ConnectionManager.getConnection().removePacketListener(cwmprpcIQPacketListener);
		controlPoint.removeEventListener(eventListener);
		ConnectionManager.getConnection().removePacketListener(messageListener);
		stop();
		super.finalize();
	}

	/**
	 * Field separator for the QR payload; split in decodeDeviceInfo escapes it because "|" means
	 * alternation in a regex.
	 */
	private static final String sep = "|";
	/**
	 * Placeholder extension appended in decodeDeviceInfo when the payload ends with the separator,
	 * so the fifth field still exists after split.
	 */
	private static final String extInfo = "{}";
	/**
	 * The same key is passed to CipherUtils by encodeDeviceQrCode and decodeDeviceInfo, so both
	 * must stay in step for codes to round-trip.
	 */
	private static final String qrEncodedKey = "QR_CODE_KEY_HERE";

	// 获得加密字符串 | 设备类型|LID|deviceid|password|ext_info
	public String encodeDeviceQrCode(DeviceQrInfo deviceQrInfo) {
		// Returns null when the info or its LID is null. Any other null field is appended by
		// StringBuilder as the text "null", and the field order must match the order
		// decodeDeviceInfo reads back.
		String encodeData = null;
		if (deviceQrInfo != null && deviceQrInfo.LID != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(deviceQrInfo.devicetype).append(sep);
			builder.append(deviceQrInfo.LID).append(sep);
			builder.append(deviceQrInfo.deviceid).append(sep);
			builder.append(deviceQrInfo.password).append(sep);
			builder.append(deviceQrInfo.extension);
			encodeData = CipherUtils.encrypt(builder.toString(), qrEncodedKey);
		}
		return encodeData;
	}

	// 解密 | 设备类型|LID|deviceid|password|extInfo
	public DeviceQrInfo decodeDeviceInfo(String decodeData) {
		// Returns null for empty input and for any payload that fails to split into five fields,
		// because the outer catch turns the resulting exception into a null result.
		if (decodeData == null || decodeData.length() == 0) {
			return null;
		}
		DeviceQrInfo deviceInfo = null;
		String original = CipherUtils.decrypt(decodeData, qrEncodedKey);
		logger.i("decode device result received");
		try {
			// A leading separator means an empty device type; prefixing "0" makes parseInt
			// succeed, giving devicetype 0, which isDeviceRoster treats as not a device.
			if (original.startsWith(sep)) {
				original = "0" + original;
			}
			// String.split drops trailing empty strings, so "3|L|D|P|" would yield only four
			// pieces and strings[4] would throw; appending "{}" turns it into "3|L|D|P|{}" with
			// extension "{}".
			if (original.endsWith(sep)) {
				original = original + extInfo;
			}
			String[] strings = original.split("\\" + sep);
			deviceInfo = new DeviceQrInfo();
			try {
				// A non-numeric type is only printed, leaving devicetype at its default, while the
				// other four fields are still filled.
				deviceInfo.devicetype = Integer.parseInt(strings[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			deviceInfo.LID = strings[1];
			deviceInfo.deviceid = strings[2];
			deviceInfo.password = strings[3];
			deviceInfo.extension = strings[4];
		} catch (Exception e) {
			deviceInfo = null;
			logger.e(e);
		}
		return deviceInfo;
	}

	/**
	 * Sends a subscribe presence to the device carrying its id and password from the QR info; the
	 * owner flag is set on the presence only when true. A null argument sends nothing.
	 */
	public void subscribeDevice(DeviceQrInfo deviceQrInfo, boolean owner) throws LinkusException {
		if (deviceQrInfo != null) {
			logger.e("添加设备为好友");
			org.jivesoftware.smack.packet.Presence presence = new org.jivesoftware.smack.packet.Presence(Presence.Type.subscribe);
			presence.setTo(deviceQrInfo.LID);
			presence.setDeviceid(deviceQrInfo.deviceid);
			presence.setPassword(deviceQrInfo.password);
			if (owner) {
				presence.setOwner(owner);
			}
			ConnectionManager.getAuthenticatedConnection().sendPacket(presence);
		}
	}

	public void subscribeDevice(DeviceQrInfo deviceQrInfo) throws LinkusException {
		subscribeDevice(deviceQrInfo, false);
	}

	public ArrayList<RosterItem> getAllLocalDeviceRosterItem() {
		return localRosterItems;
	}

	private ListenerList<InviteControlDeviceListener> inviteControlListeners;

	public void addInviteControlDeviceListener(InviteControlDeviceListener listener) {
		inviteControlListeners.add(listener);
	}

	public void removeInviteControlDeviceListener(InviteControlDeviceListener listener) {
		inviteControlListeners.remove(listener);
	}

	/**
	 * Any positive devicetype counts as a device; zero, as produced from a QR code with an empty
	 * type, does not.
	 */
	public static boolean isDeviceRoster(RosterItem item) {
		return item.devicetype > 0;
	}

	/**
	 * Compares against LIDs found by UPnP discovery, so it only answers whether the device is
	 * visible on the local network right now, not whether it is in the account roster.
	 */
	public boolean isLocalDevice(String lid) {
		for (RosterItem item : localRosterItems) {
			if (item.LID.equals(lid)) {
				return true;
			}
		}
		return false;
	}

	private SearchResponseListener searchResponseListener;
	private DeviceChangeListener deviceChangeListener;

	private boolean started;

	/**
	 * Creates the ControlPoint and attaches the listeners only on first call, so repeated calls
	 * never register listeners twice. Before each real start, stop clears any earlier discovery
	 * state; started becomes true only when the ControlPoint reports success, and an exception
	 * leaves it false.
	 */
	public synchronized void start() {
		if (controlPoint == null) {
			controlPoint = new ControlPoint();
			// Sets how often the ControlPoint checks for devices that have gone silent; expiry
			// reaches this class through deviceRemoved.
			controlPoint.setExpiredDeviceMonitoringInterval(10);
			controlPoint.addDeviceChangeListener(deviceChangeListener);
			controlPoint.addSearchResponseListener(searchResponseListener);
			controlPoint.addEventListener(eventListener);
		}
		if (started == false) {
			stop();
			try {
				if (controlPoint.start()) {
					started = true;
				}
			} catch (Exception e) {
				logger.w(e);
				started = false;
			}
		}
	}

	/**
	 * Listeners are told about each local device before the list is cleared, so the UI can drop
	 * them. The ControlPoint's device list, the SID map and the inform queues are emptied with it,
	 * so subscriptions must be made again after the next start.
	 */
	public synchronized void stop() {
		if (controlPoint != null) {
			controlPoint.stop();
			for (RosterItem item : localRosterItems) {
				notifyRosterItemRemoved(item);
			}
			controlPoint.getDeviceList().clear();
			localRosterItems.clear();
			sidToLid.clear();
			informQueues.clear();
			started = false;
		}
	}

	/**
	 * Runs on the TaskEngine so the network search does not block the caller. When the
	 * ControlPoint has not started it is started instead of searched; this reads controlPoint
	 * without a null check, so start must have been called first.
	 */
	public void search() {
		TaskEngine.getInstance().submit(new Runnable() {
			public void run() {
				if (started) {
					controlPoint.search();
				} else {
					controlPoint.start();
				}
			}
		});
	}

	public void unSubscibeLocalDevice() {
		if (started) {
			controlPoint.unsubscribe();
		}
	}

	/**
	 * Fire-and-forget send: read-only auth blocks SET requests; a roster item that is available or
	 * an HTTP device gets the packet over XMPP without waiting; a locally discovered device is
	 * sent over UPnP and its reply is passed straight to CWMP listeners. For an unreachable device
	 * a SET throws -1015 while a GET is dropped without error.
	 */
	public void sendCwmprpcIQ(CwmprpcIQ iq, DeviceQrInfo deviceInfo) throws LinkusException {
		if (iq == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		} else if (iq.getTo() == null || iq.getTo().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getTo() is null");
		} else if (iq.getFrom() == null || iq.getFrom().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getFrom() is null");
		}
		// The roster is looked up by the bare address, so a full JID with a resource still finds
		// the device.
		RosterItem item = ManagerFactory.getRosterManager().getRosterItem(StringUtils.parseBareAddress(iq.getTo()));
		if (item != null && item.isAuthRead() && iq.getType() == IQ.Type.SET) {
			throw new LinkusException(-1018);
		} else if (item != null && (PresenceManager.isAvailable(item) || item.isHTTPDevice())) {
			logger.e("sendXmppPacket....");
			ConnectionManager.getAuthenticatedConnection().sendPacket(iq);
		} else if (ManagerFactory.getDeviceManager().isLocalDevice(iq.getTo())) {
			logger.e("sendDLMPControl....");
			// The local route authenticates with deviceid plus password, so both must be present;
			// otherwise it throws -1019 before any UPnP traffic.
			if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.deviceid) || TextUtils.isEmpty(deviceInfo.password)) {
				throw new LinkusException(-1019);
			}
			CwmprpcIQ node = ManagerFactory.getDeviceManager().sendLocalCwmprpcIQ(iq, deviceInfo);
			cwmprpcIQListeners.notfiyOnSuccess(node);
		} else {
			logger.e("device invisible , sendXmppPacket intercept....");
			if (iq.getType() == IQ.Type.SET) {
				throw new LinkusException(-1015);
			}
		}
	}

	/**
	 * Blocking counterpart of sendCwmprpcIQ that returns the device's reply. Unlike sendCwmprpcIQ,
	 * the device must already be in the roster, a GET to an unreachable device also throws -1015,
	 * and the read-only check can be turned off through authVerify.
	 */
	public CwmprpcIQ sendCwmprpcIQForResponse(CwmprpcIQ iq, DeviceQrInfo deviceInfo) throws LinkusException {
		if (iq == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		} else if (iq.getTo() == null || iq.getTo().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getTo() is null");
		} else if (iq.getFrom() == null || iq.getFrom().length() == 0) {
			throw new NullPointerException("CwmprpcIQ.getFrom() is null");
		}
		RosterItem item = ManagerFactory.getRosterManager().getRosterItem(iq.getTo());
		if (item == null) {
			throw new LinkusException(-1015, "Device list does not contain the device");
		}
		if (authVerify && item != null && item.isAuthRead() && iq.getType() == IQ.Type.SET) {
			throw new LinkusException(-1018);
		}
		CwmprpcIQ node = null;
		if (item != null && (PresenceManager.isAvailable(item) || item.isHTTPDevice())) {
			logger.e("sendXmppPacket....");
			// The collector is created before sending so a reply that arrives at once is not
			// missed; it matches by packet id and is cancelled after one wait of the Smack reply
			// timeout.
			PacketCollector collector = ConnectionManager.getAuthenticatedConnection().createPacketCollector(
					new PacketIDFilter(iq.getPacketID()));
			ConnectionManager.getAuthenticatedConnection().sendPacket(iq);
			Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (result == null) {
				logger.w("No response from server on status set.");
				// No reply within the timeout gives -1014; an error reply is rethrown with the
				// server's own error code and message.
				throw new LinkusException(-1014);
			} else if (result.getError() != null) {
				logger.w("response error : " + result.getError().getMessage());
				throw new LinkusException(result.getError().getCode(), result.getError().getMessage());
			}
			node = (CwmprpcIQ) result;
		} else if (ManagerFactory.getDeviceManager().isLocalDevice(iq.getTo())) {
			logger.e("sendDLMPControl....");
			if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.deviceid) || TextUtils.isEmpty(deviceInfo.password)) {
				throw new LinkusException(-1019);
			}
			node = sendLocalCwmprpcIQ(iq, deviceInfo);
		} else {
			logger.e("device invisible , sendXmppPacket intercept....");
			throw new LinkusException(-1015);
		}
		return node;
	}

	/**
	 * Performs one synchronous UPnP control call: the device is found by LID, the request XML is
	 * wrapped with an authentication hash and posted to the cwmprpc action, and the reply payload
	 * is parsed back into a CwmprpcIQ whose from is the LID. A missing device, service or action,
	 * or a failed post, all throw -1015.
	 */
	private CwmprpcIQ sendLocalCwmprpcIQ(CwmprpcIQ iq, DeviceQrInfo deviceQrInfo) throws LinkusException {
		if (iq == null) {
			throw new NullPointerException("CwmprpcIQ is null");
		} else if (deviceQrInfo == null || deviceQrInfo.LID == null) {
			throw new NullPointerException("DeviceInfo is null");
		}

		String LID = deviceQrInfo.LID;

		Device device = findLocalDevice(LID);
		if (device == null) {
			throw new LinkusException(-1015);
		}
		RosterItem item = ManagerFactory.getRosterManager().getRosterItem(deviceQrInfo.LID);
		if (item != null && item.isAuthRead() && iq.getType() == IQ.Type.SET) {
			throw new LinkusException(-1018);
		}
		Service service = device.getService(cwmprpcServiceId);
		if (service == null) {
			throw new LinkusException(-1015);
		}

		Action action = service.getAction(cwmprpcMethodName);
		if (action == null) {
			throw new LinkusException(-1015);
		}

		// The hash is the MD5 of deviceid followed by password; if hashing throws, the empty
		// string is sent in its place.
		String hashData = "";
		try {
			hashData = Md5Util.md5(deviceQrInfo.deviceid + deviceQrInfo.password);
		} catch (Exception e) {
			logger.e(e);
		}
		String cwmpXml = String.format(
				"<CwmprpcAuthentication><DeviceInfo>%s</DeviceInfo>%s</CwmprpcAuthentication>",
				hashData,
				iq.getChildElementXML());
		action.setArgumentValue(cwmprpcContentName, cwmpXml);
		logger.i(String.format("sendDLMPControl, to device %s, cwmp=%s", deviceQrInfo.LID,
				iq.getChildElementXML()));
		if (action.postControlAction() == false) {
			logger.i("sendDLMPControl failed");
			throw new LinkusException(-1015);
		}
		ControlResponse response = action.getControlResponse();
		String content = "";
		try {
			content = new String(response.getContent(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.e(e);
		}
		// Same three-piece split as eventListener, using the response tag name; when the reply
		// does not match that shape, the whole content is handed to the parser unchanged.
		String[] arrayString = content.split(cwmprpcContentResponseName);
		if (arrayString.length == 3 && arrayString[1].startsWith(">") && arrayString[1].endsWith("</")) {
			content = arrayString[1].substring(1, arrayString[1].length() - 2);
		}
		logger.i(String.format("sendDLMPControl response = %s", content));
		CwmprpcIQ node = (CwmprpcIQ) new CwmprpcIQProvider().parseIQ(content);
		node.setFrom(deviceQrInfo.LID);
		return node;
	}

	/**
	 * Sets one parameter with a SET request and waits for the reply. A null deviceInfo is passed,
	 * so the device must be reachable over XMPP or the call fails.
	 */
	public void sendSetParameterValue(String from, String to, String name, Object val) throws LinkusException {
		if (TextUtils.isEmpty(name)) {
			throw new NullPointerException("key is null");
		} else if (val == null) {
			throw new NullPointerException("value is null");
		}
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.SET);
		iq.setParameterValues = new SetParameterValues();
		iq.setParameterValues.putParamter(name, val);

		CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, null);
		node.readSetParameterValuesResponse();
	}

	/**
	 * An empty map returns without any request. The caller's map is installed as the parameter
	 * list itself, not a copy.
	 */
	public void sendSetParameterValues(String from, String to, HashMap<String, Object> values) throws LinkusException {
		if (values == null) {
			throw new NullPointerException("values is null");
		} else if (values.size() == 0) {
			return;
		} else {
			CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.SET);
			iq.setParameterValues = new SetParameterValues();
			iq.setParameterValues.parameterList = values;

			CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, null);
			node.readSetParameterValuesResponse();
		}
	}

	/**
	 * Returns the value the reply holds for that one name, which is whatever getParameter yields
	 * when the device omits it.
	 */
	public String sendGetParameterValue(String from, String to, String name) throws LinkusException {
		if (TextUtils.isEmpty(name)) {
			throw new NullPointerException("key is null");
		}
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.GET);
		iq.getParameterValues = new GetParameterValues();
		iq.getParameterValues.addParamter(name);

		CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, null);
		return node.readGetParameterValuesResponse().getParameter(name);
	}

	/**
	 * A zero-length key array still sends a GET with no parameters. The result map comes straight
	 * from the reply's parameters.
	 */
	public HashMap<String, String> sendGetParameterValues(String from, String to, String... keys) throws LinkusException {
		if (keys == null) {
			throw new NullPointerException("keys is null");
		}
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.GET);
		iq.getParameterValues = new GetParameterValues();
		for (int i = 0; i < keys.length; i++) {
			iq.getParameterValues.addParamter(keys[i]);
		}
		CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, null);
		return node.readGetParameterValuesResponseParameters();
	}

	/**
	 * Delegates to sendGetRealDatas with a single key, so a path the server does not return gives
	 * null.
	 */
	public String sendGetRealData(String LID, String key) throws LinkusException {
		if (TextUtils.isEmpty(key)) {
			throw new NullPointerException("key is null");
		}
		return sendGetRealDatas(LID, key).get(key);
	}

	/**
	 * Fetches values through the HTTP API instead of the device, but still requires the LID to be
	 * in the roster. The request body is {"dev_jid":LID,"path":[keys]} and the reply is an array
	 * of {path,data} objects; each entry needs both fields, and any JSON problem becomes -1003.
	 */
	public HashMap<String, String> sendGetRealDatas(String LID, String... keys) throws LinkusException {
		if (TextUtils.isEmpty(LID)) {
			throw new NullPointerException("LID is null");
		}
		if (keys == null) {
			throw new NullPointerException("keys is null");
		}

		RosterItem item = ManagerFactory.getRosterManager().getRosterItem(LID);
		if (item == null) {
			throw new LinkusException(-1015, "Device list does not contain the device");
		}

		RequestParameters params = HttpManagerImpl.getBaseParamter();
		JSONObject json = new JSONObject();
		try {
			json.put("dev_jid", LID);
			JSONArray array = new JSONArray();
			for (String string : keys) {
				array.put(string);
			}
			json.put("path", array);
			String result = HttpManagerImpl.getInstance().postJson(rtDataUrl + "fetch", params, json.toString());
			JSONArray jsonArray = new JSONArray(result);
			HashMap<String, String> tmp = new HashMap<String, String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				tmp.put(jsonObject.getString("path"), jsonObject.getString("data"));
			}
			return tmp;
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(-1003);
		}
	}

	/**
	 * Subscribes to the device's UPnP events for the cwmprpc service and returns whether that
	 * succeeded. A null argument is not handled here, unlike in subscribeLocalDeviceAsync.
	 */
	public boolean subscribeLocalDevice(DeviceQrInfo deviceQrInfo) {
		String LID = deviceQrInfo.LID;
		boolean subscribed = false;
		// findLocalDevice may return null, and the service is then treated as missing.
		Device device = findLocalDevice(LID);
		Service service = device == null ? null : device.getService(cwmprpcServiceId);
		if (service == null) {
			logger.e("setvice is null, subscribe failed!");
		} else {
			String hashData = deviceQrInfo.deviceid + deviceQrInfo.password;
			try {
				hashData = Md5Util.md5(hashData);
				// The event subscription URI is set on the shared ControlPoint to "/" plus the MD5
				// of deviceid and password, and must be set before subscribe so that this request
				// carries it.
				controlPoint.setEventSubURI("/" + hashData);
				subscribed = controlPoint.subscribe(service);
				if (subscribed == false) {
					logger.i("subscribeToDevice failed! " + deviceQrInfo.LID);
				} else {
					logger.i("subscribeToDevice success:" + deviceQrInfo.LID);
					// Recording SID to LID here is what lets eventListener attribute later
					// notifications; a failed subscribe leaves no mapping.
					sidToLid.put(service.getSID(), deviceQrInfo.LID);
				}
			} catch (Exception e) {
				logger.e("subscribeToDevice failed!" + e);
			}
		}
		return subscribed;
	}

	/**
	 * Runs subscribeLocalDevice on the TaskEngine and discards its result; a null argument does
	 * nothing.
	 */
	public void subscribeLocalDeviceAsync(final DeviceQrInfo deviceQrInfo) {
		if (deviceQrInfo != null) {
			Runnable r = new Runnable() {
				public void run() {
					subscribeLocalDevice(deviceQrInfo);
				}
			};
			TaskEngine.getInstance().submit(r);
		}
	}

	/**
	 * False when the device is not discovered or lacks the cwmprpc service; otherwise it reports
	 * what the service says.
	 */
	public boolean isLocalDeviceSubscribed(String LID) {
		boolean isSubscribed = false;
		Device device = findLocalDevice(LID);
		if (device != null) {
			Service service = device.getService(cwmprpcServiceId);
			if (service != null) {
				isSubscribed = service.isSubscribed();
			}
		}
		return isSubscribed;
	}

	/**
	 * Scans the ControlPoint's device list in order and returns the first device whose decoded
	 * model description carries this LID. Returns null before start has created the ControlPoint.
	 */
	private Device findLocalDevice(String LID) {
		Device localDevice = null;
		if (controlPoint != null) {
			DeviceList deviceList = controlPoint.getDeviceList();
			int size = deviceList.size();
			for (int i = 0; i < size; i++) {
				Device device = deviceList.getDevice(i);
				String modelDescription = device.getModelDescription();
				String lid = parseLidFromModelDescription(modelDescription);
				if (lid != null && lid.equals(LID)) {
					localDevice = device;
					break;
				}
			}
		}
		return localDevice;
	}

	/**
	 * The model description is Base64 (no line wraps) of a JSON object; only its jid is kept.
	 * Empty input or JSON lacking jid or an integer devicetype yields null.
	 */
	private static String parseLidFromModelDescription(String s) {
		String lid = null;
		if (s != null && s.length() > 0) {
			logger.i("deviceUpdated: location" + s);
			String json = new String(Base64.decode(s, Base64.NO_WRAP));
			logger.i("deviceUpdated: json" + json);
			try {
				RosterItem item = parseLocalRosterItem(json);
				if (item != null) {
					lid = item.LID;
				}
			} catch (LinkusException e) {
				logger.e(e);
			}
		}
		return lid;
	}

	/**
	 * Linear search of the discovered devices by exact LID; null when none matches.
	 */
	public RosterItem getLocalDeviceRoster(String LID) {
		RosterItem rosterItem = null;
		for (RosterItem item : localRosterItems) {
			if (item.LID.equals(LID)) {
				rosterItem = item;
				break;
			}
		}
		return rosterItem;
	}

	/**
	 * Every exception, including a bad Base64 description, is logged and turned into null, which
	 * the discovery callbacks treat as "skip this device".
	 */
	private static RosterItem parseRosterItemFromDevice(Device device) {
		String modelDescription = device.getModelDescription();
		RosterItem rosterItem = null;
		try {
			String mode = new String(Base64.decode(modelDescription, Base64.NO_WRAP));
			logger.i("deviceUpdated: json" + mode + "-----" + device.getLocation());
			rosterItem = parseLocalRosterItem(mode);
		} catch (Exception e) {
			logger.i(e);
		}
		return rosterItem;
	}

	/**
	 * The JSON needs both "jid" and an integer "devicetype"; either missing gives LinkusException
	 * -1003 wrapping the JSONException.
	 */
	public static RosterItem parseLocalRosterItem(String json) throws LinkusException {
		try {
			JSONObject jsonObject = new JSONObject(json);
			String jid = jsonObject.getString("jid");
			int devicetype = jsonObject.getInt("devicetype");
			RosterItem item = new RosterItem(jid);
			item.devicetype = devicetype;
			return item;
		} catch (JSONException e) {
			throw new LinkusException(-1003, e);
		}
	}

	public void addCwmprpcIQListener(SuccessListener<CwmprpcIQ> listener) {
		cwmprpcIQListeners.add(listener);
	}

	public void removeCwmprpcIQListener(SuccessListener<CwmprpcIQ> listener) {
		cwmprpcIQListeners.remove(listener);
	}

	/**
	 * Per-device limit on remembered informs; once reached, the oldest entry is discarded to make
	 * room.
	 */
	private static final int maxCapacity = 100;

	// 丢弃重复的 inform，队列满时淘汰最旧的
	private boolean offerInform(String lid, Inform inform) {
		// Returns true when the inform should be delivered. Informs that are null or have no seq
		// always pass, since they cannot be matched; others pass only if no equal inform, by
		// Inform's equals, is already queued for this LID.
		boolean success = true;
		if (inform != null && inform.seq != null && inform.seq.length() != 0) {
			// Reducing to the bare address lets informs from XMPP (full JID) and from UPnP events
			// (LID) share one queue per device.
			lid = StringUtils.parseBareAddress(lid);
			ArrayBlockingQueue<Inform> queue = informQueues.get(lid);
			if (queue == null) {
				queue = new ArrayBlockingQueue<Inform>(maxCapacity);
				informQueues.put(lid, queue);
			}
			success = queue.contains(inform) == false;
			if (success) {
				while (true) {
					// With 100 entries queued, offer fails, poll drops the oldest, and the next
					// offer succeeds, leaving the queue at 100 with the new inform at the tail.
					if (queue.offer(inform) == false) {
						queue.poll();
					} else {
						break;
					}
				}
			} else {
				logger.d("inform already exists in informQueue !");
			}
		}
		return success;
	}

	/**
	 * Receives every CWMP IQ that passes de-duplication, from XMPP, from UPnP events, and replies
	 * to local sends made through sendCwmprpcIQ.
	 */
	private SuccessListenerList<CwmprpcIQ> cwmprpcIQListeners;

	private PacketListener cwmprpcIQPacketListener;

	private EventListener eventListener;

	/**
	 * Receives download responses, which are the results of startFirmwareUpdate requests.
	 */
	private ListenerList<DeviceFirmwareUpdateListener> firmwareUpdateListeners;

	private ListenerList<RosterItemListener> rosterItemListeners;

	private ListenerList<CancelledAuthListener> cancelledAuthListeners;

	private static final String cwmprpcInformName = "cwmprpcInform";

	// Device Control

	public void inviteControlDevice(RosterPacket.Auth auth, DeviceQrInfo deviceQrInfo, String devNickname, String inviteUid)
			throws LinkusException {
		// The invitation is sent as a subscribe presence from the device LID to the auth service
		// account, carrying the device credentials, the target uid, the chosen auth level and the
		// current user's name as inviter. Auth value 1 is refused here, as setAuth also refuses
		// it.
		if (inviteUid == null || inviteUid.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		} else if (deviceQrInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		} else if (auth == null) {
			throw new IllegalArgumentException("auth not be null");
		} else if (auth.getValue() == 1) {
			throw new IllegalArgumentException("set owner auth not allowed");
		}

		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setFrom(deviceQrInfo.LID);
		presence.setTo("auth@im.example");
		presence.setAuth(auth);
		presence.setDeviceid(deviceQrInfo.deviceid);
		presence.setPassword(deviceQrInfo.password);
		presence.setUid(inviteUid);
		// The inviter uid is the name part of the logged-in connection's user, so an authenticated
		// connection is required.
		presence.setInviteUid(StringUtils.parseName(ConnectionManager.getAuthenticatedConnection().getUser()));
		try {
			// 加上邀请者的名字
			presence.setInviteNickname(ManagerFactory.getRosterManager().getUserInfo().nickname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		presence.setDevNickname(devNickname);
		ConnectionManager.sendPacket(presence);
	}

	/**
	 * Answers an invitation by subscribing to the device with the credentials received in onInvite
	 * and the inviter's uid, so the server can link the grant to that invite.
	 */
	public void acceptDeviceControlInvite(DeviceQrInfo deviceQrInfo, String inviteUid) throws LinkusException {
		if (deviceQrInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		} else if (inviteUid == null || inviteUid.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		}

		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(deviceQrInfo.LID);
		presence.setDeviceid(deviceQrInfo.deviceid);
		presence.setPassword(deviceQrInfo.password);
		presence.setInviteUid(inviteUid);
		ConnectionManager.getAuthenticatedConnection().sendPacket(presence);
	}

	/**
	 * Declines with an unsubscribe presence that names the inviter; no device credentials are
	 * sent.
	 */
	public void rejectDeviceControlInvite(DeviceQrInfo deviceQrInfo, String inviteUid) throws LinkusException {
		if (deviceQrInfo == null) {
			throw new IllegalArgumentException("deviceInfo not be null");
		} else if (inviteUid == null || inviteUid.length() == 0) {
			throw new IllegalArgumentException("inviteeUid not be null");
		}
		Presence presence = new Presence(Presence.Type.unsubscribe);
		presence.setTo(deviceQrInfo.LID);
		presence.setInviteUid(inviteUid);
		ConnectionManager.sendPacket(presence);
	}

	/**
	 * Posts the caller's uid and the device's name part to the roster_auth list endpoint. Entries
	 * with auth 1 are left out, so the result holds only users granted other levels; any missing
	 * field or bad JSON becomes -1003.
	 */
	public ArrayList<AuthedUser> listAuthedUsers(String devUsername) throws LinkusException {
		if (devUsername == null || devUsername.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		RequestParameters params = HttpManagerImpl.getBaseParamter();
		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager().getUid());
			json.put("dev_username", StringUtils.parseName(devUsername));
			String result = HttpManagerImpl.getInstance().postJson(rosterAuthUrl + "list", params, json.toString());
			ArrayList<AuthedUser> users = new ArrayList<AuthedUser>();
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AuthedUser user = new AuthedUser();
				user.auth = jsonObject.getInt("auth");
				if (user.auth != 1) {
					user.uid = jsonObject.getString("user_name");
					user.mobile = jsonObject.getString("mobile");
					users.add(user);
				}
			}
			return users;
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(-1003);
		}
	}

	/**
	 * Expects a single JSON object with auth, user_name and mobile; a missing field gives -1003.
	 */
	public AuthedUser getOnwer(String devUsername) throws LinkusException {
		if (devUsername == null || devUsername.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		RequestParameters params = HttpManagerImpl.getBaseParamter();
		JSONObject json = new JSONObject();
		try {
			json.put("dev_username", RosterManager.parseUID(devUsername));
			String result = HttpManagerImpl.getInstance().postJson(HttpManagerImpl.BASE_URL + "/roster/getOwner", params, json.toString());
			JSONObject jsonObject = new JSONObject(result);
			AuthedUser user = new AuthedUser();
			user.auth = jsonObject.getInt("auth");
			user.uid = jsonObject.getString("user_name");
			user.mobile = jsonObject.getString("mobile");
			return user;
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(-1003);
		}
	}

	/**
	 * Grants or changes another user's auth level on a device through the roster_auth set
	 * endpoint. Auth 1 is refused before any request is made.
	 */
	public void setAuth(String authUid, String devUsername, RosterPacket.Auth auth) throws LinkusException {
		if (authUid == null || authUid.length() == 0) {
			throw new IllegalArgumentException("authUid not be null");
		} else if (devUsername == null || devUsername.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		} else if (auth == null) {
			throw new IllegalArgumentException("auth not be null");
		} else if (auth.getValue() == 1) {
			throw new IllegalArgumentException("set owner auth not allowed");
		}

		RequestParameters params = HttpManagerImpl.getBaseParamter();
		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager().getUid());
			json.put("auth_user_name", authUid);
			json.put("dev_username", StringUtils.parseName(devUsername));
			json.put("auth", auth.getValue());
			HttpManagerImpl.getInstance().postJson(rosterAuthUrl + "set", params, json.toString());
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(-1003);
		}
	}

	/**
	 * Uses the same set endpoint as setAuth with auth 0, which is the value this manager sends to
	 * revoke a grant.
	 */
	public void cancelAuth(String authUsername, String devUsername) throws LinkusException {
		if (authUsername == null || authUsername.length() == 0) {
			throw new IllegalArgumentException("authUsername not be null");
		} else if (devUsername == null || devUsername.length() == 0) {
			throw new IllegalArgumentException("deviceid not be null");
		}

		RequestParameters params = HttpManagerImpl.getBaseParamter();
		JSONObject json = new JSONObject();
		try {
			json.put("user_name", ManagerFactory.getConnectionManager().getUid());
			json.put("auth_user_name", authUsername);
			json.put("dev_username", StringUtils.parseName(devUsername));
			json.put("auth", 0);
			HttpManagerImpl.getInstance().postJson(rosterAuthUrl + "set", params, json.toString());
		} catch (JSONException e) {
			logger.e(e);
			throw new LinkusException(-1003);
		}
	}

	public void addCancelledAuthListener(CancelledAuthListener l) {
		if (cancelledAuthListeners != null) {
			cancelledAuthListeners.add(l);
		}
	}

	public void removeCancelledAuthListener(CancelledAuthListener l) {
		if (cancelledAuthListeners != null) {
			cancelledAuthListeners.remove(l);
		}
	}

	/**
	 * Sends a SET with a factory reset element and waits for the reply; a reply without a factory
	 * reset response is treated as failure with -1000.
	 */
	public void factoryReset(String from, String to, DeviceQrInfo deviceInfo) throws LinkusException {
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.SET);
		iq.factoryReset = new FactoryReset();

		CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, deviceInfo);
		if (node.factoryResetResponse == null) {
			throw new LinkusException(-1000, "factory reset response is null.");
		}
	}

	/**
	 * Same pattern as factoryReset: a reply lacking a reboot response throws -1000.
	 */
	public void reboot(String from, String to, DeviceQrInfo deviceInfo) throws LinkusException {
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.SET);
		iq.reboot = new Reboot();
		CwmprpcIQ node = ManagerFactory.getDeviceManager().sendCwmprpcIQForResponse(iq, deviceInfo);
		if (node.rebootResponse == null) {
			throw new LinkusException(-1000, "reboot response is null.");
		}
	}

	/**
	 * Makes two CWMP requests: the first reads seven device-info paths, the second reads only the
	 * Wi-Fi SSID. The second is wrapped in a catch so its failure cannot lose the first result.
	 * Returns null when neither reply has a parameter list; if only the second has one, the result
	 * holds just the SSID.
	 */
	public DeviceInfo getDeviceInfo(String from, String to, DeviceQrInfo deviceInfo) throws LinkusException {
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.GET);
		GetParameterValues getParameterValues = new GetParameterValues();
		getParameterValues.addParamter(CwmprpcIQPath.MANUFACTURER_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.MODELNAME_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.SERIALNUMBER_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.SOFTWAREVERSION_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.DEVICE_MAC_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.UPGRADE_STATUS_KEY);
		getParameterValues.addParamter(CwmprpcIQPath.UPGRADE_PROGRESS_KEY);

		iq.getParameterValues = getParameterValues;
		CwmprpcIQ node = sendCwmprpcIQForResponse(iq, deviceInfo);
		GetParameterValuesResponse response = null;
		if (node != null) {
			response = node.readGetParameterValuesResponse();
		}
		DeviceInfo deviceInfoResult = null;
		if (response != null && response.parameterList != null) {
			deviceInfoResult = new DeviceInfo();
			deviceInfoResult.manufacturer = response.getParameter(CwmprpcIQPath.MANUFACTURER_KEY);
			deviceInfoResult.modelname = response.getParameter(CwmprpcIQPath.MODELNAME_KEY);
			deviceInfoResult.serialnumber = response.getParameter(CwmprpcIQPath.SERIALNUMBER_KEY);
			deviceInfoResult.firmwareversion = response.getParameter(CwmprpcIQPath.SOFTWAREVERSION_KEY);
			// A missing MAC parameter leaves mac_address null.
			String macAddress = response.getParameter(CwmprpcIQPath.DEVICE_MAC_KEY);
			deviceInfoResult.mac_address = macAddress == null ? null : macAddress.toUpperCase();
			// upgrade status
			String upgradeStatus = response.getParameter(CwmprpcIQPath.UPGRADE_STATUS_KEY);
			if (upgradeStatus != null) {
				// A non-numeric status or progress throws NumberFormatException out of this
				// method. Status 1 becomes 9801 and 2 becomes 9802; any other value leaves
				// upgradeStatus at its default.
				int tmpStatus = Integer.parseInt(upgradeStatus);
				if (tmpStatus == 1) {
					// 正在升级
					deviceInfoResult.upgradeStatus = 9801;
				} else if (tmpStatus == 2) {
					// 升级失败
					deviceInfoResult.upgradeStatus = 9802;
				}
			}
			// 升级进度
			String strProgress = response.getParameter(CwmprpcIQPath.UPGRADE_PROGRESS_KEY);
			if (strProgress != null) {
				deviceInfoResult.upgradeProgress = Integer.parseInt(strProgress);
			}
		}
		// connect wifi ssid
		try {
			iq = createCwmprpcIQ(from, to, IQ.Type.GET);
			getParameterValues = new GetParameterValues();
			getParameterValues.addParamter(CwmprpcIQPath.DEVICE_CONNECT_WIFI_SSID);
			iq.getParameterValues = getParameterValues;
			node = sendCwmprpcIQForResponse(iq, deviceInfo);
			response = null;
			if (node != null) {
				response = node.readGetParameterValuesResponse();
			}
			if (response != null && response.parameterList != null) {
				if (deviceInfoResult == null) {
					deviceInfoResult = new DeviceInfo();
				}
				deviceInfoResult.connect_wifi_ssid = response.getParameter(CwmprpcIQPath.DEVICE_CONNECT_WIFI_SSID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceInfoResult;
	}

	/**
	 * Reads all eight paths in one HTTP real-time fetch instead of contacting the device, and
	 * always returns an object; paths the server omits stay null. The MAC is stored as returned,
	 * not upper-cased as in the CWMP variant.
	 */
	public DeviceInfo getDeviceInfo(String lid) throws LinkusException {
		HashMap<String, String> map = sendGetRealDatas(lid, CwmprpcIQPath.MANUFACTURER_KEY, CwmprpcIQPath.MODELNAME_KEY,
				CwmprpcIQPath.SERIALNUMBER_KEY, CwmprpcIQPath.SOFTWAREVERSION_KEY, CwmprpcIQPath.DEVICE_MAC_KEY,
				CwmprpcIQPath.DEVICE_CONNECT_WIFI_SSID, CwmprpcIQPath.UPGRADE_STATUS_KEY, CwmprpcIQPath.UPGRADE_PROGRESS_KEY);
		DeviceInfo deviceInfoResult = new DeviceInfo();
		deviceInfoResult.manufacturer = map.get(CwmprpcIQPath.MANUFACTURER_KEY);
		deviceInfoResult.modelname = map.get(CwmprpcIQPath.MODELNAME_KEY);
		deviceInfoResult.serialnumber = map.get(CwmprpcIQPath.SERIALNUMBER_KEY);
		deviceInfoResult.firmwareversion = map.get(CwmprpcIQPath.SOFTWAREVERSION_KEY);
		deviceInfoResult.mac_address = map.get(CwmprpcIQPath.DEVICE_MAC_KEY);
		String upgradeStatus = map.get(CwmprpcIQPath.UPGRADE_STATUS_KEY);
		if (upgradeStatus != null) {
			// Same mapping as the CWMP variant: 1 gives 9801, 2 gives 9802, others leave the field
			// unset, and non-numeric text throws.
			int tmpStatus = Integer.parseInt(upgradeStatus);
			if (tmpStatus == 1) {
				// 正在升级
				deviceInfoResult.upgradeStatus = 9801;
			} else if (tmpStatus == 2) {
				// 升级失败
				deviceInfoResult.upgradeStatus = 9802;
			}
		}
		String strProgress = map.get(CwmprpcIQPath.UPGRADE_PROGRESS_KEY);
		if (strProgress != null) {
			deviceInfoResult.upgradeProgress = Integer.parseInt(strProgress);
		}
		deviceInfoResult.connect_wifi_ssid = map.get(CwmprpcIQPath.DEVICE_CONNECT_WIFI_SSID);
		return deviceInfoResult;
	}
	
	// 获取子设备信息列表
	public ArrayList<SlaveDeviceInfo> getSlaveDeviceInfos(String from, String to, DeviceQrInfo deviceInfo) throws LinkusException {
		// The slave list arrives as one parameter whose value is a JSON array of objects; returns
		// null when the device does not report that parameter. Missing Type, Version or SN fields
		// become empty strings through optString, while an unparseable array gives -1003.
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.GET);
		GetParameterValues getParameterValues = new GetParameterValues();
		getParameterValues.addParamter(CwmprpcIQPath.SLAVE_DEV_LIST_KEY);
		iq.getParameterValues = getParameterValues;
		CwmprpcIQ node = sendCwmprpcIQForResponse(iq, deviceInfo);
		HashMap<String, String> map = node.readGetParameterValuesResponseParameters();
		String slaveDeviceList = map.get(CwmprpcIQPath.SLAVE_DEV_LIST_KEY);
		if (slaveDeviceList == null)
			return null;
		try {
			JSONArray jsonArray = new JSONArray(slaveDeviceList);
			ArrayList<SlaveDeviceInfo> sdis = new ArrayList<SlaveDeviceInfo>();
			for (int i = 0; i < jsonArray.length(); i++) {
				SlaveDeviceInfo sdi = new SlaveDeviceInfo();
				JSONObject json = jsonArray.getJSONObject(i);
				sdi.Type = json.optString("Type");
				sdi.Version = json.optString("Version");
				sdi.SN = json.optString("SN");
				sdis.add(sdi);
			}
			return sdis;
		} catch (JSONException e) {
			throw new LinkusException(-1003);
		}
	}

	/**
	 * Two-argument form that always passes refresh as true to postJson.
	 */
	public ArrayList<FirmwareUpdateInfo> checkDeviceFirmwareUpdate(String deviceType, String baseFirmwareVersion)
			throws LinkusException {
		return checkDeviceFirmwareUpdate(deviceType, baseFirmwareVersion, true);
	}

	public ArrayList<FirmwareUpdateInfo> checkDeviceFirmwareUpdate(String deviceType, String baseFirmwareVersion, boolean refresh)
			throws LinkusException {
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		// JSONObject.quote escapes the values; a null argument becomes the quoted text "null"
		// through String.valueOf.
		String jsonstring = "{\"device_type\":" + JSONObject.quote(String.valueOf(deviceType)) + ", \"version\":"
				+ JSONObject.quote(String.valueOf(baseFirmwareVersion)) + "}";
		String result = HttpManagerImpl.getInstance().postJson(firmwareUrl + "check_version", params, jsonstring, refresh);
		try {
			JSONArray array = new JSONArray(result);
			ArrayList<FirmwareUpdateInfo> infoes = new ArrayList<FirmwareUpdateInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject firmware = array.getJSONObject(i);
				FirmwareUpdateInfo firmwareUpdateInfo = new FirmwareUpdateInfo();
				firmwareUpdateInfo.ftp_user = firmware.optString("ftp_user");
				firmwareUpdateInfo.ftp_pass = firmware.optString("ftp_pass");
				firmwareUpdateInfo.md5 = firmware.optString("md5");
				firmwareUpdateInfo.ftp_url = firmware.optString("ftp_url");
				firmwareUpdateInfo.version = firmware.optString("version");
				firmwareUpdateInfo.descript = firmware.optString("descript");
				firmwareUpdateInfo.size = firmware.optLong("size");
				infoes.add(firmwareUpdateInfo);
			}
			// An empty server array is returned as null, so callers test for null rather than for
			// an empty list.
			if (infoes.size() <= 0) {
				infoes = null;
			}
			return infoes;
		} catch (Exception e) {
			throw new LinkusException(-1003, e);
		}
	}

	/**
	 * Builds a Download request from the update info, adding the second image's URL, MD5 and size
	 * only when one is given. It is sent with sendCwmprpcIQ and null device info, so there is no
	 * result here; the device's answer comes back as a download response to the firmware update
	 * listeners, and a device reachable only locally fails with -1019.
	 */
	public void startFirmwareUpdate(String from, String to, FirmwareUpdateInfo firmwareUpdateInfo, FirmwareUpdateInfo secondFrimwareUpdateInfo)
			throws LinkusException {
		if (TextUtils.isEmpty(to)) {
			throw new IllegalArgumentException("LID not be null");
		} else if (firmwareUpdateInfo == null) {
			throw new IllegalArgumentException("firmwareUpdateInfo not be null");
		}
		CwmprpcIQ iq = createCwmprpcIQ(from, to, IQ.Type.SET);
		Download download = new Download();
		download.addInfo(CwmprpcIQPath.URL_KEY, firmwareUpdateInfo.ftp_url);
		download.addInfo(CwmprpcIQPath.FILETYPE_KEY, firmwareUpdateInfo.file_type);
		download.addInfo(CwmprpcIQPath.USERNAME_KEY, firmwareUpdateInfo.ftp_user);
		download.addInfo(CwmprpcIQPath.PASSWORD_KEY, firmwareUpdateInfo.ftp_pass);
		download.addInfo(CwmprpcIQPath.MD5_KEY, firmwareUpdateInfo.md5);
		download.addInfo(CwmprpcIQPath.SIZE_KEY, String.valueOf(firmwareUpdateInfo.size));

		if (secondFrimwareUpdateInfo != null) {
			download.addInfo(CwmprpcIQPath.SURL_KEY, secondFrimwareUpdateInfo.ftp_url);
			download.addInfo(CwmprpcIQPath.SMD5_KEY, secondFrimwareUpdateInfo.md5);
			download.addInfo(CwmprpcIQPath.SSIZE_KEY, String.valueOf(secondFrimwareUpdateInfo.size));
		}

		iq.download = download;
		sendCwmprpcIQ(iq, null);
	}

	public void addFirmwareUpdateListener(DeviceFirmwareUpdateListener l) {
		firmwareUpdateListeners.add(l);
	}

	public void removeFirmwarUpdateListener(DeviceFirmwareUpdateListener l) {
		firmwareUpdateListeners.remove(l);
	}

	public void addLocalRosterItemListener(RosterItemListener l) {
		rosterItemListeners.add(l);
	}

	public void removeLocalRosterItemListener(RosterItemListener l) {
		rosterItemListeners.remove(l);
	}

	/**
	 * Caches the size before looping, so a listener added during the callbacks is not called for
	 * this item.
	 */
	private void notifyRosterItemRemoved(RosterItem item) {
		for (int i = 0, size = rosterItemListeners.size(); i < size; i++) {
			rosterItemListeners.get(i).rosterItemRemoved(item);
		}
	}

	/**
	 * Sets only addressing and type; callers attach exactly one request element, such as
	 * getParameterValues or reboot, before sending.
	 */
	public static CwmprpcIQ createCwmprpcIQ(String from, String to, IQ.Type type) {
		CwmprpcIQ iq = new CwmprpcIQ();
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		return iq;
	}

	/**
	 * An empty body, "{}" or "[]" means no code and gives null; otherwise the object's qrcode
	 * field is returned, and a body that is not such an object gives -1003.
	 */
	public String getDeviceQrCode(String deviceId) throws LinkusException {
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		String jsonstring = "{\"user_name\":" + JSONObject.quote(String.valueOf(ManagerFactory.getConnectionManager().getUid()))
				+ ",\"device_id\":" + JSONObject.quote(String.valueOf(deviceId)) + "}";
		String result = HttpManagerImpl.getInstance().postJson(HttpManagerImpl.BASE_URL + "/device/createQrcode", params, jsonstring, true);
		if (result == null || result.length() == 0 || "{}".equals(result) || "[]".equals(result)) {
			result = null;
		} else {
			try {
				JSONObject qrjson = new JSONObject(result);
				result = qrjson.getString("qrcode");
			} catch (JSONException e) {
				throw new LinkusException(-1003, e);
			}
		}
		return result;
	}
	
	/**
	 * The device id is reduced with RosterManager.parseUID and sent with the MAC as a one-entry
	 * deviceList; the response body is returned as it is, without parsing.
	 */
	public String createWeiXinQrcode(String deviceId,String deviceMac) throws LinkusException{
		deviceId = RosterManager.parseUID(deviceId);
		RequestParameters params = HttpManagerImpl.getBaseParamter();
		String jsonstring = "{\"deviceList\":[{\"device_id\":" + JSONObject.quote(String.valueOf(deviceId)) + ",\"device_mac\":"
				+ JSONObject.quote(String.valueOf(deviceMac)) + "}]}";
		return WeixinHttpManagerImpl.getInstance().postJson(HttpManagerImpl.BASE_URL + "/wxOperate/createQrcode", params,
				jsonstring, true);
	}

}
