/*
 * Reads the kafka.consumer.* or kafka.producer.* properties from the Spring environment as a flat
 * map for a Kafka client; an absent prefix gives an empty map.
 */
package com.welriren.sio.util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

public final class KafkaPropsUtil {

	public static Map<String, Object> consumerProp(Environment environment) {
		return props(environment, "kafka.consumer");
	}

	public static Map<String, Object> producerProp(Environment environment) {
		return props(environment, "kafka.producer");
	}

	/**
	 * Bound as Strings, so dotted keys such as bootstrap.servers stay whole.
	 */
	private static Map<String, Object> props(Environment environment, String prefix) {
		// The HashMap copy lets callers add or change entries afterwards.
		return new HashMap<>(Binder.get(environment).bind(prefix, Bindable.mapOf(String.class, String.class))
				.orElseGet(HashMap::new));
	}
}
