/*
 * Builds the SIn described by a StreamIn annotation, choosing Kafka, in-memory or a bean by type.
 * The annotation's async flag is inverted into each source's sync flag.
 */
package com.welriren.sio.core.sin;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.util.KafkaPropsUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SInBuilder {
  
  @Autowired
  private ApplicationContext context;  

  public SIn build(StreamIn streamIn, Map<String, MemQueue<StreamData>> memQueueMap) {
    SIn sin = null;

    StreamIn.SInType type = streamIn.type();
    final String sourceName = streamIn.name();
    int threadCount = streamIn.ThreadCount();
    long timeWait = streamIn.timeWait();
    boolean async = streamIn.async();

    // An empty name fails fast before any source is built.
    if(CommonUtil.isEmpty(sourceName)) {
      throw new RuntimeException("source name need to define: " + streamIn);
    }

    switch(type) {
      case Kafka: {
        String beanRef = streamIn.configRef();
        Map<String, Object> consumerProp = null;
        // A configRef names a Map bean of consumer properties; without one, defaults come from the
        // Spring environment.
        if (!CommonUtil.isEmpty(beanRef)) {
          consumerProp = CommonUtil.uncheckedMapCast(context.getBean(beanRef, Map.class));
        } else {
          // default
          consumerProp = KafkaPropsUtil.consumerProp(context.getEnvironment());
        }

        sin = new KafkaSIn(sourceName, consumerProp, threadCount, timeWait, !async);

        break;
      }
      case Memory: {
        // Sources with the same name share one MemQueue, and each gets its own queue in it, so
        // every one receives every push.
        MemQueue<StreamData> memQueue = memQueueMap.computeIfAbsent(sourceName, k-> new MemQueue<StreamData>(sourceName));
        sin = new MemQueueSIn(memQueue, threadCount, timeWait, !async);

        break;
      }
        
      case Custom: {
        String beanRef = streamIn.ref();
        if(CommonUtil.isEmpty(beanRef)) {
          throw new RuntimeException("source ref need to define with Constom SourceType for RTSource: " + streamIn);
        }
        // The bean is used as is; threadCount, timeWait and async are not applied to it.
        sin =  context.getBean(beanRef, SIn.class);
        break;
      }
      default:
        break;
    }

    // Null for any type the switch does not handle.
    return sin;

  }

}
