/*
 * Contract for per-ticker stream state: cacheKey names the remote entry, latest returns the
 * running state for a transaction id, context returns extra data, and merge writes pipe output
 * into a latest map. putPipe does nothing unless overridden. emptyContext gives a stand-alone
 * implementation whose cacheKey returns null, whose latest and context return empty results, and
 * whose merge ignores its input.
 */
package com.welriren.sio.core.context;

import com.welriren.sio.core.Pipe;
import com.welriren.sio.core.dtd.StreamData;

import java.util.Collections;
import java.util.Map;

public interface StreamContext {
    default void putPipe(Pipe pipe) {
    }

    String cacheKey(String ticker);

    StreamData latest(String ticker, long transactionId);

    Map<String, Object> context(String ticker, long transactionId);

    void merge(String key, Map<String, Object> latest, Map<String, Object> output);

    static StreamContext emptyContext() {
        return new StreamContext() {

            @Override
            public String cacheKey(String ticker) {
                return null;
            }

            @Override
            public StreamData latest(String ticker, long transactionId) {
                return StreamData.empty();
            }

            @Override
            public Map<String, Object> context(String ticker, final long transactionId) {
                return Collections.emptyMap();
            }

            @Override
            public void merge(String key, Map<String, Object> latest, Map<String, Object> output) {
            }
        };
    }

}
