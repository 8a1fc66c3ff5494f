/*
 * One step of the record chain; lower index runs first, and non-empty conditions gate it.
 */
package com.welriren.sio.core.pipe;

import com.welriren.sio.core.dtd.StreamData;

import java.util.Map;

public interface RecordHandler {

  default float index() {
    return 1.0F;
  }

  StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp);

  default String conditions() {
    return null;
  }

}
