/*
 * End-to-end checks of the engine: the pipe listing, the orders-to-alerts chain through Kafka and
 * Redis, a Memory queue feeding two sources, a Kafka source configured from a bean, and handler
 * order with metrics on the steps pipe. Records go in through a producer made fresh for each test
 * or pushed onto TestPipes' static queues. Results are read from ListSOut sinks, Redis, a consumer
 * or the meter registry, polled with Awaitility since pipes run asynchronously.
 */
package com.welriren.sio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.welriren.sio.TestPipes.ListSOut;
import com.welriren.sio.console.SIOMain;
import com.welriren.sio.core.SIOEngine;
import com.welriren.sio.core.dtd.StreamData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import io.micrometer.core.instrument.MeterRegistry;

/**
 * SIOMain's context with the example's pipes and the tests' own, an embedded Kafka broker and the
 * running Redis. Keys carry the time, as Redis keeps state across runs.
 */
@SpringBootTest(classes = { SIOMain.class, TestPipes.class }, properties = {
    "kafka.consumer.bootstrap.servers=${spring.embedded.kafka.brokers}",
    "kafka.producer.bootstrap.servers=${spring.embedded.kafka.brokers}" })
@EmbeddedKafka(partitions = 1, topics = { "orders", "alerts", "ref-in" })
class SIOTest {

  @Autowired
  private SIOEngine engine;
  @Autowired
  private EmbeddedKafkaBroker broker;
  @Autowired
  private StringRedisTemplate redis;
  @Autowired
  private MeterRegistry registry;
  // Four beans share the type ListSOut, so each field is matched to the bean of its own name.
  @Autowired
  private ListSOut sinkA, sinkB, stepSink, refSink;

  private Producer<String, String> producer;
  // Set per test instance; key suffixes tell this run's records from those Redis or the topics
  // hold from earlier ones.
  private final String run = String.valueOf(System.nanoTime());

