/*
 * Converts between objects and JSON through Jackson, wrapping checked errors in a RuntimeException
 * whose message includes the input.
 */
package com.welriren.sio.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtil {

	/**
	 * Each thread gets its own ObjectMapper, created on first use on that thread.
	 */
	private static ThreadLocal<ObjectMapper> mapperTl = new ThreadLocal<ObjectMapper>() {
		protected ObjectMapper initialValue() {
			return new ObjectMapper();
		}
	};

	public static String asString(Object val) {
		try {
			return mapperTl.get().writeValueAsString(val);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("JSON ERR: can not write value as string: " + val, e);
		}
	}

	public static <T> T fromJson(String jsonStr, Class<T> clazz) {
		try {
			return mapperTl.get().readValue(jsonStr, clazz);
		} catch (IOException e) {
			throw new RuntimeException("JSON ERR: can not read value " + jsonStr + ", clazz: " + clazz, e);
		}
	}
}
