package com.welriren.base.util;

public final class BaseConfiguration {

	/**
	 * The JVM system property of that name, else the default.
	 */
	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}
}
