package com.welriren.sio.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class MapUtil {

	public static Map<String, String> convertStringMap(Map<String, Object> map) {
		Map<String, String> result = new HashMap<>();
		map.forEach((key, value) -> {
			if (value != null)
				result.put(key, String.valueOf(value));
		});
		return result;
	}

	/**
	 * The keys whose value in current is new or differs from saved, and each key of saved that
	 * current lacks, mapped to null.
	 */
	public static Map<String, String> getChanged(Map<String, String> saved, Map<String, String> current) {
		Map<String, String> changed = new HashMap<>();
		current.forEach((key, value) -> {
			if (!Objects.equals(saved.get(key), value))
				changed.put(key, value);
		});
		saved.keySet().forEach(key -> {
			if (!current.containsKey(key))
				changed.put(key, null);
		});
		return changed;
	}
}
