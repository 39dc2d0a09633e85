/*
 * A List whose elements can also be looked up by a key, alongside index access.
 */
package kd.bos.dataentity.collections;

import java.util.List;

/**
 * 可按键查找元素的列表
 */
public interface IKeyedCollectionBase<K, V> extends List<V> {
	boolean containsKey(K key);

	V get(K key);
}
