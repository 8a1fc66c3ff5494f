/*
 * Parses a raw string into StreamData; process then applies field handlers to it and chains record
 * handlers into a new output record.
 */
package com.welriren.sio.core.pipe;

import com.welriren.sio.core.dtd.StreamData;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface PipeProcessor  {

  String desc();

  StreamData mapping(String source);

  void setFieldHandlers(List<FieldHandler> fieldHandlers);
  void setRecordHandlers(List<RecordHandler> recordHandlers);

  StreamData process(Supplier<StreamData> latest, Supplier<Map<String, Object>> context, StreamData dataMap, long timestamp);

}
