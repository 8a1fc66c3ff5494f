/*
 * Date helpers: cutting a timestamp down to the start of its local day, and writing a millisecond
 * duration as days, hours, minutes and seconds with Chinese unit characters.
 */
package com.welriren.sio.util;

import java.util.TimeZone;

/**
 * <p>
 * Title: DateUtil
 * </p>
 * <p>
 * Description: 日期转换函数,基于UTC为基准
 * </p>
 */
public final class DateUtil {

	public static long transferToDateTs(final long timestamp, final TimeZone timezone) {
		// Adds the zone's offset at that instant, then drops everything below whole days, giving
		// local midnight counted on the UTC scale; with +8h, 20:00 UTC lands on the next day.
		return ((timezone.getOffset(timestamp) + timestamp) / 86400000L)
				* 86400000L;
	}

	/**
	 * Zero units are skipped and the method returns once the remainder is zero: 90061000 ms gives
	 * "1天1时1分1.0秒", 3600000 gives "1时", and 0 gives "0秒".
	 */
	public static String prettyTime(Number detTime) {
		if (detTime == null) {
			return null;
		}
		long time = detTime.longValue();
		StringBuilder buf = new StringBuilder(128);
		int tmp = (int) (time / 86400000L);
		if (tmp > 0) {
			buf.append(tmp).append('天');
		}
		time = time % 86400000L;
		if (time == 0) {
			return buf.length() == 0 ? "0秒" : buf.toString();
		}
		tmp = (int) (time / 3600000L);
		if (tmp > 0) {
			buf.append(tmp).append('时');
		}
		time = time % 3600000L;
		if (time == 0) {
			return buf.length() == 0 ? "0秒" : buf.toString();
		}
		tmp = (int) (time / 60000L);
		if (tmp > 0) {
			buf.append(tmp).append('分');
		}
		time = time % 60000L;
		if (time == 0) {
			return buf.length() == 0 ? "0秒" : buf.toString();
		}
		buf.append(time / 1000.0F).append('秒');
		return buf.toString();
	}
}
