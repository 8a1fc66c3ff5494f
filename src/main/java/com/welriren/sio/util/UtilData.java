/*
 * Constants naming the trace-id, key and timestamp fields of stream data.
 */
package com.welriren.sio.util;

public interface UtilData {

	public interface RTDataKey {

		/**
		 * trace_id
		 */
		String TID = "_tid";

		/**
		 * 数据key在一流最总消费结果中用于做key值
		 */
		String KEY = "_key";

		/**
		 * 数据时间戳
		 */
		String TIMESTAMP = "_ts";

	}

}
