/*
 * Checks how AbstractStreamContext flushes per-key state to Redis: an allow-list property limits
 * the written fields, and fields of a failed flush are kept for the next one. Each test starts a
 * small Spring context with Redis auto-configuration against a running Redis, and keys carry
 * nanoTime so runs do not collide. The order is merge, then destory, which flushes through bulkOp,
 * as the second test shows by getting bulkOp's exception from it, then a direct read of the hash.
 */
package com.welriren.sio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.welriren.sio.TestPipes.StepsContext;
import com.welriren.sio.core.context.RedisCacheSupport;
import com.welriren.sio.core.context.RemoteCacheSetter;

import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.core.StringRedisTemplate;

class AbstractStreamContextTest {

  @Test
  void allowListWritesOnlyListedFieldsToRedis() {
    new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
        .withUserConfiguration(RedisCacheSupport.class, StepsContext.class)
        .withPropertyValues("md.context.latest.allowed.fields=total, amount").run(spring -> {
          StepsContext context = spring.getBean(StepsContext.class);
          String key = "allow-" + System.nanoTime();
          // The state for tid 1 takes total=5 and note=x; Redis keeps hash values as strings,
          // hence "5" and "1" below.
          context.merge(key, context.latest(key, 1L), Map.of("total", 5, "note", "x"));
          context.destory();
          assertThat(spring.getBean(StringRedisTemplate.class).opsForHash().entries(context.cacheKey(key)))
              .containsEntry("total", "5").containsEntry("_tid", "1").containsKey("updateTs").doesNotContainKey("note");
        });
  }

  @Test
  void fieldsOfAFailedFlushAreWrittenByTheNextOne() {
    new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
        .withUserConfiguration(FailingOnceRedis.class, StepsContext.class).run(spring -> {
          StepsContext context = spring.getBean(StepsContext.class);
          String key = "retry-" + System.nanoTime();
          context.merge(key, context.latest(key, 1L), Map.of("total", 5));
          // The first flush fails in FailingOnceRedis before any write; the second must still
          // write total, so merged fields are not lost on failure.
          assertThatThrownBy(context::destory).isInstanceOf(RedisConnectionFailureException.class);
          context.destory();
          assertThat(spring.getBean(StringRedisTemplate.class).opsForHash().entries(context.cacheKey(key)))
              .containsEntry("total", "5");
        });
  }

  /**
   * Throws only on its first bulkOp call, then hands over to the real pipelined write.
   */
  static class FailingOnceRedis extends RedisCacheSupport {
    private boolean failed;

    @Override
    public void bulkOp(Consumer<RemoteCacheSetter> operation) {
      if (!failed) {
        failed = true;
        throw new RedisConnectionFailureException("connection lost");
      }
      super.bulkOp(operation);
    }
  }
}
