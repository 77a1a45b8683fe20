/*
 * Wraps the device-related web endpoints: type and skin catalogs, skin detail, download counting,
 * device registration, barcode lookup, status query and history fetch. Each call takes the base
 * request parameters from HttpManagerImpl and builds a JSON body, either by string concatenation
 * or through org.json or JsonHelper. It posts that body to a path under the base URL and maps the
 * reply into beans or org.json values. Icon, skin and snapshot URLs are passed through
 * BaseApi.fillUrl before callers see them. Only updateDownloads runs off the calling thread.
 */
package net.alnetro.lexy.api;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.QueryDeviceQrInfoParams;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.bean.SkinInfoDetail;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * web设备相关接口
 */
public class DeviceApi extends BaseApi {

    /**
     * These prefixes are fixed when the class loads, from the value baseUrl has at that moment.
     */
    public final static String DEVICE_PATH = baseUrl + "/device/";
    public final static String DEVICE_SKIN_PATH = baseUrl + "/device_skin/";
    public final static String DEVICE_ADDITION_PATH = baseUrl + "/deviceAdditionInfo/";

    public final static String FETCH_HISTORY_URL = DEVICE_PATH + "fetch_history";

    /**
     * Used only by updateDownloads, where errors cannot propagate to a caller.
     */
    private static LinkusLogger LOGGER = LinkusLogger.getLogger(DeviceApi.class.getName());


    /**
     * An absent or empty type list is thrown as LinkusException code -1004 instead of being
     * returned, so a normal return always holds at least one type.
     */
    public ArrayList<DeviceType> getDeviceTypes() throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data = "{}";
        // Debug builds add status and apply_status fields, both set to "-1", to the otherwise
        // empty body.
        if (LinkusApplication.debuggable) {
            data = "{" + "\"status\":\"-1\"," + "\"apply_status\":\"-1\"" + "}";
        }
        String json = HttpManagerImpl.getInstance().postJson(DEVICE_PATH + "get_device_type_lists", params, data, true);

        ArrayList<DeviceType> types = JsonHelper.fromJson(json, new TypeToken<ArrayList<DeviceType>>() {
        }.getType());
        if (types == null || types.isEmpty()) {
            throw new LinkusException(-1004);
        }

