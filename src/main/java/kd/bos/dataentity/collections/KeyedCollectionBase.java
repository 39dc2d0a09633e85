/*
 * Extends ArrayList with a key-to-element map so elements can be found by key as well as by
 * position; the add, set, remove and clear methods update both the list and the map, with
 * subclasses supplying each key through getItemKey. The map is transient and rebuilt by createMap
 * after deserialization or on resetMap.
 */
package kd.bos.dataentity.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
public abstract class KeyedCollectionBase<K, V> extends ArrayList<V> implements IKeyedCollectionBase<K,V>, Serializable {
	
	private static final long serialVersionUID = -2580045900500551520L;
	/**
	 * Not serialized; readObject rebuilds it from the list contents.
	 */
	private transient Map<K, V> dict;
	private boolean caseInsensitive = true;

	public KeyedCollectionBase() {
		this(true);
	}

	public KeyedCollectionBase(boolean caseInsensitive) {
		this.caseInsensitive = caseInsensitive;
		createMap();
	}

	protected KeyedCollectionBase(List<V> list, boolean caseInsensitive) {
		super(list);
		this.caseInsensitive = caseInsensitive;
		createMap();
	}

	public V set(int index, V element) {
		// Put overwrites, so with duplicate keys the map holds the latest element added or set.
		this.dict.put(getItemKey(element), element);
		return super.set(index, element);
	}

	public boolean add(V element) {
		this.dict.put(getItemKey(element), element);
		return super.add(element);
	}

	public void add(int index, V element) {
		this.dict.put(getItemKey(element), element);
		super.add(index, element);
	}

	public V remove(int index) {
		V element = super.remove(index);
		// Removes the key even if another element in the list shares it.
		this.dict.remove(getItemKey(element));
		return element;
	}

	public boolean remove(Object element) {
		boolean removed = super.remove(element);
		if (removed)
			this.dict.remove(getItemKey((V) element));
		return removed;
	}

	public void clear() {
		super.clear();
		this.dict.clear();
	}

	public boolean addAll(Collection<? extends V> c) {
		for (V item : c)
			this.dict.put(getItemKey(item), item);
		return super.addAll(c);
	}

	public boolean addAll(int index, Collection<? extends V> c) {
		for (V item : c)
			this.dict.put(getItemKey(item), item);
		return super.addAll(index, c);
	}

	public void resetMap() {
		createMap();
	}

	private void createMap() {
		if (this.caseInsensitive)
			this.dict = new BosCaseInsensitiveMap();
		else {
			this.dict = new HashMap();
		}
		for (V item : this) {
			K itemKey = getItemKey(item);
			// Null keys are skipped, so such items are reachable only by position after a rebuild.
			if (itemKey != null)
				this.dict.put(itemKey, item);
		}
	}

	protected abstract K getItemKey(V item);

	@KSMethod
	public boolean containsKey(K key) {
		return this.dict.containsKey(key);
	}

	public V get(K key) {
		return this.dict.get(key);
	}

	private void readObject(ObjectInputStream in) {
		try {
			in.defaultReadObject();
		} catch (ClassNotFoundException e) {
			throw new OrmException("CollectionWithParent.readObject.ClassNotFoundException", e.getMessage(), e);
		} catch (IOException e) {
			throw new OrmException("CollectionWithParent.readObject.IOException", e.getMessage(), e);
		}

		// Runs after defaultReadObject has restored caseInsensitive, which decides the map type,
		// and after the inherited list elements are read.
		createMap();
	}
}
