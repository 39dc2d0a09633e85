/*
 * Per-entity bookkeeping owned by each DynamicObject. Dirty flags live in a growable long array in
 * which property ordinal n sits in word n >> 6 at bit n mod 64; setDirty writes them, while
 * isDirty and GetDirtyProperties read them against the entity type's property list. The type field
 * is transient, so after deserialization it stays null until setDirty(ISimpleProperty, boolean)
 * takes it from a property; until then GetDirtyProperties returns an empty list. By default
 * setFromDatabase also clears every dirty flag.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.sdk.annotation.SdkPublic;

/**
 * The state of one entity: a dirty flag per property (bits by ordinal), whether it was read from
 * the database, its primary key snapshots and the other flags that travel with it.
 */
@SdkPublic
public class DataEntityState implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized, so a deserialized state has no type until setDirty(ISimpleProperty, boolean)
	 * restores it.
	 */
	private transient IDataEntityType dataEntityType;
	/**
	 * Starts empty and grows only when a bit is set; a word beyond the array counts as all clean.
	 */
	private long[] dirtyFlags = new long[0];
	/**
	 * Stored and handed out only; nothing in this class reads its bits.
	 */
	private long[] bizChangeFlags = new long[0];
	private boolean fromDatabase;
	private boolean removedItems;
	private long instanceId;
	private PkSnapshotSet pkSnapshotSet;
	private Map<String, EntryInfo> entryInfos;
	private Map<String, Boolean> cacheState;

	public DataEntityState() {
	}

	public DataEntityState(IDataEntityType dataEntityType) {
		this.dataEntityType = dataEntityType;
	}

	public boolean getDataEntityDirty() {
		// Any non-zero word means at least one property is dirty; an empty array gives false.
		for (long flags : dirtyFlags) {
			if (flags != 0) {
				return true;
			}
		}
		return false;
	}

	/** The properties whose dirty flag is set, in order. */
	public List<IDataEntityProperty> GetDirtyProperties() {
		return GetDirtyProperties(false);
	}

	/**
	 * With includehasDefualt, an entity not read from the database also lists the dynamic
	 * properties that carry a default value, since that value is new too.
	 */
	public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt) {
		List<IDataEntityProperty> properties = new ArrayList<>();
		// Without a type there is nothing to list, even when flags are set.
		if (dataEntityType == null) {
			return properties;
		}
		for (IDataEntityProperty property : dataEntityType.getProperties()) {
			// Example: on a new entity (fromDatabase false), price with default zero and no dirty
			// bit is still listed when includehasDefualt is true.
			if (isDirty(property.getOrdinal()) || (includehasDefualt && !fromDatabase
					&& property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null)) {
				properties.add(property);
			}
		}
		return properties;
	}

	private boolean isDirty(int ordinal) {
		// Example: ordinal 70 gives slot 1, and 1L << 70 shifts by 70 mod 64 = 6 under Java's
		// rules, so it tests bit 6 of the second word.
		int slot = ordinal >> 6;
		// Negative ordinals and slots past the end read as clean instead of throwing.
		return ordinal >= 0 && slot < dirtyFlags.length && (dirtyFlags[slot] & (1L << ordinal)) != 0;
	}

	public void setDirty(ISimpleProperty prop, boolean newValue) {
		if (dataEntityType == null) {
			// Adopts the property's parent type the first time a flag is written, which also
			// restores the type after deserialization.
			dataEntityType = prop.getParent();
		}
		int ordinal = prop.getOrdinal();
		if (ordinal < 0) {
			// A property with a negative ordinal has no bit and is ignored.
			return;
		}
		int slot = ordinal >> 6;
		if (slot >= dirtyFlags.length) {
			// Clearing a bit in a word that does not exist changes nothing, so the array grows
			// only for a set.
			if (!newValue) {
				return;
			}
			// copyOf pads the new words with zeros, so the other properties stay clean.
			dirtyFlags = Arrays.copyOf(dirtyFlags, slot + 1);
		}
		if (newValue) {
			dirtyFlags[slot] |= 1L << ordinal;
		} else {
			dirtyFlags[slot] &= ~(1L << ordinal);
		}
	}

	/** true marks every simple property dirty, false clears every flag. */
	public void setDirty(boolean newValue) {
		// A fresh empty array clears every flag in one step; for true the flags are then rebuilt
		// bit by bit.
		dirtyFlags = new long[0];
		if (newValue && dataEntityType != null) {
			// Only simple properties get a flag; complex and collection properties are skipped.
			for (IDataEntityProperty property : dataEntityType.getProperties()) {
				if (property instanceof ISimpleProperty) {
					setDirty((ISimpleProperty) property, true);
				}
			}
		}
	}

	/** Marks dirty the simple property named by the event. */
	public void setPropertyChanged(PropertyChangeEvent event) {
		if (dataEntityType != null) {
			// The lookup uses the event's property name; a null result or a property that is not
			// simple leaves the flags unchanged.
			IDataEntityProperty property = dataEntityType.getProperties().get(event.getPropertyName());
			if (property instanceof ISimpleProperty) {
				setDirty((ISimpleProperty) property, true);
			}
		}
	}

	/**
	 * Returns the live array, not a copy, so writing into it changes this state.
	 */
	public long[] getDirtyFlags() {
		return dirtyFlags;
	}

	public void setDirtyFlags(long[] values) {
		// null becomes an empty array, so the flag readers never meet null.
		dirtyFlags = values == null ? new long[0] : values;
	}

	public long[] getBizChangeFlags() {
		return bizChangeFlags;
	}

	public void setBizChangeFlags(long[] values) {
		bizChangeFlags = values == null ? new long[0] : values;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	/** Marks where the entity came from and clears its dirty flags. */
	public void setFromDatabase(boolean value) {
		setFromDatabase(value, true);
	}

	/**
	 * With clearDirty false only the origin flag changes and the dirty bits are kept.
	 */
	public void setFromDatabase(boolean value, boolean clearDirty) {
		fromDatabase = value;
		if (clearDirty) {
			setDirty(false);
		}
	}

	public boolean getRemovedItems() {
		return removedItems;
	}

	public void setRemovedItems(boolean value) {
		removedItems = value;
	}

	public long getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(long value) {
		instanceId = value;
	}

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet value) {
		pkSnapshotSet = value;
	}

	public Map<String, EntryInfo> getEntryInfos() {
		return entryInfos;
	}

	public void setEntryInfos(Map<String, EntryInfo> value) {
		entryInfos = value;
	}

	public Map<String, Boolean> getCacheState() {
		return cacheState;
	}

	public void setCacheState(Map<String, Boolean> value) {
		cacheState = value;
	}
}
