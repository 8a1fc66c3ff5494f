/*
 * Null-tolerant static helpers over the JDK: emptiness checks, unchecked generic casts, joining,
 * and lenient conversion to long or String.
 */
package com.welriren.base.util;

import java.util.Collection;
import java.util.Map;

public final class CommonUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> value) {
		return value == null || value.isEmpty();
	}

	/**
	 * No check happens at the cast, so a wrong type fails later with ClassCastException where the
	 * map's entries are used.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> uncheckedMapCast(Map<?, ?> map) {
		return (Map<K, V>) map;
	}

	@SuppressWarnings("unchecked")
	public static <T> T uncheckedCast(Object value) {
		return (T) value;
	}

	public static String concatWith(String separator, String... parts) {
		return String.join(separator, parts);
	}

	/**
	 * A Number or a numeric String; the default for null or what does not parse.
	 */
	public static long parseAsLong(Object value, long defaultValue) {
		// A Number is narrowed directly, so 3.9 gives 3 and the default is never used.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// The text is trimmed first, so " 42 " gives 42, while "4.2" or "" fail to parse and
			// give the default.
			return value == null ? defaultValue : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseAsLong(Object value) {
		return parseAsLong(value, 0L);
	}

	public static String castAsString(Object value) {
		return value == null ? null : value.toString();
	}
}
