/*
 * Defines an entity type built at run time: properties are registered one by one, and instances
 * are DynamicObject. Registration gives each property its ordinal and parent and links nested
 * types back to this type. Per-entity status (dirty flags, from-database marks, primary-key
 * snapshots) is not kept here. It lives in each DynamicObject's DataEntityState, which the state
 * methods reach through a cast, so they accept only DynamicObject entities.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态实体类型：运行时注册属性，实例为DynamicObject
 */
@KSObject
@SdkPublic
public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String extendName;
	private LocaleString displayName;
	private String alias;
	/**
	 * Created with caseSensitive false.
	 */
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection(new ArrayList<>(), this, false);
	private IDataEntityType parent;
	private boolean dbIgnore;
	private String dbRouteKey;
	/**
	 * Created on first use by getSortProperties.
	 */
	private List<ISimpleProperty> sortProperties;
	/**
	 * transient, so it is not serialized with the type.
	 */
	private transient Object dataEntityReferenceSchema;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The name the type is known by across extensions; the name unless set. */
	public String getExtendName() {
		return extendName == null ? name : extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Adds the property at the next ordinal and makes this type its parent; the item type of a
	 * collection and the type of a complex property get this type as their parent.
	 */
	public <T extends DynamicProperty> T registerProperty(T property) {
		// The ordinal equals the position in the list: registering id, name and entryentity gives
		// 0, 1 and 2.
		property.setOrdinal(properties.size());
		property.setParent(this);
		properties.add(property);
		// Nested types are cast to DynamicObjectType. A nested type reused under two owners keeps
		// the last owner as its parent.
		if (property instanceof DynamicCollectionProperty) {
			((DynamicObjectType) ((DynamicCollectionProperty) property).getItemType()).parent = this;
		} else if (property instanceof DynamicComplexProperty) {
			((DynamicObjectType) ((DynamicComplexProperty) property).getComplexType()).parent = this;
		} else if (property instanceof DynamicLocaleProperty) {
			((DynamicLocaleProperty) property).attachTo(this);
		}
		return property;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The first simple property marked as primary key. */
	@Override
	public ISimpleProperty getPrimaryKey() {
		// Scans in ordinal order: with several key properties the first wins, and with none the
		// result is null.
		for (IDataEntityProperty property : properties) {
			if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
				return (ISimpleProperty) property;
			}
		}
		return null;
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public Object createInstance(boolean isQueryObj) {
		// The query flag is not used; both overloads build the same DynamicObject.
		return createInstance();
	}

	@Override
	public DataEntityTypeFlag getFlag() {
		return DataEntityTypeFlag.Class;
	}

	@Override
	public DataEntityCacheType getCacheType() {
		return DataEntityCacheType.Share;
	}

	@Override
	public boolean isDirty(Object dataEntity) {
		return ((DynamicObject) dataEntity).getDataEntityState().getDataEntityDirty();
	}

	@Override
	public void setFromDatabase(Object dataEntity) {
		((DynamicObject) dataEntity).getDataEntityState().setFromDatabase(true);
	}

	@Override
	public void setFromDatabase(Object dataEntity, boolean clearDirty) {
		((DynamicObject) dataEntity).getDataEntityState().setFromDatabase(true, clearDirty);
	}

	@Override
	public List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
		return ((DynamicObject) dataEntity).getDataEntityState().GetDirtyProperties();
	}

	@Override
	public List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt) {
		return ((DynamicObject) dataEntity).getDataEntityState().GetDirtyProperties(includehasDefualt);
	}

	@Override
	public void setDirty(Object dataEntity, boolean newValue) {
		((DynamicObject) dataEntity).getDataEntityState().setDirty(newValue);
	}

	@Override
	public PkSnapshotSet getPkSnapshot(Object dataEntity) {
		return ((DynamicObject) dataEntity).getDataEntityState().getPkSnapshotSet();
	}

	@Override
	public void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
		((DynamicObject) dataEntity).getDataEntityState().setPkSnapshotSet(pkSnapshotSet);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	@Override
	public Object getParent(Object currentObject) {
		return ((DynamicObject) currentObject).getParent();
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	@Override
	public List<ISimpleProperty> getSortProperties() {
		// Returns the stored list itself, so callers fill it in place.
		if (sortProperties == null) {
			sortProperties = new ArrayList<>();
		}
		return sortProperties;
	}

	@Override
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/** Empty when null or when every property is empty. */
	@Override
	public boolean isEmpty(Object dataEntity) {
		// null counts as empty.
		if (dataEntity == null) {
			return true;
		}
		for (IDataEntityProperty property : properties) {
			// Stops at the first non-empty property. Asking a collection property materializes its
			// rows on the entity.
			if (!property.isEmpty(dataEntity)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<IDataEntityProperty> getJsonSerializerProperties() {
		return properties;
	}

	/** A copy with its own property list, holding the same properties. */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicObjectType copy = (DynamicObjectType) super.clone();
		// Only the list is new. The property objects are shared and keep the original type as
		// their parent, and name, alias and the other fields are copied as they are.
		copy.properties = new DataEntityPropertyCollection(new ArrayList<>(properties), copy, false);
		return copy;
	}

	@Override
	public Set<String> getFullIndexFields() {
		// A new empty set on every call; this type declares no full-index fields.
		return new HashSet<>();
	}

	@Override
	public boolean isFullIndexDataSynced() {
		return false;
	}

	@Override
	public Object getDataEntityReferenceSchema() {
		return dataEntityReferenceSchema;
	}

	@Override
	public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
		this.dataEntityReferenceSchema = dataEntityReferenceSchema;
	}

	@Override
	public String toString() {
		return name;
	}
}
