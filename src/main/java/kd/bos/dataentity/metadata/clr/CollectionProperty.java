/*
 * Describes a collection-valued bean property, taking its name, display name and item type from
 * the CollectionPropertyAttribute on the getter. The item type is resolved to an IDataEntityType,
 * which clone copies and re-parents and isEmpty uses to test each element.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class CollectionProperty extends DataEntityProperty
		implements ICollectionProperty {

	private IDataEntityType itemType;

	public CollectionProperty(PropertyDescriptor propertyInfo, int ordinal) {
		super(propertyInfo, ordinal);

		// The getter must carry the annotation; without it cpAtt is null and the constructor
		// throws NullPointerException.
		CollectionPropertyAttribute cpAtt = propertyInfo.getReadMethod()
				.getAnnotation(CollectionPropertyAttribute.class);

		if (!cpAtt.name().isEmpty()) {
			this.name = cpAtt.name();
		}
		else {
			// Without an explicit name, the getter name minus its first three characters is used,
			// so getEntries gives Entries.
			this.name = propertyInfo.getReadMethod().getName().substring(3);
		}
		
		if (!cpAtt.displayName().isEmpty()) {
			this.displayName = new LocaleString(cpAtt.displayName());
		}

		this.init(cpAtt.collectionItemPropertyType());
	}

	private void init(Class<?> itemType) {
		this.itemType = DataEntityType.getDataEntityType(itemType);
	}
	
	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		CollectionProperty propertyClone =
				(CollectionProperty)super.clone();
		
		if (this.itemType != null) {
			// The clone gets its own copy of the item type; when that copy is a DataEntityType,
			// its parent is set to the clone's parent field.
			propertyClone.itemType = (IDataEntityType)this.itemType.clone();
			if(propertyClone.itemType instanceof DataEntityType)
				((DataEntityType)propertyClone.itemType).parent = propertyClone.parent;
			
		}
		
		return propertyClone;
	}

	/**
	 * 实体集合是否为空
	 */
	@Override
	public boolean isEmpty(Object dataEntity) {
		Object items = this.getValue(dataEntity);

		if (items == null)
			return true;

		// Only arrays are inspected; any other non-null value falls through and counts as empty.
		if (items instanceof Object[]) {
			Object[] objs = (Object[]) items;

			if (objs.length == 0)
				return true;

			// One item that itemType does not consider empty makes the collection non-empty; an
			// array whose items are all empty counts as empty.
			for (Object item : objs) {
				if (!this.itemType.isEmpty(item))
					return false;
			}
		}

		return true;
	}
}
