package com.welriren.sio.example;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * A local Kafka broker on localhost:9092 for the example run; stops with the process.
 */
public class KafkaLauncher {

  public static void main(String[] args) throws Exception {
    EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1, "orders", "alerts").kafkaPorts(9092);
    broker.afterPropertiesSet();
    System.out.println("Kafka broker started at " + broker.getBrokersAsString());
    Thread.currentThread().join();
  }
}
