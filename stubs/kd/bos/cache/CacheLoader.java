// Stand-in for the platform's cache loader: builds the value of a missing cache entry.
package kd.bos.cache;

public interface CacheLoader<T> {
	T load();
}
