/*
 * Fans each pushed item out to a blocking queue per registered source, so every source gets its
 * own copy. Sources register with touch and poll only their own queue, and maxLen decides whether
 * queues made from then on are bounded.
 */
package com.welriren.sio.core.dtd;

import com.welriren.sio.core.sin.SIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MemQueue<T> {

  /**
   * touch on a source that already has a queue replaces it and drops whatever it held.
   */
  private Map<SIn, BlockingQueue<T>> queueMap = new ConcurrentHashMap<>();

  private String queueName;
  /**
   * Zero or below means unbounded queues; for example 100 gives each source an ArrayBlockingQueue
   * of capacity 100.
   */
  private int maxLen = -1;

  public MemQueue(String queueName) {
    this.queueName = queueName;
  }

  public synchronized void touch(SIn source) {
    if (maxLen > 0)
      queueMap.put(source, new ArrayBlockingQueue<T>(maxLen));
    else 
      queueMap.put(source, new LinkedBlockingQueue<T>());
  }

  /**
   * Swaps every existing queue for the one touch gives, so items already queued are discarded.
   */
  public synchronized void maxLen(int maxLen) {
    this.maxLen = maxLen;
    List<SIn> sources = new ArrayList<>(queueMap.keySet());
    if(!sources.isEmpty()) {
      sources.forEach(this::touch);
    }
  }

  public void push(T data) {
    // add on a full bounded queue throws IllegalStateException out of push.
    queueMap.values().forEach(queue -> queue.add(data));
  }

  public T poll(SIn source, long timeWait) throws InterruptedException {
    BlockingQueue<T> queue = queueMap.get(source);
    if(queue != null)  {
      // timeWait is in milliseconds, as StreamIn.timeWait.
      return queue.poll(timeWait, TimeUnit.MILLISECONDS);
    }
    // Null for a source that never called touch, just as for a timeout.
    return null;
  }

  @Override
  public String toString() {
    return "MemQueue [name: " + queueName + ", queue list: " + queueMap.size() + "]";
  }

  public String name() {
    return queueName;
  }
}
