package com.welriren.base.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class HashUtil {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String hashByMD5(String value) {
		return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
	}
}
