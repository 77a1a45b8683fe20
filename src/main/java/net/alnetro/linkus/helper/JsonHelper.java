/*
 * Wraps one shared Gson for encoding beans and decoding text, turning empty input and parse
 * failures into null instead of exceptions.
 */
package net.alnetro.linkus.helper;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson with the field names as they are: the beans' fields are the wire names.
 */
public class JsonHelper {
	/**
	 * Gson instances are thread-safe, so one static instance serves every caller.
	 */
	private static final Gson gson = new Gson();

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static String toJson(Object obj, Type type) {
		return gson.toJson(obj, type);
	}

	/**
	 * Returns null for null, empty or malformed text.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		// The Class is widened to Type so both overloads share one null and error path.
		return fromJson(json, (Type) cls);
	}

	public static <T> T fromJson(String json, Type type) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