        // Icon paths are completed in place on the parsed objects.
        for (DeviceType type : types) {
            type.device_icon = BaseApi.fillUrl(type.device_icon);
        }
        return types;
    }

    /**
     * Follows the same pattern as getDeviceTypes, filtered by device type id. isOffline only flips
     * the final argument passed to postJson: false when offline, true otherwise. Both skin_icon
     * and skin_url are completed.
     */
    public ArrayList<SkinInfo> getDeviceSkins(int dev_type_id, boolean isOffline) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();
        String json;

        // The id is sent as a JSON string, e.g. 7 becomes {"device_type":"7"}.
        String data = "{\"device_type\":\"" + dev_type_id + "\"}";
        if (LinkusApplication.debuggable) {
            data = "{" + "\"device_type\":\"" + dev_type_id + "\"," + "\"status\":\"-1\"," + "\"apply_status\":\"-1\"" + "}";
        }
        if (isOffline) {
            json = HttpManagerImpl.getInstance().postJson(DEVICE_SKIN_PATH + "get_device_skin_list", params, data, false);
        } else {
            json = HttpManagerImpl.getInstance().postJson(DEVICE_SKIN_PATH + "get_device_skin_list", params, data, true);
        }

        ArrayList<SkinInfo> skins = JsonHelper.fromJson(json, new TypeToken<ArrayList<SkinInfo>>() {
        }.getType());
        if (skins == null || skins.isEmpty()) {
            throw new LinkusException(-1004);
        }

        for (SkinInfo info : skins) {
            info.skin_icon = BaseApi.fillUrl(info.skin_icon);
            info.skin_url = BaseApi.fillUrl(info.skin_url);
        }
        return skins;
    }

    /**
     * Returns an empty list without making a request when no ids are given. An empty or unparseable
     * server reply also yields an empty list.
     */
    public ArrayList<SkinInfo> getInstalledLatestSkins(Set<Long> skinIds) throws LinkusException {
        ArrayList<SkinInfo> skins = new ArrayList<>();
        if (skinIds == null || skinIds.size() == 0) {
            return skins;
        }

        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data;
        try {
            // The ids go into a JSONArray of numbers, e.g. {3, 9} gives {"skin_id":[3,9]}; their
            // order follows the Set's iteration order.
            JSONArray array = new JSONArray();
            for (Long skinId : skinIds) {
                array.put(skinId);
            }
            JSONObject json = new JSONObject();
            json.put("skin_id", array);
            data = json.toString();
        } catch (JSONException e) {
            throw new LinkusException(-1003);// 请求参数错误
        }
        String json = HttpManagerImpl.getInstance().postJson(DEVICE_SKIN_PATH + "get_installed_latest", params, data, true);
        skins = JsonHelper.fromJson(json, new TypeToken<ArrayList<SkinInfo>>() {
        }.getType());
        // Unlike the other list calls, a missing list here is not an error.
        if (skins == null) {
            return new ArrayList<>();
        }
        for (SkinInfo info : skins) {
            info.skin_icon = BaseApi.fillUrl(info.skin_icon);
            info.skin_url = BaseApi.fillUrl(info.skin_url);
        }
        return skins;
    }

    /**
     * Throws -1004 when the detail cannot be parsed. skin_url is always completed; each snapshot
     * URL is completed in place only when the array is non-empty.
     */
    public SkinInfoDetail getSkinDetail(long skinVersionId) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data = "{\"skin_version_id\":\"" + skinVersionId + "\"}";

        String json = HttpManagerImpl.getInstance().postJson(DEVICE_SKIN_PATH + "get_device_skin_detail", params, data, true);
        SkinInfoDetail skin = JsonHelper.fromJson(json, SkinInfoDetail.class);
        if (skin == null) {
            throw new LinkusException(-1004);
        }

        skin.skin_url = BaseApi.fillUrl(skin.skin_url);

        if (skin.skin_snapshots == null || skin.skin_snapshots.length == 0) {
            return skin;
        }

        for (int i = 0; i < skin.skin_snapshots.length; i++) {
            skin.skin_snapshots[i] = BaseApi.fillUrl(skin.skin_snapshots[i]);
        }
        return skin;
    }

    /**
     * Fire and forget: the request runs as a TaskEngine task and the method returns at once. A
     * LinkusException inside the task is only logged, so callers never learn whether the count was
     * updated.
     */
    public void updateDownloads(long skinVersionId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    RequestParameters params = HttpManagerImpl.getBaseParamter();

                    String data = "{\"skin_version_id\":\"" + skinVersionId + "\"}";
                    HttpManagerImpl.getInstance().postJson(DEVICE_SKIN_PATH + "update_downloads", params, data);
                } catch (LinkusException e) {
                    LOGGER.e(e);
                }
            }
        };
        TaskEngine.getInstance().submit(task);
    }

    /**
     * Returns true whenever postJson returns without throwing. The reply body is ignored, so
     * failure reaches the caller only as LinkusException.
     */
    public boolean addDevice(String barcode, String dev_jid, String barcodeName, int deviceType) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        // Every field, including the numeric device type, is sent as a JSON string.
        String data = "{\"dev_barcode\":\"" + barcode + "\",\"dev_jid\":\"" + dev_jid + "\",\"user_name\":\"" + barcodeName + "\",\"dev_type_id\":\"" + deviceType + "\"}";

        HttpManagerImpl.getInstance().postJson(DEVICE_ADDITION_PATH + "add", params, data);
        return true;
    }

    /**
     * Reads dev_barcode from the reply object. If the reply is not a JSON object or lacks that
     * key, the JSONException is printed and null is returned instead of an exception.
     */
    public String getDeviceBarcode(String dev_jid) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();

        String data = "{\"dev_jid\":\"" + dev_jid + "\"}";
        String jsonstr = HttpManagerImpl.getInstance().postJson(DEVICE_ADDITION_PATH + "get", params, data, false);
        String barcode = null;
        try {
            JSONObject json = new JSONObject(jsonstr);
            barcode = (String) json.get("dev_barcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return barcode;
    }

    /**
     * Serializes the query bean with JsonHelper and returns the reply parsed as a JSONArray. A
     * reply that is not an array becomes LinkusException -1003.
     */
    public JSONArray queryDeviceStatus(QueryDeviceQrInfoParams devInfoParams) throws LinkusException {
        String url = DEVICE_PATH + "status";
        RequestParameters params = HttpManagerImpl.getBaseParamter();
        String data = JsonHelper.toJson(devInfoParams);
        String jsonstr = HttpManagerImpl.getInstance().postJson(url, params, data);
        JSONArray array = null;
        try {
            array = new JSONArray(jsonstr);
        } catch (JSONException e) {
            throw new LinkusException(-1003);//JSONArray转换失败
        }
        return array;
    }

    /**
     * // "fetch_history" (long time_from, long time_to, JSONArray path)
     * <p>
     * // handle array a hashmap for each path
     */
    public HashMap<String, JSONArray> fetchHistory(String dev_jid, long time_from, long time_to, String... path) throws LinkusException, JSONException {
        // Requests history for the device and the current user's JID between time_from and
        // time_to, with one array entry per requested path. A current user must exist, since its
        // JID is read directly. The reply must be an array of objects, each carrying path and
        // list, and the result maps each returned path to its list. A path repeated in the reply
        // keeps only its last list, and parse errors propagate as JSONException.
        JSONObject json = new JSONObject();
        json.put("dev_jid", dev_jid);
        json.put("user_jid", LinkusApplication.getCurrentUser().JID);
        json.put("time_from", time_from);
        json.put("time_to", time_to);
        json.put("type", 4);
        JSONArray pathArray = new JSONArray();
        for (int i = 0; i < path.length; i++) {
            pathArray.put(path[i]);
        }
        json.put("path", pathArray);


        RequestParameters params = HttpManagerImpl.getBaseParamter();
        String arrayStr = HttpManagerImpl.getInstance().postJson(FETCH_HISTORY_URL, params, json.toString());
        Log.d("DeviceApi", "timeFrom =" + time_from + " timeTo=" + time_to);
        Log.d("DeviceApi", "fetchHistory result=" + arrayStr);

        JSONArray array = new JSONArray(arrayStr);
        HashMap<String, JSONArray> map = new HashMap<String, JSONArray>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject retJson = array.getJSONObject(i);
            String retpath = retJson.getString("path");
            JSONArray list = retJson.getJSONArray("list");
            map.put(retpath, list);
        }
        return map;
    }

}
