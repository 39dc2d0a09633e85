/*
 * Keeps values in a concurrent map, each stamped with an absolute expiry time when stored. Expired
 * entries are removed lazily by get and computeIfAbsent, or all at once by cleanUp and size.
 */
package kd.bos.dataentity.resource.cache.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class SimpleExpiringMap<K, V> {
    private final Map<K, ExpiringValue<V>> map = new ConcurrentHashMap<>();
    private final long expirationTimeMillis;
    private class ExpiringValue<V> {
        private final V value;
        private final long expireTime;

        ExpiringValue(V value, long expirationTimeMillis) {
            this.value = value;
            // Example: a 1000 ms lifetime stored at 5000 ms expires at 6000 ms; the value is still
            // returned at exactly 6000 and gone at 6001.
            this.expireTime = System.currentTimeMillis() + expirationTimeMillis;
        }

        boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }
    }
    public SimpleExpiringMap(long expirationTimeMillis) {
        this.expirationTimeMillis = expirationTimeMillis;
    }
    public void put(K key, V value) {
        map.put(key, new ExpiringValue<>(value, expirationTimeMillis));
    }
    public V get(K key) {
        ExpiringValue<V> expiringValue = map.get(key);
        if (expiringValue == null) {
            return null;
        }
        if (expiringValue.isExpired()) {
            // The two-argument remove deletes only this stale wrapper, keeping a value another
            // thread put meanwhile.
            map.remove(key, expiringValue);
            return null;
        }
        return expiringValue.value;
    }
    public V computeIfAbsent(K key, Function<K, V> mappingFunction) {
        AtomicReference<V> result = new AtomicReference<>();
        // compute makes the check and the store one atomic step per key; a null from the mapping
        // function leaves no entry and the call returns null.
        map.compute(key, (k, existingValue) -> {
            if (existingValue == null || existingValue.isExpired()) {
                V newValue = mappingFunction.apply(k);
                if (newValue != null) {
                    result.set(newValue);
                    return new ExpiringValue<>(newValue, expirationTimeMillis);
                }
                return null;
            } else {
                result.set(existingValue.value);
                return existingValue;
            }
        });
        return result.get();
    }
    public void remove(K key) {
        map.remove(key);
    }
    public void cleanUp() {
        map.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
    public int size() {
        // Purges expired entries first, so the count covers only values live at that moment.
        cleanUp();
        return map.size();
    }
}
