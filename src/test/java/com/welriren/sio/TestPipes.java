/*
 * Fixture pipes for SIOTest: beans for Memory-queue sources, list sinks and a Kafka consumer
 * config, a fan-out of one Memory queue to two pipes, and the steps pipe with its extra record
 * handlers ordered by index, a field handler and a Redis-backed context. The static queues FEED
 * and STEPS are shared with the tests, which push records onto them directly. Sources, sinks and
 * the consumer config are plain beans that the annotations name by ref or configRef.
 */
package com.welriren.sio;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.PipeContext;
import com.welriren.sio.core.annotation.StreamIn;
import com.welriren.sio.core.annotation.StreamOut;
import com.welriren.sio.core.annotation.StreamPipe;
import com.welriren.sio.core.context.AbstractStreamContext;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.pipe.AbstractPipeProcessor;
import com.welriren.sio.core.pipe.FieldHandler;
import com.welriren.sio.core.pipe.RecordHandler;
import com.welriren.sio.core.sin.MemQueueSIn;
import com.welriren.sio.core.sout.SOut;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * The tests' own pipes. Nothing here is a @Component, so the example run does not start them; the
 * tests name this class beside SIOMain.
 */
@Import({ TestPipes.Second.class, TestPipes.Steps.class, TestPipes.Drop.class, TestPipes.Boom.class,
    TestPipes.Delta.class, TestPipes.StepsContext.class, TestPipes.Feed.class, TestPipes.FanA.class,
    TestPipes.FanB.class, TestPipes.KafkaRef.class })
public class TestPipes {

  // Static so tests can push records onto them without going through the Spring context.
  public static final MemQueue<StreamData> FEED = new MemQueue<>("feed");
  public static final MemQueue<StreamData> STEPS = new MemQueue<>("steps");

  public static class ListSOut implements SOut {
    /**
     * Copy-on-write, as the pipe appends while the test thread reads and iterates.
     */
    public final List<StreamData> records = new CopyOnWriteArrayList<>();

    public void append(StreamData rtData) {
      records.add(rtData);
    }

    /**
     * Records are kept on append, so there is nothing to flush.
     */
    public void flush(boolean sync) {
    }

    public String name() {
      return "list";
    }

    public String desc() {
      return "sink:list";
    }
  }

  @Bean
  MemQueueSIn feedSource() {
    return new MemQueueSIn(FEED, 1, 100, false);
  }

  @Bean
  MemQueueSIn stepSource() {
    return new MemQueueSIn(STEPS, 1, 100, false);
  }

  @Bean
  ListSOut sinkA() {
    return new ListSOut();
  }

  @Bean
  ListSOut sinkB() {
    return new ListSOut();
  }

  @Bean
  ListSOut stepSink() {
    return new ListSOut();
  }

  @Bean
  ListSOut refSink() {
    return new ListSOut();
  }

  // group.id sio-ref is what SIOTest looks for in committed offsets; earliest lets the consumer
  // read a record sent before it joined.
  @Bean
  Map<String, Object> refConsumerProps(@Value("${spring.embedded.kafka.brokers}") String brokers) {
    return Map.of("bootstrap.servers", brokers, "group.id", "sio-ref", "auto.offset.reset", "earliest");
  }

  /**
   * A pipe that is its own first record handler: it copies the input.
   */
  abstract static class CopyPipe extends AbstractPipeProcessor implements RecordHandler {
    /**
     * putAll copies every input entry, including the key and timestamp, so the output keeps the
     * input's identity.
     */
    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      output.putAll(input);
      return output;
    }
  }

  // Built in the order fanB, feed, fanA: one Memory source before its sink, one after.
  @StreamPipe("feed")
  @StreamIn(name = "feed", type = StreamIn.SInType.Custom, ref = "feedSource")
  @StreamOut(name = "fan", type = StreamOut.SOutType.Memory)
  static class Feed extends CopyPipe {
  }

  // Reads the same Memory queue fan as FanB; each must receive every record.
  @StreamPipe("fanA")
  @StreamIn(name = "fan", type = StreamIn.SInType.Memory)
  @StreamOut(name = "sinkA", type = StreamOut.SOutType.Custom, ref = "sinkA")
  static class FanA extends CopyPipe {
  }

  @StreamPipe("fanB")
  @StreamIn(name = "fan", type = StreamIn.SInType.Memory)
  @StreamOut(name = "sinkB", type = StreamOut.SOutType.Custom, ref = "sinkB")
  static class FanB extends CopyPipe {
  }

  // Consumer settings come from the refConsumerProps bean rather than the kafka.consumer
  // properties.
  @StreamPipe("kafkaRef")
  @StreamIn(name = "ref-in", type = StreamIn.SInType.Kafka, configRef = "refConsumerProps")
  @StreamOut(name = "refSink", type = StreamOut.SOutType.Custom, ref = "refSink")
  static class KafkaRef extends CopyPipe {
  }

  @StreamPipe("steps")
  @StreamIn(name = "steps", type = StreamIn.SInType.Custom, ref = "stepSource")
  @StreamOut(name = "stepSink", type = StreamOut.SOutType.Custom, ref = "stepSink")
  static class Steps extends CopyPipe {
    /**
     * CopyPipe's copy runs first, then trace starts as "a" for the later handlers to extend.
     */
    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      super.handle(latest, context, input, output, timestamp).put("trace", "a");
      return output;
    }
  }

  @StreamPipe("steps")
  static class Second implements RecordHandler {
    /**
     * Index 2 puts it after Steps' own handling, as the expected trace "ab" requires.
     */
    public float index() {
      return 2F;
    }

    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      output.put("trace", output.get("trace") + "b");
      // The name of the pipe being run, "steps" here, which the test checks on every output.
      output.put("pipe", PipeContext.pipe().name());
      return output;
    }
  }

  @StreamPipe("steps")
  static class Drop implements RecordHandler {
    public float index() {
      return 3F;
    }

    /**
     * Returning null drops the record: the sink never sees it, no error is counted, and the state
     * stays as it was.
     */
    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      return null;
    }

    /**
     * Applies only to records with drop set to true; records without the field are not matched.
     */
    public String conditions() {
      return "drop == true";
    }
  }

  @StreamPipe("steps")
  static class Boom implements RecordHandler {
    public float index() {
      return 4F;
    }

    public StreamData handle(StreamData latest, Map<String, Object> context, StreamData input, StreamData output, long timestamp) {
      // This exception must count once under err without stopping the records that follow.
      throw new IllegalStateException("boom");
    }

    public String conditions() {
      return "boom == true";
    }
  }

  /**
   * dv: the change of v against the latest state, for positive v only.
   */
  @StreamPipe("steps")
  static class Delta implements FieldHandler {
    public String field() {
      return "v";
    }

    /**
     * origin is v from the latest state and val the incoming v; with no saved state origin is
     * null, parsed as 0, so the first v=5 gives 5.
     */
    public Object handle(Object origin, Object val) {
      return CommonUtil.parseAsLong(val) - CommonUtil.parseAsLong(origin);
    }

    public String outputField() {
      return "dv";
    }

    /**
     * v=-1 does not match, so that record gets no dv.
     */
    public String condition() {
      return "v > 0";
    }
  }

  // Public so AbstractStreamContextTest can build it on its own; state lives in the hashes
  // sio:test:steps:<key>.
  @StreamPipe("steps")
  public static class StepsContext extends AbstractStreamContext {
    public String cacheKey(String key) {
      return "sio:test:steps:" + key;
    }

    public Map<String, Object> context(String key, long tid) {
      // No extra context is needed by these handlers.
      return Collections.emptyMap();
    }
  }
}
