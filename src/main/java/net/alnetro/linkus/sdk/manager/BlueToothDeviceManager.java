/*
 * Manages Bluetooth LE devices for the SDK: a repeating scan feeds advertisements into a filter
 * that decides, by the custom service UUID, the trust list and the pairing mode, whether to open a
 * connection. Each accepted address gets a BlueToothDeviceConnector that moves through three maps:
 * connectingDevices while in progress, untrustedDevices while pairing an unknown device, and
 * connectors once paired. Filter decisions and map changes from scan results run on the main
 * thread through mainHandler. Characteristic reads, writes and OTA are routed by MAC to the
 * connector in connectors, and device events fan out to the listener lists and the single pair
 * listener. init must run before scanning or pairing, because it creates the adapter, handler and
 * scan callback.
 */
package net.alnetro.linkus.sdk.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.ble.ScanRecord;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.BleDeviceDistanceChangeListener;
import net.alnetro.linkus.sdk.listener.BleDevicePairListener;
import net.alnetro.linkus.sdk.listener.BleOTAListener;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙设备管理类，负责建立和蓝牙连接，与蓝牙设备主动交互数据，监听并维护蓝牙设备的状态变化等功能
 * @see BlueToothDeviceConnector
 * */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BlueToothDeviceManager {
	
	/**
	 * Shared by all instances; the class name is used as the log tag.
	 */
	static LinkusLogger logger = LinkusLogger.getLogger(BlueToothDeviceManager.class.getSimpleName()); 
	
	/**蓝牙设置最大支持的设备数量*/
	public static final int BLUETOOTH_MAX_DEVICE_COUNT = 5;
	
	/**
	 * Keys of the JSON used by getCharacteristicValues(String): input
	 * {"pid":mac,"sc":[{"sid":..,"cid":..}]}, output {"data":[{"sid":..,"cid":..,"value":..}]}.
	 */
	public static final String JSON_KEY_VALUE = "value";
	public static final String JSON_KEY_CID = "cid";
	public static final String JSON_KEY_SID = "sid";
	public static final String JSON_KEY_PID = "pid";
	public static final String JSON_KEY_SC = "sc";
	public static final String JSON_KEY_DATA = "data";
	
	/**LESimple公共服务和Characteristic*/
	public static final class AT_UUIDS {
		/**自定义服务UUID*/
		protected static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
		
		/**设备信息*/
		public static final String SERVICE_DEVICE_INFO = "180A";
		/**制造商名称 Manufacturer Name String*/
		public static final String CID_MANUFACTURER_REVISION = "2A29";
		/**型号 Model Number String*/
		public static final String CID_MODEL_NUMBER = "2A24";
		/**序列号 Serial Number String*/
		public static final String CID_SERIAL_NUMBER = "2A25";
		/**固件 Firmware Revision String*/
		public static final String CID_FIRMWARE_REVISION = "2A26";
		/**软件 Software Revision String*/
		public static final String CID_SOFTWARE_REVISION = "2A28";
		
		/**链路丢失*/
		public static final String SERVICE_LINK_LOSS = "1803";
		/**丢失距离*/
		public static final String CID_LOSS_DISTANCE = "FF05";
		
		/**OTA升级*/
		public static final String SERVICE_OTA = "FFC0";
		/**识别数据包*/
		public static final String CID_IDENTIFY = "FFC1";
		/**固件数据块*/
		public static final String CID_BLOCK_TRANSFER = "FFC2";
	}
	
	/**Context*/
	Context context;
	/**BlueTooth Adapter*/
	private BluetoothAdapter bluetoothAdapter = null;
	
	/**主线程Handler，方便与蓝牙层交互*/
	Handler mainHandler = null; 
	
	/**BLE扫描线程*/
	private ScheduledExecutorService scanExecutor = null;
	/**配对回调*/
	private BleDevicePairListener pairListener;
	/**配对模式扫描超时线程*/
	private ScheduledExecutorService pairingExecutor = null;
	
	/**蓝牙扫描结果回调*/
	private BluetoothAdapter.LeScanCallback leScanCallback = null;
	
	/**是否在做配对工作*/
	boolean pairingMode = false;
	
	/**受信任的设备*/
	Set<String> trustList = new HashSet<String>();
	
	/**BLE设备连接管理，key是蓝牙设备的mac*/
	private Map<String, BlueToothDeviceConnector> connectors = new HashMap<String, BlueToothDeviceConnector>();
	/**正在连接的蓝牙设备，key是蓝牙设备的mac*/
	Map<String, BlueToothDeviceConnector> connectingDevices = new HashMap<String, BlueToothDeviceConnector>();
	/**未配对的蓝牙设备*/
	Map<String, BlueToothDeviceConnector> untrustedDevices = new HashMap<String, BlueToothDeviceConnector>();
	
	/**特征变化监听器*/
	private ListenerList<BleValueUpdatedListener> valueListeners = new ListenerList<BleValueUpdatedListener>();
	/**距离变化监听器*/
	private ListenerList<BleDeviceDistanceChangeListener> distanceListeners = new ListenerList<BleDeviceDistanceChangeListener>();
	/**设备列表及在线状态变化监听器*/
	private ListenerList<RosterItemListener> rosterListeners = new ListenerList<RosterItemListener>();
	/**OTA升级回调监听器*/
	private ListenerList<BleOTAListener> otaListeners = new ListenerList<BleOTAListener>();
	
	/**
	 * Below API 18 it returns before anything is set, so the adapter stays null and startBleScan
	 * then returns at its null check.
	 */
	public final void init(Context context){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
			return;
		}
		
		this.context = context;
			// The adapter is fetched only on the first call; later init calls keep it but replace
			// the handler and the scan callback.
			if(bluetoothAdapter == null) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();//蓝牙适配器
			// Bound to the main looper so that every map change made from scan results happens on
			// one thread.
			mainHandler = new Handler(this.context.getMainLooper());//主线程 
		
			leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					  //获取广播
					final String address = device.getAddress();
					// The raw advertising bytes are parsed once and captured by the posted task
					// below.
					final ScanRecord scanData = ScanRecord.parse(scanRecord);
					List<ParcelUuid> uuids = scanData.getServiceUuids();
					boolean uuidsContains = false;
					if(uuids != null){
						try {
							for(ParcelUuid uuid : uuids){
								// Same value as AT_UUIDS.SERVICE_UUID, compared
								// case-insensitively; an exception while iterating is swallowed
								// and leaves the flag as found so far.
								if("0000ff00-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(uuid.getUuid().toString())){
									uuidsContains = true;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Accept only if the device advertises the service, is trusted or pairing is
					// on, no untrusted device is in progress during pairing, and it is not already
					// connecting. For example, in pairing mode with one unknown device connecting,
					// every further advert is dropped, trusted ones included.
					boolean isPairing = uuidsContains && (trustList.contains(address) || pairingMode) && (!pairingMode || untrustedDevices.size() <= 0) && !connectingDevices.containsKey(address); 
					if(!isPairing) return;
					// The maps may change between this check and the posted run, so the run checks
					// them again on the main thread.
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							// Stays 0 when the advert has no matching service data or parsing
							// throws.
							int RSSI = 0;

							  //RSSI，取自0000ff01服务数据，按little-endian拼成整数
					          Map<ParcelUuid, byte[]> datas = scanData.getServiceData();
							  try {
								  for(ParcelUuid pid : datas.keySet()){
									  String puid = pid.getUuid().toString();
									  if(puid.equalsIgnoreCase("0000ff01-0000-1000-8000-00805f9b34fb")){
										  byte[] rssis = datas.get(pid);
										  int strength = 0;
										  for(int index=0; index < rssis.length; index++){
											  // Little-endian: byte i is shifted left by 8*i bits.
											  // Example: bytes {0x10, 0x02} give 0x10 + 0x0200 =
											  // 528. Masking with 0xFF keeps each byte unsigned.
											  strength += (rssis[index] & 0xFF) << 8 * index;
										  }
										  RSSI = strength;
									  }
								  }
							  }catch(Exception e){
								  e.printStackTrace();
							  }
							  
							// Second check on the main thread; it also skips addresses already in
							// untrustedDevices.
							boolean isPairing = !connectingDevices.containsKey(address) && !untrustedDevices.containsKey(address); 
							if(isPairing){
								BlueToothDeviceConnector connector = new BlueToothDeviceConnector(context);
								// Registered before connect so that later adverts from the same
								// address fail the containsKey checks and don't open a second
								// connection.
								connectingDevices.put(address, connector);
								logger.e("-----connecting device----" + address + RSSI);

								boolean isTrusted = trustList.contains(address);
								if(!isTrusted){
									// An untrusted entry makes untrustedDevices non-empty, which
									// blocks other candidates at the scan filter until pairing
									// ends or removeConnectingDevice drops it.
									untrustedDevices.put(address, connector);
								}
								connector.connect(isTrusted, address, RSSI);
							}
						}
					});
				}
			};
	}
	
	/**
	 * Only promoted connectors count; a device still in connectingDevices reports false.
	 */
	public final boolean isDeviceConnected(String mac){
		BlueToothDeviceConnector connector = connectors.get(mac);
		return (connector == null) ? false : connector.isConnected();
	}
	
	public final boolean isBlueToothEnabled(){
		return bluetoothAdapter == null ? false : bluetoothAdapter.isEnabled();
	}
	
	public final void enableBlueTooth(){
		if(bluetoothAdapter != null){
			bluetoothAdapter.enable();
		}
	}
	
	/**
	 * Stopping first disconnects leftover untrusted devices and cancels the previous timeout
	 * before the new session begins.
	 */
	public final void startPairingDevice(){
		stopPairingDevice();
		
		pairingMode = true;
		untrustedDevices.clear();
		
		startBleScan();
		// A fresh executor for each session; its reference is captured so that the timeout can
		// tell whether it still belongs to the current session.
		pairingExecutor = new ScheduledThreadPoolExecutor(1);
		final ScheduledExecutorService executor = pairingExecutor;
		pairingExecutor.schedule(new Runnable() {
			@Override
			public final void run() {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						// shutdownNow cannot recall a task already posted to the handler, so a
						// timeout from a replaced or stopped session is ignored here.
						if(pairingExecutor != executor) return;
						notifyPairFailed();
						
						stopPairingDevice();
					}
				});
			}
		}, 30L, TimeUnit.SECONDS);
	}
	
	/**
	 * Each untrusted address is removed from connectingDevices, and it is disconnected only if it
	 * has not joined the trust list meanwhile.
	 */
	public final void disconnectUnTrustDevice(){
		Set<String> adds = untrustedDevices.keySet();
		for(String mac : adds){
			connectingDevices.remove(mac);
			
			if(!trustList.contains(mac)){
				BlueToothDeviceConnector connector = untrustedDevices.get(mac);
				connector.disconnect();
			}
		}
		untrustedDevices.clear();
	}
	
	/**
	 * Scanning is not stopped, so trusted devices still get connected by the scan callback after
	 * pairing ends.
	 */
	public final void stopPairingDevice(){
		pairingMode = false;
		disconnectUnTrustDevice();
		
		if(pairingExecutor != null){
			pairingExecutor.shutdownNow();
			pairingExecutor = null;
		}
	}
	
	/**
	 * Any running scan schedule is replaced. Starts fire at 0, 20, 40 s… and stops at 10, 30, 50
	 * s…, giving a 10 s scan window in every 20 s cycle.
	 */
	public final void startBleScan(){
		if(bluetoothAdapter == null){
			return;
		}
		
		if(scanExecutor != null){
			scanExecutor.shutdownNow();
			scanExecutor = null;
		}
		
		// Two threads, so that a start task and a stop task don't wait on each other.
		scanExecutor = new ScheduledThreadPoolExecutor(2);
		
		scanExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public final void run() {
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
					UUID[] serviceUuids = new UUID[] { AT_UUIDS.SERVICE_UUID };
					bluetoothAdapter.startLeScan(leScanCallback);
				}
			}
		}, 0, 20, TimeUnit.SECONDS);
		scanExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public final void run() {
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
		}, 10, 20, TimeUnit.SECONDS);
	}
	
	/**
	 * Also stops the scan at once, in case it is inside a scan window when the executor is shut
	 * down.
	 */
	public final void stopBleScan(){
		if(scanExecutor != null){
			scanExecutor.shutdownNow();
			scanExecutor = null;
		}
		if(bluetoothAdapter != null){
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}
	
	/**加载受信任的设备列表进来
	 * @param trustDevices 受信任设备的mac集合*/
	public final void setTrustList(Set<String> trustDevices){
		// A null set is ignored and keeps the current list; otherwise the contents are replaced
		// while the same Set instance is kept.
		if(trustList == null || trustDevices == null){
			return;
		}
		
		trustList.clear();
		trustList.addAll(trustDevices);
	}
	
	/**
	 * Roster listeners are told of the removal even when the MAC was never known here.
	 */
	public final void removeBleDevice(String mac){
		if(trustList != null){
			trustList.remove(mac);
			
			BlueToothDeviceConnector connector = connectors.get(mac);
			if(connector != null){
				connector.disconnect();
			}
			connectors.remove(mac);
			connectingDevices.remove(mac);
		}
		
		RosterItem rosterItem = new RosterItem(mac);
		int size = rosterListeners.size();
		for(int i=0;i<size;i++){
			rosterListeners.get(i).rosterItemRemoved(rosterItem);
		}
	}
	
	/**
	 * Only adds to connectors; removing the address from connectingDevices is left to other calls.
	 */
	protected final void addConnector(String addr, BlueToothDeviceConnector connector){
		connectors.put(addr, connector);
	}
	
	/**
	 * Drops the address from both in-progress maps, so its next advert can start a new connection
	 * and, in pairing mode, another unknown device can be picked.
	 */
	protected final void removeConnectingDevice(String addr){
		 connectingDevices.remove(addr);
		 untrustedDevices.remove(addr);
	}
	
	/**清除数据*/
	public final void clearData(){
		// Only connectors in the connectors map get release; entries in connectingDevices are just
		// dropped from the map, and untrustedDevices is not touched.
		trustList.clear();
		
		for(BlueToothDeviceConnector connector : connectors.values()){
			connector.release();
		}
		
		connectors.clear();
		connectingDevices.clear();
	}
	
	/**
	 * pid is used as the device MAC; cids are grouped per sid, with duplicates merged by the Set.
	 * A missing key or malformed JSON returns null.
	 */
	public final String getCharacteristicValues(String params) {
		try {
			JSONObject jsonObject = new JSONObject(params);
			String pid = jsonObject.getString(JSON_KEY_PID);
			JSONArray scArray = jsonObject.getJSONArray(JSON_KEY_SC);
			Map<String, Set<String>> sc = new HashMap<String, Set<String>>();
			for (int i = 0; i < scArray.length(); i++) {
				JSONObject scObj = scArray.getJSONObject(i);
				String sid = scObj.getString(JSON_KEY_SID);
				Set<String> cids = sc.get(sid);
				if (cids == null) {
					cids = new HashSet<String>();
					sc.put(sid, cids);
				}
				String cid = scObj.getString(JSON_KEY_CID);
				cids.add(cid);
			}
			return getCharacteristicValues(pid, sc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**获取一个服务下的Characteristic值，批量获取。返回值是Base64编码的！！！
	 * @param sid 服务的UUID
	 */
	public final Map<String, String> getCharacteristicValues(String mac, String sid){
		// Returns null when no paired connector exists for the MAC.
		BlueToothDeviceConnector connector = connectors.get(mac);
		return (connector == null) ? null : connector.getCharacteristicValues(sid);
	}
	
	/**获取单个Characteristic值。返回值是Base64编码的！！！
	 */
	public final String getCharacteristicValue(String mac, String serviceUUID, String characteristicUUID){
		BlueToothDeviceConnector connector = connectors.get(mac);
		return (connector == null) ? null : connector.getCharacteristicValue(serviceUUID, characteristicUUID);
	}
	
	/**读取Characteristic的值*/
	public final void readCharacteristicValue(String mac, String serviceColor, String characteristicUUID){
		
        // Quietly does nothing for a MAC that has no paired connector.
        BlueToothDeviceConnector connector = connectors.get(mac);
        if(connector == null){
        	return;
        }
        connector.readCharacteristicValue(serviceColor, characteristicUUID);
	}
	
	/**获取丢失距离*/
	public final byte getLossDistance(String deviceId){
		// Returns 0 when there is no value, decoding fails, or the decoded array is empty (the
		// index exception is caught).
		byte value = 0;
		
		String base64Value = getCharacteristicValue(deviceId, AT_UUIDS.SERVICE_LINK_LOSS, AT_UUIDS.CID_LOSS_DISTANCE);
		if(base64Value != null){
			try {
				byte[] b = Base64.decode(base64Value, Base64.DEFAULT);
				value = b[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return value;
	}
	
	/**获取Characteristic值，批量获取。返回值是Base64编码的！！！
	 * @param serviceColor 一组服务，每个服务对应一组Characteristic的UUID
	 * @see AT_UUIDS*/
	public final String getCharacteristicValues(String mac, Map<String, Set<String>> serviceColor){
		// Returns null for an empty MAC, a null map, an unknown device or no values; values stay
		// Base64 inside the output JSON.
		if(TextUtils.isEmpty(mac) || serviceColor == null){
			return null;
		}
		
		BlueToothDeviceConnector connector = connectors.get(mac);
		if(connector == null){
			return null;
		}
		
		Map<String, HashMap<String, String>> charValues = connector.getCharacteristicValues(serviceColor);
		if(charValues == null || charValues.size() == 0){
			return null;
		}
		
		// The output order follows HashMap iteration, not the order of the request.
		Set<String> sids = charValues.keySet();
		
		JSONObject ledJson = new JSONObject();
		JSONArray dataJson = new JSONArray();
		for(String sid : sids){
			Map<String, String> cs = charValues.get(sid);
			Set<String> cids = cs.keySet();
			for (String cid : cids) {
				JSONObject charJson = new JSONObject();
				try {
					charJson.put(JSON_KEY_SID, sid);
					charJson.put(JSON_KEY_CID, cid);
					charJson.put(JSON_KEY_VALUE, cs.get(cid));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Appended even if one of the puts failed, so an entry can lack some keys.
				dataJson.put(charJson);
			}
		}
		try {
			ledJson.put(JSON_KEY_DATA, dataJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ledJson.toString();
	}
	
	public final void writeCharacteristicValue(final String mac, final String serviceUUID, final String characteristicUUID, final String valueBase64){
		
		// Like the other write variants, a MAC with no paired connector is dropped silently.
		BlueToothDeviceConnector connector = connectors.get(mac);
		if(connector == null){
			return;
		}
		logger.w("writeCharacteristicValue: " + mac + "--" + serviceUUID + "--" + characteristicUUID + "--" + valueBase64);
		connector.writeCharacteristicValue(serviceUUID, characteristicUUID, valueBase64);
	}
	
	public final void writeCharacteristicValueBase64(final String mac, final String serviceUUID, final String characteristicUUID, final String valueBase64){
		
		BlueToothDeviceConnector connector = connectors.get(mac);
		if(connector == null){
			return;
		}
		
		connector.writeCharacteristicValueBase64(serviceUUID, characteristicUUID, valueBase64);
	}
	
	public final void writeCharacteristicValue(String mac, String serviceUUID, String characteristicUUID, byte[] value){
		BlueToothDeviceConnector connector = connectors.get(mac);
		if(connector == null) return;
		connector.writeCharacteristicValue(serviceUUID, characteristicUUID, value);
	}
	
	/**设备配对完毕后调用，保存配对的设备信息，绑定连接*/
	protected final void onDevicePaired(RosterItem rosterItem){
		// The roster item's LID is used as the device MAC.
		String mac = rosterItem.LID;

		pairingMode = false;
		if(!trustList.contains(mac)){
			trustList.add(mac);
		}

		// untrustedDevices is cleared before stopPairingDevice, so that call finds nothing to
		// disconnect; the paired connector is moved from connectingDevices into connectors first.
		untrustedDevices.clear();
		if(connectingDevices.containsKey(mac)){
			connectors.put(mac, connectingDevices.get(mac));
			connectingDevices.remove(mac);
		}
		stopPairingDevice();
		
		// Listeners are called after the maps are updated, so a lookup by this MAC from a callback
		// finds the connector.
		int size = rosterListeners.size();
		for(int i=0;i<size;i++){
			rosterListeners.get(i).rosterItemAdded(rosterItem);
		}

		if(pairListener != null){
			pairListener.pairSuccessed(mac);
		}
	}
	
	/**开始OTA升级，file是本地的升级包。
	 * @throws LinkusException 设备未连接时抛出*/
	public final void startOTA(String deviceId, File file) throws LinkusException{
		// Throws before any transfer when the device is unknown or not connected.
		BlueToothDeviceConnector connector = connectors.get(deviceId);
		if(connector == null || !connector.isConnected()){
			throw new LinkusException(-1015);
		}
		
		connector.startOTA(file);
	}
	
	/**获取设备信息*/
	public final DeviceInfo getDeviceInfo(String mac){
		// Returns null when the device-information service yields no values; each present field is
		// Base64-decoded into a String using the platform default charset.
		DeviceInfo info = new DeviceInfo();
		
		Map<String, String> values = getCharacteristicValues(mac, AT_UUIDS.SERVICE_DEVICE_INFO);
		if(values != null){

			info.manufacturer = values.get(AT_UUIDS.CID_MANUFACTURER_REVISION);
			if(!TextUtils.isEmpty(info.manufacturer)){
				info.manufacturer = new String(Base64.decode(info.manufacturer, Base64.DEFAULT));
			}
			info.modelname = values.get(AT_UUIDS.CID_MODEL_NUMBER);
			if(!TextUtils.isEmpty(info.modelname)){
				info.modelname = new String(Base64.decode(info.modelname, Base64.DEFAULT));
			}
			info.serialnumber = values.get(AT_UUIDS.CID_SERIAL_NUMBER);
			if(!TextUtils.isEmpty(info.serialnumber)){
				info.serialnumber = new String(Base64.decode(info.serialnumber, Base64.DEFAULT));
			}
			info.firmwareversion = values.get(AT_UUIDS.CID_SOFTWARE_REVISION);
			if(!TextUtils.isEmpty(info.firmwareversion)){
				info.firmwareversion = new String(Base64.decode(info.firmwareversion, Base64.DEFAULT));
			}
		}else{
			info = null;
		}
		
		return info;
	}
	
	public final void addBleCharacteristicChangeListener(BleValueUpdatedListener l){
		valueListeners.add(l);
	}
	
	public final void removeBleCharacteristicChangeListener(BleValueUpdatedListener l){
		valueListeners.remove(l);
	}
	
	/**BLE值更新时事件*/
	protected final void notifyBleValueUpdated(String mac, String serviceUUID, String charcteristicUUID, String value){
		// The size is read once before the loop, and each listener is called in index order.
		int size = valueListeners.size();
		for(int i=0;i<size;i++){
			valueListeners.get(i).onBleValueUpdated(mac, serviceUUID, charcteristicUUID, value);
		}
	}
	
	public final void addBleDeviceDistanceChangeListener(BleDeviceDistanceChangeListener l){
		distanceListeners.add(l);
	}
	
	public final void removeBleDeviceDistanceChangeListener(BleDeviceDistanceChangeListener l){
		distanceListeners.remove(l);
	}
	
	/**设备距离变化事件*/
	protected final void notifyDistanceChanged(String mac, float distance){
		// Iterates the ListenerList directly with for-each, unlike the index loops used for the
		// other lists.
		for(BleDeviceDistanceChangeListener l : distanceListeners){
			l.onBleDistanceChanged(mac, distance);
		}
	}
	
	public final void addBLERosterItemListener(RosterItemListener l){
		rosterListeners.add(l);
	}

	public final void removeBLERosterItemListener(RosterItemListener l){
		rosterListeners.remove(l);
	}
	
	/**离线在线时通知监听者*/
	protected final void notifyPresenceChange(RosterItem rosterItem){
		final String mac = rosterItem.LID;
		
		// Presence changes are reported only for paired devices in connectors; devices still
		// connecting are ignored.
		boolean isPair = connectors.containsKey(mac);
		if(!isPair) return;
		
		int size = rosterListeners.size();
		for(int i=0;i<size;i++){
			rosterListeners.get(i).presenceChange(rosterItem);
		}
	}
	
	/**
	 * 添加蓝牙设备配对状态监听器
	 */
	public final void setBleDevicePairListener(BleDevicePairListener listener){
		// Holds only one listener; setting a new one replaces the previous.
		pairListener = listener;
	}
	
	/**
	 * 移除蓝牙设备配对状态监听器
	 */
	public final void removeBleDevicePairListener(){
		pairListener = null;
	}
	
	/**
	 * 蓝牙设备已经连接时发出通知
	 */
	protected final void notifyConnected(String mac){
		if(pairListener != null){
			pairListener.connected(mac);
		}

	}

	/**
	 * 蓝牙设备开始配对事件
	 */
	protected final void notifyPairStarted(String mac){
		if(pairListener != null){
			pairListener.pairStarted(mac);
		}
	}
	
	/**蓝牙设备配对超时*/
	protected final void notifyPairFailed(){
		if(pairListener != null){
			pairListener.pairFailed();
		}
	}
	
	/**添加OTA升级监听器*/
	public final void addOTAListener(BleOTAListener listener){
		if(otaListeners != null){
			otaListeners.add(listener);
		}
	}
	
	/**去除OTA升级监听器*/
	public final void removeOTAListener(BleOTAListener listener){
		if(otaListeners != null){
			otaListeners.remove(listener);
		}
	}
	
	/**
	 * Each registered OTA listener gets the percent as passed in, with no range check here.
	 */
	protected final void notifyOtaProgress(String deviceId, int percent){
		if(otaListeners != null){
			for(BleOTAListener listener : otaListeners){
				listener.onProgress(deviceId, percent);
			}
		}
	}
	
	protected final void notifyOtaSuccess(String deviceId){
		if(otaListeners != null){
			for(BleOTAListener listener : otaListeners){
				listener.onSuccess(deviceId);
			}
		}
	}
	
	protected final void notifyOtaError(String deviceId, LinkusException error){
		if(otaListeners != null){
			for(BleOTAListener listener : otaListeners){
				listener.onError(deviceId, error);
			}
		}
	}
}
