/*
 * Unwraps replies that carry an errcode field: code 0 yields the ticket of the first code_list
 * entry, and any other code throws LinkusException with errmsg.
 */
package net.alnetro.linkus.sdk.http;

import net.alnetro.linkus.sdk.LinkusException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinHttpManagerImpl extends HttpManager {
	private static WeixinHttpManagerImpl httpManager;

	private WeixinHttpManagerImpl() {
	}

	public synchronized static WeixinHttpManagerImpl getInstance() {
		if (httpManager == null) {
			httpManager = new WeixinHttpManagerImpl();
		}
		return httpManager;
	}

	@Override
	public String parseResult(String result) throws LinkusException,
			JSONException {
		String cmdResult = null;
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.length() == 0) {
			throw new LinkusException(-1004);
		}
		// A missing errcode defaults to -1000 and so throws; with code 0, getJSONArray throws
		// JSONException when code_list is absent, and an empty list returns null.
		int errCode = jsonObject.optInt("errcode", -1000);
		if (errCode == 0) {
			JSONArray jsonArray = jsonObject.getJSONArray("code_list");
			if (jsonArray != null && jsonArray.length() > 0) {
				cmdResult = jsonArray.getJSONObject(0).optString("ticket");
			}
		} else {
			String errMsg = jsonObject.optString("errmsg");
			throw new LinkusException(errCode, errMsg);
		}
		return cmdResult;
	}
}
