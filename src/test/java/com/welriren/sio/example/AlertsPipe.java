/*
 * Second half of the example chain: reads running totals from order-totals and writes those above
 * 100 to the Kafka topic alerts. The pipe class is only the declaration; the nested OverLimit is
 * its record handler.
 */
package com.welriren.sio.example;

import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.annotation.StreamOut;
import com.welriren.sio.core.annotation.StreamPipe;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.pipe.AbstractPipeProcessor;
import com.welriren.sio.core.pipe.RecordHandler;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Example pipe: totals over 100 from Memory queue order-totals to Kafka topic alerts.
 */
@Component
@StreamPipe("alerts")
@StreamIn(name = "order-totals", type = StreamIn.SInType.Memory)
@StreamOut(name = "alerts", type = StreamOut.SOutType.Kafka)
public class AlertsPipe extends AbstractPipeProcessor {

  @Component
  @StreamPipe("alerts")
  public static class OverLimit implements RecordHandler {
    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      // Only total is copied, so an alert's value is just {"total":130} and the like.
      output.put("total", input.get("total"));
      // The alert keeps the order's key and takes the processing timestamp.
      output.meta(input.key(), timestamp);
      return output;
    }

    public String conditions() {
      // A strict bound: a total of exactly 100 gives no alert.
      return "total > 100";
    }
  }
}
