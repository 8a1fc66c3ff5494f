package com.welriren.sio.core.dtd;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.util.UtilData.RTDataKey;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A record: works on the map given to its constructor, not on a copy.
 */
public class StreamData extends AbstractMap<String, Object> {

  private final Map<String, Object> map;

  public StreamData() {
    this(new HashMap<>());
  }

  public StreamData(Map<String, Object> map) {
    this.map = map;
  }

  public static StreamData empty() {
    return new StreamData();
  }

  public String key() {
    return CommonUtil.castAsString(map.get(RTDataKey.KEY));
  }

  public long timestamp() {
    return CommonUtil.parseAsLong(map.get(RTDataKey.TIMESTAMP), 0L);
  }

  /**
   * -1 when absent, so the context skips its tid check.
   */
  public long tid() {
    return CommonUtil.parseAsLong(map.get(RTDataKey.TID), -1L);
  }

  public void meta(String key, long timestamp) {
    map.put(RTDataKey.KEY, key);
    map.put(RTDataKey.TIMESTAMP, timestamp);
  }

  /**
   * A copy, so callers may change it freely.
   */
  public Map<String, Object> asMap() {
    return new HashMap<>(map);
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    return map.entrySet();
  }

  @Override
  public Object get(Object key) {
    return map.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public Object put(String key, Object value) {
    return map.put(key, value);
  }

  @Override
  public Object remove(Object key) {
    return map.remove(key);
  }
}
