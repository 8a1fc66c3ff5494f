/*
 * Keeps one live field map per key in memory, fills it from a remote hash cache, and writes
 * changes back. latest creates or reloads a key's map, judging by the transaction id, and merge
 * applies pipe output and stamps updateTs. On a schedule and at shutdown, persistent diffs each
 * stamped map against savedCacheMap, the last known remote state, and pushes only the changed
 * fields in batches. persistent and the baseline update in loadCacheFromRemote both lock on this
 * instance, so a reload cannot change the baseline in the middle of a diff. Subclasses supply
 * cacheKey and context.
 */
package com.welriren.sio.core.context;

import com.welriren.base.util.CommonUtil;
import com.welriren.sio.core.dtd.StreamData;
import com.welriren.sio.util.DateUtil;
import com.welriren.sio.util.MapUtil;
import com.welriren.sio.util.UtilData.RTDataKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

public abstract class AbstractStreamContext implements StreamContext {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name.
     */
    protected Logger logger = LogManager.getLogger(getClass());

    /**
     * Field written by markToUpdate as epoch millis in String form; persistent compares it with
     * lastFlushTs to pick the maps to flush.
     */
    protected static final String UPDATE_TIMESTAMP_KEY = "updateTs";

    private final static int CACHE_MAP_INITIAL_SIZE = 10_0000;

    /**
     * Start time of the previous persistent run; 0 at first, so the first run considers every map
     * that has been stamped.
     */
    private Long lastFlushTs = 0L;

    /**
     * Live per-key state returned by latest and changed by merge.
     */
    protected final Map<String, Map<String, Object>> latestCache = new ConcurrentHashMap<>(CACHE_MAP_INITIAL_SIZE);

    /**
     * Per-key copy of what the remote hash is believed to hold, as strings; persistent sends only
     * the differences from it.
     */
    protected final Map<String, Map<String, String>> savedCacheMap = new ConcurrentHashMap<>(CACHE_MAP_INITIAL_SIZE);

    /**
     * Batch size: a bulk write is issued after every persistNum-th stamped key.
     */
    @Value("${ticker.persist.num:500}")
    private Integer persistNum;

    /**
     * Comma-separated field names; empty by default, which leaves contextAllowedFieldSet empty and
     * turns filtering off.
     */
    @Value("${md.context.latest.allowed.fields:}")
    private String contextAllowedFields;
    private Set<String> contextAllowedFieldSet = new HashSet<>();


    @Autowired(required = false)
    private RemoteCacheSupport remoteCacheSupport;//springBoot创建

    @PostConstruct
    public void init() {
        if (!CommonUtil.isEmpty(contextAllowedFields)) {
            // Each name is trimmed, so "a, b" yields {"a","b"}; the two context keys are added
            // only when a list is configured.
            Arrays.stream(contextAllowedFields.split(",")).forEach(t -> contextAllowedFieldSet.add(t.trim()));
            // The context's own keys always pass.
            contextAllowedFieldSet.add(RTDataKey.TID);
            contextAllowedFieldSet.add(UPDATE_TIMESTAMP_KEY);
        }
    }

