/*
 * A stream source: poll turns raw strings into StreamData through func; commit and beforeRun
 * default to no-ops.
 */
package com.welriren.sio.core.sin;

import com.welriren.sio.core.dtd.StreamData;

import java.util.List;
import java.util.function.Function;

public interface SIn {
  List<StreamData> poll(Function<String, StreamData> func) throws InterruptedException;

  int threadCount();

  void initialize();

  void destory();

  String name();

  String desc();

  boolean sync();

  default void commit() {}
  default void beforeRun() {}
}
