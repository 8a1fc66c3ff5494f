/*
 * First half of the example chain: orders arrive from the Kafka topic orders, a refund's amount is
 * made negative, and the amount is added to the key's latest total, which goes to the Memory queue
 * order-totals. OrdersContext keeps that latest total per key in Redis, which is where
 * RunningTotal's latest argument comes from. AlertsPipe reads the totals from the queue.
 */
package com.welriren.sio.example;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.annotation.StreamOut;
import com.welriren.sio.core.annotation.StreamPipe;
import com.welriren.sio.core.context.AbstractStreamContext;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.pipe.AbstractPipeProcessor;
import com.welriren.sio.core.pipe.FieldHandler;
import com.welriren.sio.core.pipe.RecordHandler;

import java.util.Collections;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Example pipe: orders from Kafka topic orders, a running total per key to Memory queue
 * order-totals.
 */
@Component
@StreamPipe("orders")
@StreamIn(name = "orders", type = StreamIn.SInType.Kafka)
@StreamOut(name = "order-totals", type = StreamOut.SOutType.Memory, queueLen = 1000)
public class OrdersPipe extends AbstractPipeProcessor {

  /**
   * A refund's amount counts against the total.
   */
  @Component
  @StreamPipe("orders")
  public static class RefundAmount implements FieldHandler {
    public String field() {
      return "amount";
    }

    public Object handle(Object origin, Object val) {
      // abs then negate makes a refund negative whether it is sent as 20 or -20.
      return -Math.abs(CommonUtil.parseAsLong(val));
    }

    public String outputField() {
      return "amount";
    }

    public String condition() {
      // Other types, such as buy, keep their amount as sent.
      return "type == 'refund'";
    }
  }

  @Component
  @StreamPipe("orders")
  public static class RunningTotal implements RecordHandler {
    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      // A key with no saved total starts from 0; with 90 already in Redis, an amount of 20 gives
      // 110.
      output.put("total", CommonUtil.parseAsLong(latest.get("total")) + CommonUtil.parseAsLong(input.get("amount")));
      // Key and timestamp go on the output so the next pipe and the state keep to this key.
      output.meta(input.key(), timestamp);
      return output;
    }
  }

  /**
   * Keeps each key's latest total in the Redis hash sio:orders:<key>.
   */
  @Component
  @StreamPipe("orders")
  public static class OrdersContext extends AbstractStreamContext {
    public String cacheKey(String key) {
      return "sio:orders:" + key;
    }

    public Map<String, Object> context(String key, long tid) {
      // These handlers need no context beyond the latest state.
      return Collections.emptyMap();
    }
  }
}