  @BeforeEach
  void producer() {
    producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker), new StringSerializer(), new StringSerializer());
  }

  @AfterEach
  void close() {
    producer.close();
  }

  @Test
  void listsEveryPipeWithItsSourceAndSink() {
    Map<String, String> pipes = engine.listPipes().stream()
        .collect(Collectors.toMap(p -> p.name(), p -> p.sin().name() + " -> " + p.sout().name()));
    // Seven pipes: orders and alerts from the example, plus feed, fanA, fanB, kafkaRef and steps
    // from TestPipes.
    assertThat(pipes).hasSize(7)
        .containsEntry("orders", "orders:kafka -> order-totals:memory")
        .containsEntry("alerts", "order-totals:memory -> alerts:kafka")
        .containsEntry("fanA", "fan:memory -> list");
  }

  @Test
  void alertsComeOnlyForTotalsOver100AndStateLivesInRedis() {
    String low = "low-" + run, high = "high-" + run, known = "known-" + run;
    // Seeds known's total at 90, so its single order of 20 gives 110 and an alert only if the
    // context starts from the Redis state.
    redis.opsForHash().put("sio:orders:" + known, "total", "90");
    // low reaches 30 and never alerts; high goes 60 then 130, so only its second total alerts.
    producer.send(new ProducerRecord<>("orders", low, "{\"amount\":30,\"type\":\"buy\"}"));
    producer.send(new ProducerRecord<>("orders", high, "{\"amount\":60,\"type\":\"buy\"}"));
    producer.send(new ProducerRecord<>("orders", high, "{\"amount\":70,\"type\":\"buy\"}"));
    producer.send(new ProducerRecord<>("orders", known, "{\"amount\":20,\"type\":\"buy\"}"));
    producer.flush();

    // A group of its own per run, without auto-commit.
    Map<String, Object> props = KafkaTestUtils.consumerProps("alerts-" + run, "false", broker);
    List<String> alerts = new ArrayList<>();
    try (Consumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
      broker.consumeFromAnEmbeddedTopic(consumer, "alerts");
      // Stops once known's alert arrives, the last one the assertion expects.
      await().atMost(Duration.ofSeconds(60)).until(() -> {
        KafkaTestUtils.getRecords(consumer, 500).forEach(r -> {
          // Keeps only this run's keys.
          if (r.key().endsWith(run))
            alerts.add(r.key() + "=" + r.value());
        });
        return alerts.stream().anyMatch(a -> a.startsWith(known));
      });
    }
    // Exact content and order: no alert for low, none for high's first total of 60.
    assertThat(alerts).containsExactly(high + "={\"total\":130}", known + "={\"total\":110}");
    // Polled, as the Redis write can come after the alert.
    await().atMost(Duration.ofSeconds(10))
        .until(() -> "130".equals(redis.opsForHash().get("sio:orders:" + high, "total")));
  }

  @Test
  void memorySinkFeedsEverySourceOfItsName() {
    // Feed copies these onto the Memory queue fan, which both fanA and fanB read.
    for (int i = 0; i < 3; i++)
      TestPipes.FEED.push(record("feed-" + i, Map.of("n", i)));
    // Each sink must get all three, in order, so every source of that name receives each record
    // rather than sharing them.
    await().atMost(Duration.ofSeconds(10)).until(() -> sinkA.records.size() == 3 && sinkB.records.size() == 3);
    assertThat(sinkA.records).extracting(StreamData::key).containsExactly("feed-0", "feed-1", "feed-2");
    assertThat(sinkB.records).extracting(StreamData::key).containsExactly("feed-0", "feed-1", "feed-2");
  }

  @Test
  void kafkaSourceTakesItsSettingsFromTheNamedBean() throws Exception {
    // get() blocks until the broker acknowledges the record.
    producer.send(new ProducerRecord<>("ref-in", "ref-" + run, "{\"x\":1}")).get();
    await().atMost(Duration.ofSeconds(60)).until(() -> !refSink.records.isEmpty());
    // The JSON value is parsed into fields, so x is the Integer 1, and the Kafka key is carried
    // under _key.
    assertThat(refSink.records.get(0)).containsEntry("x", 1).containsEntry("_key", "ref-" + run);
    try (AdminClient admin = AdminClient.create(Map.of("bootstrap.servers", broker.getBrokersAsString()))) {
      // Committed offsets for group sio-ref show that the consumer took its group.id from
      // refConsumerProps.
      await().atMost(Duration.ofSeconds(10))
          .until(() -> !admin.listConsumerGroupOffsets("sio-ref").partitionsToOffsetAndMetadata().get().isEmpty());
    }
  }

  @Test
  void handlersRunInOrderAndCountsFollowEachRecord() {
    String key = "steps-" + run;
    // Six records on one key: v 5, 8, -1, then 1 with drop, 2 with boom, then 3.
    List.<Map<String, Object>>of(Map.of("v", 5), Map.of("v", 8), Map.of("v", -1), Map.of("v", 1, "drop", true),
        Map.of("v", 2, "boom", true), Map.of("v", 3)).forEach(m -> TestPipes.STEPS.push(record(key, m)));
    await().atMost(Duration.ofSeconds(10)).until(() -> stepSink.records.size() == 4);

    // The dropped and failing records are missing and -1 passes; dv traces 5-0, 8-5, none, then
    // 3-(-1)=4, so the -1 record updated the state while v 1 and 2 left it unchanged.
    assertThat(stepSink.records).extracting(r -> r.get("v")).containsExactly(5, 8, -1, 3);
    // dv: the field handler's result, from the previous v in the latest state; none where v <= 0
    assertThat(stepSink.records).extracting(r -> r.get("dv")).containsExactly(5L, 3L, null, 4L);
    // trace "ab" shows Steps ran before Second.
    assertThat(stepSink.records).allSatisfy(r -> assertThat(r).containsEntry("trace", "ab").containsEntry("pipe", "steps"));

    // All six inputs count as sin, the four outputs as sout, and only boom's exception as err; the
    // dropped record counts as neither.
    assertThat(count("sin")).isEqualTo(6);
    assertThat(count("sout")).isEqualTo(4);
    assertThat(count("err")).isEqualTo(1);
  }

  private double count(String type) {
    return registry.get("sio_proc_io_count").tags("pipeName", "steps", "type", type).counter().count();
  }

  private static StreamData record(String key, Map<String, Object> values) {
    // Copied into a HashMap because StreamData writes through to the map it is given, which meta
    // then does, and Map.of is immutable.
    StreamData data = new StreamData(new HashMap<>(values));
    data.meta(key, System.currentTimeMillis());
    return data;
  }
}
