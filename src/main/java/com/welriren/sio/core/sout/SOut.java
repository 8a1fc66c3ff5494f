package com.welriren.sio.core.sout;

import com.welriren.sio.core.dtd.StreamData;

/**
 * 管道结果数据消费队列
 */
public interface SOut {

	/**
	 * This sink is used when no StreamOut is declared. It drops every record, flush does nothing,
	 * and its name is "empty".
	 */
	SOut EMPTY_SINK = new SOut() {

		@Override
		public void append(StreamData rtData) {
		}

		@Override
		public void flush(boolean sync) {
		}

		@Override
		public String name() {
			return "empty";
		}

		@Override
		public String desc() {
			return "empty:none";
		}
	};

	/**
	 * 单条append
	 * 
	 * @param rtData
	 *            数据
	 */
	void append(StreamData rtData);

	/**
	 * 批次flush
	 * 
	 * @param sync
	 *            是否同步
	 */
	void flush(boolean sync);

	/**
	 * append队列的名字
	 * 
	 * @return name
	 */
	String name();

	/**
	 * append队列的描述
	 * 
	 * @return desc
	 */
	String desc();

}
