/*
 * Describes a child-row property of a dynamic entity, whose value is a DynamicObjectCollection of
 * the item type, owned by that entity. The collection is created on first read and stored, so all
 * later reads share it. Subclasses change the collection class through newCollection.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

/**
 * A property of a dynamic entity whose value is a DynamicObjectCollection of the item type, made
 * empty on first read.
 */
@SdkPublic
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectCollection.class, null, false);
		this.itemType = itemType;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}

	@Override
	protected Object getDefaultValue(DynamicObject obj) {
		// Stored at once so rows added to it stay on the entity, instead of being lost to a fresh
		// default on the next read.
		DynamicObjectCollection rows = newCollection(obj);
		setValueFast(obj, rows);
		return rows;
	}

	protected DynamicObjectCollection newCollection(DynamicObject obj) {
		// Hook used by getDefaultValue; the locale property overrides it to build locale rows.
		return new DynamicObjectCollection(itemType, obj);
	}

	@Override
	public boolean isEmpty(Object dataEntity) {
		// Reading never gives null because the default creates a collection. An entity with no
		// stored rows therefore reads as empty, and gains an empty collection as a side effect.
		return ((DynamicObjectCollection) getValue(dataEntity)).isEmpty();
	}
}
