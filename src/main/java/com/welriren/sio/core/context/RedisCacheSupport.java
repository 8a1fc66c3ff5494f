package com.welriren.sio.core.context;

import java.util.Map;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Keeps the contexts' state in Redis hashes, at the address of Boot's spring.redis.*.
 */
@Component
public class RedisCacheSupport implements RemoteCacheSupport {

	@Autowired
	private StringRedisTemplate redisTemplate;

	@Override
	public Map<String, String> hash(String key) {
		return redisTemplate.<String, String>opsForHash().entries(key);
	}

	@Override
	public void hash(String key, Map<String, String> value) {
		redisTemplate.opsForHash().putAll(key, value);
	}

	/**
	 * The template is bound to one pipelined connection while the operation runs, so its writes go
	 * out together.
	 */
	@Override
	public void bulkOp(Consumer<RemoteCacheSetter> operation) {
		redisTemplate.executePipelined(new SessionCallback<Object>() {
			@Override
			public <K, V> Object execute(RedisOperations<K, V> operations) {
				operation.accept(RedisCacheSupport.this);
				return null;
			}
		});
	}
}
