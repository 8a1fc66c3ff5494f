/*
 * Records per-pipe processing time and input, output and error counts in a Micrometer registry. A
 * thread calls touch when processing starts and done when it ends; the elapsed nanoseconds become
 * milliseconds in the sio_proc_cost_ms summary, tagged with module, pipe and key. The registry is
 * set only by bindTo, so done and count would fail on a null registry before that.
 */
package com.welriren.sio.metrics;

import com.welriren.base.util.CommonUtil;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public final class SIOMetrics implements MeterBinder {

	public enum CountType {
		sin, sout, err
	}

	@Value("${spring.application.name:mnt-sio}")
	private String applicationName;

	protected final Logger logger = LogManager.getLogger(getClass());

	private MeterRegistry registry;

	private static final String APP_NAME_PREFIX = "mnt-sio";

	public MeterRegistry getRegistry() {
		return registry;
	}

	@PostConstruct
	public void init() {
		// Strips the prefix, e.g. "mnt-sio-order" becomes "-order" and the default "mnt-sio"
		// becomes an empty module tag.
		if (applicationName.startsWith(APP_NAME_PREFIX)) {
			applicationName = applicationName.substring(APP_NAME_PREFIX.length());
		}
	}

	@Override
	public void bindTo(MeterRegistry meterRegistry) {
		this.registry = meterRegistry;
	}

	public void touch() {
		touch(System.nanoTime());
	}

	/**
	 * Holds System.nanoTime values, since done subtracts from System.nanoTime; a wall-clock
	 * millisecond passed to touch(long) would give meaningless durations.
	 */
	private ThreadLocal<Long> tsTL = new ThreadLocal<Long>();

	public void touch(long timestamp) {
		tsTL.set(timestamp);
	}

	public void done(String pipeName, Object targetKey) {
		long currentTs = System.nanoTime();
		Long lastTs = tsTL.get();
		// Without an earlier touch on this thread nothing is recorded; the value is not cleared,
		// so a second done measures from the same touch.
		if (lastTs != null) {
			// E.g. 2_500_000 ns elapsed records 2.5 ms.
			double deltaMs = (currentTs - lastTs) / 1_000_000.0;
			done(pipeName, targetKey, deltaMs);
		}
	}

	private void done(String pipeName, Object targetKey, double recordTime) {
		registry.summary("sio_proc_cost_ms", "module", applicationName, "pipe", pipeName, "key",
				CommonUtil.castAsString(targetKey)).record(recordTime);
	}

	public void count(CountType type, String name, String typeDesc, String identifier, String pipeName) {
		registry.counter("sio_proc_io_count", "type", type.toString(), "name", name, "desc", typeDesc, "identifier",
				identifier, "pipeName", pipeName).increment();
	}
}
