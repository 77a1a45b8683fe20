// JSON for the stand-ins, on Gson: reads JSON text into Map/List/String/Number/Boolean/null (whole numbers as Long) and writes them back.
package net.alnetro.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

public final class Json {

	private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.serializeNulls().disableHtmlEscaping().create();

	private Json() {
	}

	/** The value of the JSON text; IllegalArgumentException when it is not JSON. */
	public static Object parse(String text) {
		try {
			return GSON.fromJson(text, Object.class);
		} catch (JsonParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The JSON object of the text, an empty one for an empty text. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> object(String text) {
		if (text == null || text.trim().length() == 0) {
			return new LinkedHashMap<String, Object>();
		}
		Object value = parse(text);
		if (!(value instanceof Map)) {
			throw new IllegalArgumentException("not a JSON object");
		}
		return (Map<String, Object>) value;
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public static String write(Object value) {
		return GSON.toJson(value);
	}
}
