/*
 * Ordered query parameters for HttpManager, which appends them to the url in insertion order.
 */
package net.alnetro.linkus.sdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 请求参数, 按加入顺序作为URL查询参数发送
 */
public class RequestParameters {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		// Adding an existing key replaces its value but keeps its first position.
		params.put(key, value);
	}

	public void add(String key, long value) {
		params.put(key, String.valueOf(value));
	}

	public Map<String, String> getParams() {
		// Returns the live map rather than a copy, so changes made through it show in later
		// requests.
		return params;
	}
}
