package com.cytelix.game.channel.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** A JSON answer of the union server, read by path with typed defaults. */
public class CJCode {
	private JSONObject json = new JSONObject();

	public CJCode() {
	}

	/** Loads the answer's JSON text. */
	public void load(String text) throws JSONException {
		json = new JSONObject(text);
	}

	/**
	 * The value under path. A missing key or a null gives def; a number comes as def's number
	 * type, an array as a List of Map; a value of another type than def throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(T def, String... path) {
		JSONObject node = json;
		for (int i = 0; i < path.length - 1 && node != null; i++) {
			node = node.optJSONObject(path[i]);
		}
		Object value = node == null ? null : node.opt(path[path.length - 1]);
		if (value == null || value == JSONObject.NULL) {
			return def;
		}
		if (def instanceof Integer) {
			return (T) Integer.valueOf(((Number) value).intValue());
		}
		if (def instanceof Long) {
			return (T) Long.valueOf(((Number) value).longValue());
		}
		if (def instanceof List) {
			JSONArray array = (JSONArray) value;
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = (JSONObject) array.opt(i);
				Map<String, Object> map = new HashMap<>();
				for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
					String key = keys.next();
					map.put(key, item.opt(key));
				}
				list.add(map);
			}
			return (T) list;
		}
		return (T) def.getClass().cast(value);
	}
}
