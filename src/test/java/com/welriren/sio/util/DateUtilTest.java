/*
 * Checks DateUtil's day-start rounding in a time zone and its human-readable durations.
 */
package com.welriren.sio.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilTest {

  @Test
  void dayStartFollowsTheZone() {
    TimeZone shanghai = TimeZone.getTimeZone("GMT+8");
    // 57,600,000 ms is 16:00 UTC, already the next day in GMT+8, so the day moves up to
    // 86,400,000; one ms earlier stays on day 0.
    assertThat(DateUtil.transferToDateTs(57_600_000L, shanghai)).isEqualTo(86_400_000L);
    assertThat(DateUtil.transferToDateTs(57_599_999L, shanghai)).isZero();
    assertThat(DateUtil.transferToDateTs(57_599_999L, TimeZone.getTimeZone("UTC"))).isZero();
  }

  @Test
  void prettyTimeSkipsZeroUnits() {
    // 90,061,500 ms is one day, hour and minute plus 1.5 s; units that are zero are left out, zero
    // itself gives seconds, and null gives null.
    assertThat(DateUtil.prettyTime(90_061_500L)).isEqualTo("1天1时1分1.5秒");
    assertThat(DateUtil.prettyTime(3_600_000L)).isEqualTo("1时");
    assertThat(DateUtil.prettyTime(0)).isEqualTo("0秒");
    assertThat(DateUtil.prettyTime(null)).isNull();
  }
}
