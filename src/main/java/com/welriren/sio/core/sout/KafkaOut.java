/*
 * Publishes each stream record to a Kafka topic, with the record's key as the message key and its
 * JSON form as the value, and lets a caller wait for the acknowledgement of its last send. init
 * resolves the topic, fills in string serializers when the supplied properties lack them, and
 * builds the producer. append sends asynchronously and keeps the returned future per thread, and
 * flush(true) blocks on that future. The no-arg constructor leaves producer null, so init must run
 * before append.
 */
package com.welriren.sio.core.sout;

import com.welriren.base.util.BaseConfiguration;
import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.core.dtd.StreamDataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaOut implements SOut {

	protected final Logger logger = LogManager.getLogger(getClass());

	protected KafkaProducer<String, String> producer;

	protected String topic;

	protected String name;

	protected String desc;

	public KafkaOut() {
		super();
	}

	public KafkaOut(String topic, Map<String, Object> producerProp) {
		super();
		init(topic, producerProp);
	}

	public void init(String topicName, Map<String, Object> producerProp) {
		// The argument is passed both as the property key and as the fallback value to
		// BaseConfiguration.getProperty.
		topic = BaseConfiguration.getProperty(topicName, topicName);
		name = CommonUtil.concatWith(":", topic, "kafka");
		desc = CommonUtil.concatWith(":", "sink", topic, "kafka");
		// Working on a copy leaves the caller's map untouched when defaults are added, and
		// serializers the caller already set are kept.
		Map<String, Object> prop = new HashMap<>(producerProp);
		if (!prop.containsKey("key.serializer")) {
			prop.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		}
		if (!prop.containsKey("value.serializer")) {
			prop.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		}
		producer = new KafkaProducer<String, String>(prop);
	}

	@Override
	public void append(StreamData rtData) {
		Future<RecordMetadata> fut = producer
				.send(new ProducerRecord<String, String>(topic, rtData.key(), StreamDataUtil.jsonValue(rtData)));
		// Only this thread's most recent future is kept, so flush(true) waits on that one send and
		// not separately on earlier sends from the same thread.
		futTL.set(fut);
	}

	/**
	 * Each appending thread waits only on its own last send; the future is not cleared after
	 * flush, so waiting on it again returns at once.
	 */
	private ThreadLocal<Future<RecordMetadata>> futTL = new ThreadLocal<Future<RecordMetadata>>();

	@Override
	public void flush(boolean sync) {
		// With sync false, or on a thread that has not appended yet, flush returns without
		// waiting.
		if (sync) {
			Future<RecordMetadata> fut = futTL.get();
			if (fut != null) {
				try {
					fut.get();
				} catch (Exception e) {
					logger.error("erorr while get response from produce ack, break the pipe.", e);
					throw new RuntimeException("erorr while get response from produce ack, break the pipe.", e);
				}
			}
		}
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String desc() {
		return desc;
	}
}
