/*
 * Turns a StreamOut annotation into a sink. A missing annotation gives the empty sink. Kafka
 * builds a KafkaOut from a named Map bean or from properties derived from the Spring environment.
 * Memory wraps a queue shared by name through the caller's map, and Custom fetches an SOut bean by
 * reference.
 */
package com.welriren.sio.core.sout;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.annotation.StreamOut;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.util.KafkaPropsUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SOutBuilder {

	@Autowired
	private ApplicationContext context;

	/**
	 * memQueueMap is changed by this call; a type that no case handles falls to default and
	 * returns null.
	 */
	public SOut build(StreamOut streamOut, Map<String, MemQueue<StreamData>> memQueueMap) {
		if (streamOut == null) {
			return SOut.EMPTY_SINK;
		}
		SOut sout = null;
		StreamOut.SOutType type = streamOut.type();
		String sinkName = streamOut.name();
		// Checked before the switch, so Custom sinks need a name as well, although it is not used
		// for them.
		if (CommonUtil.isEmpty(sinkName)) {
			throw new RuntimeException("sink name need to define: " + sinkName);
		}
		switch (type) {
		case Kafka:
			String beanRef = streamOut.configRef();
			Map<String, Object> producerProp = null;
			if (!CommonUtil.isEmpty(beanRef)) {
				producerProp = CommonUtil.uncheckedMapCast(context.getBean(beanRef, Map.class));
			} else {
				producerProp = KafkaPropsUtil.producerProp(context.getEnvironment());
			}
			sout = new KafkaOut(sinkName, producerProp);
			break;
		case Memory:
			// Sinks with the same name built against one map share a single queue instance.
			MemQueue<StreamData> memQueue = memQueueMap.computeIfAbsent(sinkName, k -> {
				return new MemQueue<StreamData>(sinkName);
			});
			int queueLen = streamOut.queueLen();
			sout = new MemQueueSOut(memQueue, queueLen);
			break;
		case Custom:
			beanRef = streamOut.ref();
			if (CommonUtil.isEmpty(beanRef)) {
				throw new RuntimeException(
						"source ref need to define with Constom SourceType for rtSink: " + streamOut);
			}
			// Spring's getBean throws if no bean of that name and type exists, so a bad reference
			// fails at build time.
			sout = context.getBean(beanRef, SOut.class);
			break;
		default:
			break;
		}
		return sout;
	}

}
