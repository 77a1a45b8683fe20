/*
 * Builds the signed base request parameters from the connection manager's session, turns relative
 * paths into full URLs against BASE_URL and back, and unwraps the two JSON reply shapes into a
 * result string or a LinkusException.
 */
package net.alnetro.linkus.sdk.http;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.helper.digest.Md5Util;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpManagerImpl extends HttpManager {
	private static HttpManagerImpl httpManager;

	private HttpManagerImpl() {
	}

	public synchronized static HttpManagerImpl getInstance() {
		if (httpManager == null) {
			httpManager = new HttpManagerImpl();
		}
		return httpManager;
	}

	/**
	 * Adds token, username (the connection manager's uid), server timestamp and sign; if hashing
	 * fails, the error is printed and the parameters are returned without a sign.
	 */
	public static RequestParameters getBaseParamter() throws LinkusException {
		RequestParameters params = new RequestParameters();
		params.add("token", ManagerFactory.getConnectionManager().getToken());
		params.add("username", ManagerFactory.getConnectionManager().getUid());
		long timestamp = ManagerFactory.getConnectionManager()
				.getServerTimestamp();
		params.add("timestamp", timestamp);
		try {
			// The sign joins the timestamp with the MD5 of the password before applying MD5 again, so
			// server and client must agree on this exact nesting and order.
			String sign = Md5Util.md5(timestamp
					+ Md5Util.md5(ManagerFactory.getConnectionManager().getPassword()));
			params.add("sign", sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	public static String fillUrl(String httpUr) {
		if (!TextUtils.isEmpty(httpUr)) {
			boolean isRightUrl = false;
			try {
				URL url = new URL(httpUr);
				// 如果输入的是正确的URL，使用原URL，否则添加默认的前缀
				if (url.getHost() != null) {
					isRightUrl = true;
				}
			} catch (MalformedURLException e) {
			}
			if (!isRightUrl) {
				httpUr = BASE_URL + httpUr;
			}
		}
		return httpUr;
	}

	public static String subBaseUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			// Removes every occurrence of BASE_URL, which reverses fillUrl for URLs it prefixed.
			url = url.replace(BASE_URL, "");
		}
		return url;
	}

	@Override
	public String parseResult(String result) throws LinkusException,
			JSONException {
		String cmdResult = null;
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.length() == 0) {
			throw new LinkusException(-1004);
		}
		// With an err field, 0 means success: {"err":0,"result":{"a":1}} yields "{\"a\":1}" and a
		// missing result yields null, while any other code throws with the required msg text.
		if (jsonObject.has("err")) {
			int errCode = jsonObject.getInt("err");
			if (errCode == 0) {
				cmdResult = null;
				if (jsonObject.has("result")) {
					cmdResult = jsonObject.get("result").toString();
				}
			} else {
				String errMsg = jsonObject.getString("msg");
				throw new LinkusException(errCode, errMsg);
			}
		} else {
			// 没有 success 字段时返回原始内容
			cmdResult = result;
			// success true yields obj's text, or null when obj is absent; success false throws
			// -1000 with msg or empty text.
			if (jsonObject.has("success")) {
				boolean isSuccess = jsonObject.getBoolean("success");
				if (isSuccess) {
					Object object = jsonObject.opt("obj");
					if (object != null) {
						cmdResult = object.toString();
					} else {
						cmdResult = null;
					}
				} else {
					String errMsg = jsonObject.optString("msg");
					throw new LinkusException(-1000, errMsg);
				}
			}
		}
		return cmdResult;
	}
}
