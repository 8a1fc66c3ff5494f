/*
 * Sleeps, turning interruption into an unchecked exception.
 */
package com.welriren.sio.util;

public class ThreadUtil {

	public static void sleep(long timeMs) {
		try {
			Thread.sleep(timeMs);
		} catch (InterruptedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
