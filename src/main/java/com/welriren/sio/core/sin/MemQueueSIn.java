/*
 * Reads a shared MemQueue as one of its sources, taking at most one record per poll. Each record
 * is turned into JSON without metadata, re-parsed through func and given back the original key and
 * timestamp. initialize and destory do nothing, and sync is only reported to callers.
 */
package com.welriren.sio.core.sin;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.dtd.StreamDataUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class MemQueueSIn implements SIn {
  private MemQueue<StreamData> memQueue;
  private String name;
  private String desc;
  private int threadCount;
  private long timeWait;
  private boolean sync;

  public MemQueueSIn(MemQueue<StreamData> memQueue, int threadCount, long timeWait, boolean sync) {
    this.memQueue = memQueue;
    this.name = CommonUtil.concatWith(":", memQueue.name(), "memory");
    this.desc = CommonUtil.concatWith(":", "source", memQueue.name(), "memory");
    this.threadCount = threadCount;
    this.timeWait = timeWait;
    this.sync = sync;

    // Registers this source's own queue; items pushed before this point never reach it.
    this.memQueue.touch(this);
  }

  @Override
  public List<StreamData> poll(Function<String, StreamData> func) throws InterruptedException {
    // timeWait is in milliseconds, as for Kafka.
    StreamData data = memQueue.poll(this, timeWait);
    if(data != null) {
      // func receives a JSON string, the same type it gets from a Kafka record value.
      String value = StreamDataUtil.jsonValue(data);
      StreamData rtData = func.apply(value);
      if(rtData != null) {
        String key = data.key();
        long timestamp = data.timestamp();
        rtData.meta(key, timestamp);
        return Collections.singletonList(rtData);
      }
    }
    
    // Null rather than an empty list on timeout or when func returns null.
    return null;
  }

  @Override
  public int threadCount() {
    return threadCount;
  }

  @Override
  public void initialize() {
  }

  @Override
  public void destory() {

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
