/*
 * Writes a field map into the remote hash stored under the given key.
 */
package com.welriren.sio.core.context;

import java.util.Map;

public interface RemoteCacheSetter{
	
	void hash(String key , Map<String , String> value);

}