    /**
     * With an allow list, put, putIfAbsent and putAll silently drop other keys, while the compute
     * methods throw. _tid and updateTs always pass.
     */
    private Map<String, Object> createLatestMap() {
        Map<String, Object> latest;
        if (contextAllowedFieldSet.isEmpty()) {
            latest = new ConcurrentHashMap<>();
        } else {
            // The overrides read contextAllowedFieldSet on each call, and a rejected put returns
            // null just as a put of a new key would.
            latest = new ConcurrentHashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object put(String key, Object value) {
                    return contextAllowedFieldSet.contains(key) ? super.put(key, value) : null;
                }

                @Override
                public void putAll(Map<? extends String, ? extends Object> m) {
                    Map<String, Object> acceptMap = new HashMap<>();
                    m.forEach((key, val) -> {
                        if (contextAllowedFieldSet.contains(key)) acceptMap.put(key, val);
                    });
                    super.putAll(acceptMap);
                }

                @Override
                public Object putIfAbsent(String key, Object value) {
                    return contextAllowedFieldSet.contains(key) ? super.putIfAbsent(key, value) : null;
                }

                @Override
                public Object computeIfAbsent(String key, Function<? super String, ? extends Object> mappingFunction) {
                    if (contextAllowedFieldSet.contains(key)) {
                        return super.computeIfAbsent(key, mappingFunction);
                    } else {
                        throw new RuntimeException("not allow the key to put into the map: " + key);
                    }
                }

                @Override
                public Object computeIfPresent(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction) {
                    if (contextAllowedFieldSet.contains(key)) {
                        return super.computeIfPresent(key, remappingFunction);
                    } else {
                        throw new RuntimeException("not allow the key to put into the map: " + key);
                    }
                }

                @Override
                public Object compute(String key, BiFunction<? super String, ? super Object, ? extends Object> remappingFunction) {
                    if (contextAllowedFieldSet.contains(key)) {
                        return super.compute(key, remappingFunction);
                    } else {
                        throw new RuntimeException("not allow the key to put into the map: " + key);
                    }
                }
            };
        }
        return latest;
    }

    @Override
    public StreamData latest(String key, long tid) {
        Map<String, Object> latest = latestCache.get(key);
        // First access: build the map, fill it from remote, then register it, so later calls reuse
        // the same instance.
        if (latest == null) {
            latest = createLatestMap();
            loadCacheFromRemote(key, latest);
            latestCache.put(key, latest);
        } else if (tid != -1) {
            // 检查_tid
            long transactionIdInMem = CommonUtil.parseAsLong(latest.get(RTDataKey.TID), -1);
            // Reload when ids skip, restart or go backwards. With 3 in memory, tid 4 continues
            // with no reload; tid 5 (gap of 2), tid 2 (older) or tid 0 all reload. A tid of -1
            // skips both the check and the stamp below.
            if (tid - transactionIdInMem > 1 || tid == 0 || tid < transactionIdInMem) {
                logger.info("ticker {} tid: {} 不连续或初始加载，内存: {}, 重新加载缓存。", key, tid, transactionIdInMem);
                loadCacheFromRemote(key, latest);
            }
        }
        if (tid != -1) {
            // Records the id just seen, so the next call compares against it.
            latest.put(RTDataKey.TID, tid);
        }
        return new StreamData(latest);
    }

    @Override
    public void merge(String key, Map<String, Object> latest, Map<String, Object> output) {
        try {
            // A null value deletes the field, so output can clear state; persistent then sees the
            // field as changed.
            for (Map.Entry<String, Object> entry : output.entrySet()) {
                if (entry.getValue() == null)
                    latest.remove(entry.getKey());
                else
                    latest.put(entry.getKey(), entry.getValue());
            }
            //set up timestamp
            markToUpdate(latest);
        } catch (Exception e) {
            logger.error("error when save single cache for:{}, at :{}", key, e);
        }
    }

    /**
     * Remote values are added over the in-memory ones; fields missing remotely are kept.
     */
    public void loadCacheFromRemote(String key, Map<String, Object> latest) {
        try {
            Map<String, String> remoteMap = getCache(key);
            if (remoteMap != null) {
                // With an allow list, putAll drops fields outside it, while savedMap below still
                // takes the full remote map.
                latest.putAll(remoteMap);
                // Under the lock of persistent, which diffs and updates the same baseline.
                synchronized (this) {
                    Map<String, String> savedMap = savedCacheMap.get(key);
                    if (savedMap == null) {
                        savedMap = new HashMap<>();
                        savedCacheMap.put(key, savedMap);
                    }
                    //全量加载进来，然后跟当前Map进行对比
                    savedMap.putAll(remoteMap);
                }
            }
            logger.debug("TickerCache[{}]未初始化，初始化后：[{}]", key, latest);
        } catch (Exception e) {
            logger.error("error when get cache from remote:{} at:{}", key, e);
        }
    }

    @PreDestroy
    public void destory() {
        logger.info("====>>>process exit, cache write to redis<<<====");
        // Runs one last flush before the bean is destroyed.
        persistent();
    }

    //定时强制flush数据到redis，默认100毫秒
    @Scheduled(fixedDelayString = "${rtcache.flush.interval:100}")
    private void backUpFlush() {
        persistent();
    }

    /**
     * Called by the scheduler and by destory; synchronized, so two flushes never run at once.
     */
    protected synchronized void persistent() {
        AtomicLong tickerCount = new AtomicLong(0L);
        AtomicInteger i = new AtomicInteger();
        Map<String, Map<String, String>> mapToSave = new HashMap<>();

        long currentTs = System.currentTimeMillis();

        List<String> keys = new ArrayList<>();
        // Snapshot of the keys; keys added during the run wait for the next one.
        keys.addAll(latestCache.keySet());

        keys.stream().forEach(key -> {
            try {
                Map<String, Object> cacheVal = latestCache.get(key);
                long currentTime = CommonUtil.parseAsLong(cacheVal.get(UPDATE_TIMESTAMP_KEY));
                // Only maps stamped after the previous run started are diffed.
                if (currentTime > lastFlushTs) {
                    Map<String, String> savedMap = savedCacheMap.get(key);
                    if (savedMap == null) {
                        savedMap = new HashMap<>();
                        savedCacheMap.put(key, savedMap);
                    }

                    //这里的[diffMap]有可能存在很多不是本次流[ticker]的数据，错误的更新savedMap有可能导致异常的数据到下游

                    //遍历一遍现有的内存缓存
                    //把当前的内存缓存与最早的缓存对比，求出有变动的值的集合
                    //把当前的内存缓存复制到内存缓存Map中：ready to persistent
                    Map<String, String> diffMap = MapUtil.getChanged(savedMap, MapUtil.convertStringMap(cacheVal));

                    List<String> emptyKeys = new ArrayList<>();
                    if (!CommonUtil.isEmpty(diffMap)) {
                        //删除的保底机制，把一个K置空，先替换成null, 最后再次替换成""
                        //let hset support del
                        for (Map.Entry<String, String> entry : diffMap.entrySet()) {
                            if (entry.getValue() == null) {
                                savedMap.remove(entry.getKey());

                                emptyKeys.add(entry.getKey());
                            } else {
                                savedMap.put(entry.getKey(), entry.getValue());
                            }
                        }

                        emptyKeys.forEach(emptyKey -> {
                            // The null becomes "" only if it is still null, so the remote write
                            // stores an empty string.
                            diffMap.replace(emptyKey, null, ""); //相当于del
                        });

                        mapToSave.put(key, diffMap);
                    }

                    //每persistNum条批量save一次
                    if (i.incrementAndGet() % persistNum == 0 && mapToSave.size() > 0) {

                        // If this throws, the clear is skipped and the catch below logs the error,
                        // so the entries ride along with the next batch or the final write.
                        putToCache(mapToSave);

                        //保底机制, 可能存在并发问题
                        mapToSave.clear();
                    }
                    tickerCount.incrementAndGet();
                }
            } catch (Exception e) {
                logger.error("error when persist data to redis, key:{}, error{}", key, e);
            }
        });

        // Writes the remainder. An exception here leaves persistent before lastFlushTs moves, so
        // the same keys are checked again next run.
        if (mapToSave.size() > 0) { //避免最后还有数据未flush进去
            putToCache(mapToSave);
            mapToSave.clear();
        }

        long endTs = System.currentTimeMillis();
        // The start time, not the end time, so maps stamped while this run was going pass the
        // check next run.
        lastFlushTs = currentTs;

        if (logger.isDebugEnabled()) {
            logger.debug("====<<< write cache to redis finished at :{} for size:{} >>>====",
                    DateUtil.prettyTime(endTs - currentTs),
                    tickerCount.get());
        }

        tickerCount.set(0);
    }

    public static void markToUpdate(Map<String, ? extends Object> dataMap) {
        // The value is stored as a String so that it matches the String maps used for diffing and
        // for the remote hash.
        dataMap.put(UPDATE_TIMESTAMP_KEY, CommonUtil.uncheckedCast(String.valueOf(System.currentTimeMillis())));
    }

    public Map<String, String> getCache(String key) {
        // A null key returns null with no remote call, and loadCacheFromRemote then loads nothing.
        return key == null ? null : remoteCacheSupport.hash(cacheKey(key));
    }

    public void putToCache(Map<String, Map<String, String>> map) {
        try {
            // All writes go through one bulkOp, each key's diff written as fields of the hash
            // under cacheKey(key).
            remoteCacheSupport.bulkOp(rcs ->
                    map.entrySet().forEach(e -> {
                        Map<String, String> value = e.getValue();
                        rcs.hash(cacheKey(e.getKey()), value);
                    })
            );
        } catch (RuntimeException e) {
            // Not written: the baseline of these fields becomes unknown (null), so the next flush
            // sends them again.
            map.forEach((key, diffMap) -> diffMap.keySet().forEach(field -> savedCacheMap.get(key).put(field, null)));
            throw e;
        }
    }
}
