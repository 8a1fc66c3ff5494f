/*
 * Reads a Kafka topic as StreamData. Consumers live in a ThreadLocal, so each polling thread gets
 * its own consumer and must call initialize before poll, commit or destory on that same thread.
 * With sync set, auto commit is off and commit commits asynchronously; otherwise Kafka
 * auto-commits and commit does nothing.
 */
package com.welriren.sio.core.sin;

import com.welriren.base.util.BaseConfiguration;
import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.StreamData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaSIn implements SIn {
  protected ThreadLocal<KafkaConsumer<String, String>> consumerTL = new ThreadLocal<>();
  protected String topicName;
  protected String name;
  protected String desc;
  protected Map<String, Object> consumerProp;
  protected int threadCount;
  protected long timeWait;
  protected boolean sync;

  /**
   * Leaves every field unset until init is called.
   */
  public KafkaSIn() {}
  public KafkaSIn(final String topicName, final Map<String, Object> consumerProp, final int threadCount, final long timeWait, final boolean sync) {
    init(topicName, consumerProp, threadCount, timeWait, sync);
  }

  protected void init(final String topicName, final Map<String, Object> consumerProp, final int threadCount, final long timeWait, final boolean sync) {
    // The argument is passed to BaseConfiguration as both key and default.
    this.topicName = BaseConfiguration.getProperty(topicName, topicName);
    // name and desc use the argument as given, not the resolved topic.
    this.name = CommonUtil.concatWith(":", topicName, "kafka");
    this.desc = CommonUtil.concatWith(":", "source", topicName, "kafka");
    // Copied so the defaults added below never change the caller's map.
    this.consumerProp = new HashMap<>(consumerProp);
    if(!this.consumerProp.containsKey(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG)) {
      this.consumerProp.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
    }
    if(!this.consumerProp.containsKey(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG)) {
      this.consumerProp.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
    }

    // Any enable.auto.commit the caller set is overwritten by the sync flag.
    if(sync)
      this.consumerProp.put("enable.auto.commit","false");
    else
      this.consumerProp.put("enable.auto.commit","true");

    this.threadCount = threadCount;
    this.timeWait = timeWait;
    this.sync = sync;
  }

  @Override
  public List<StreamData> poll(Function<String, StreamData> func) throws InterruptedException {
    // Blocks up to timeWait milliseconds; without initialize on this thread the ThreadLocal is
    // empty and this throws NullPointerException.
    ConsumerRecords<String, String> records = consumerTL.get().poll(timeWait); 
    List<StreamData> datas = new ArrayList<>();
    if(records !=null) {
      records.forEach(record -> {
        String value = record.value();
        // Records with a null or empty value are skipped; the rest keep the Kafka key and
        // timestamp as metadata.
        if(!CommonUtil.isEmpty(value)) {
          String key = record.key();
          long timestamp = record.timestamp();
          StreamData rtData = func.apply(value);
          rtData.meta(key, timestamp);
          datas.add(rtData);
        }
      });
    }
    
    // An empty list, never null, when nothing arrived.
    return datas;
  }

  @Override
  public int threadCount() {
    return threadCount;
  }

  @Override
  public void initialize() {
    KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProp);
    consumer.subscribe(Collections.singletonList(topicName));
    consumerTL.set(consumer);
  }
  
  @Override
  public void commit() {
    if(sync) {
      // commitAsync commits the offsets returned by the last poll without waiting for the broker.
      consumerTL.get().commitAsync();
    }
  }

  @Override
  public void destory() {
    // Closes only the current thread's consumer.
    consumerTL.get().close();
  }
  
  @Override
  public String name() {
    return name;
  }
  @Override
  public String desc() {
    return desc;
  }
  @Override
  public boolean sync() {
    return sync;
  }

}
