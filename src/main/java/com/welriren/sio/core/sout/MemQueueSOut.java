/*
 * Pushes each stream record into a named in-memory queue whose length cap is set at construction;
 * flush does nothing.
 */
package com.welriren.sio.core.sout;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.MemQueue;
import com.welriren.sio.core.dtd.StreamData;

public class MemQueueSOut implements SOut {

	private MemQueue<StreamData> memQueue;

	private String name;

	private String desc;

	public MemQueueSOut(MemQueue<StreamData> memQueue, int queueLen) {
		this.memQueue = memQueue;
		this.name = CommonUtil.concatWith(":", memQueue.name(), "memory");
		this.desc = CommonUtil.concatWith(":", "sink", memQueue.name(), "memory");
		// The cap is set on the queue object itself, so when several sinks share one queue, the
		// last one built decides its length.
		this.memQueue.maxLen(queueLen);
	}

	@Override
	public void append(StreamData rtData) {
		memQueue.push(rtData);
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
	public void flush(boolean sync) {
	}

}
