/*
 * Serializes a StreamData record to JSON without its key and timestamp metadata, returning null
 * for a null record.
 */
package com.welriren.sio.core.dtd;

import com.welriren.sio.util.JsonUtil;
import com.welriren.sio.util.UtilData.RTDataKey;

import java.util.Map;

public class StreamDataUtil {
  
  public static String jsonValue(StreamData data) {
    if(data == null) return null;

    Map<String, Object> m = clearMeta(data.asMap());

    return JsonUtil.asString(m);
  }

  private static Map<String, Object> clearMeta(Map<String, Object> map) {
    // Callers such as MemQueueSIn restore these two values through meta.
    map.remove(RTDataKey.KEY);
    map.remove(RTDataKey.TIMESTAMP);

    return map;
  }
}
