/*
 * Adds reading a whole remote hash by key and running a group of hash writes through one bulk
 * operation.
 */
package com.welriren.sio.core.context;

import java.util.Map;
import java.util.function.Consumer;

public interface RemoteCacheSupport extends RemoteCacheSetter{

	Map<String , String> hash(String key);
	
	void bulkOp(Consumer<RemoteCacheSetter> operation); 

}
