/*
 * Contract for an entity type. It builds instances, exposes the properties and the primary key,
 * and acts on an entity passed in as Object to read or change its dirty flags, origin and key
 * snapshots, so callers need not know the entity's class.
 */
package kd.bos.dataentity.metadata;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体类型：属性集合、主键、实例创建与实体状态的访问
 */
@SdkPublic
public interface IDataEntityType extends IMetadata, Cloneable {
	Object createInstance();

	Object createInstance(boolean isQueryObj);

	/**
	 * DataEntityState walks this collection to list dirty properties and to look one up by an
	 * event's property name.
	 */
	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	DataEntityTypeFlag getFlag();

	DataEntityCacheType getCacheType();

	boolean isDirty(Object dataEntity);

	void setFromDatabase(Object dataEntity);

	void setFromDatabase(Object dataEntity, boolean clearDirty);

	List<IDataEntityProperty> getDirtyProperties(Object dataEntity);

	List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt);

	void setDirty(Object dataEntity, boolean newValue);

	PkSnapshotSet getPkSnapshot(Object dataEntity);

	void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet);

	void setAlias(String alias);

	IDataEntityType getParent();

	Object getParent(Object currentObject);

	boolean isDbIgnore();

	List<ISimpleProperty> getSortProperties();

	String getDBRouteKey();

	boolean isEmpty(Object dataEntity);

	List<IDataEntityProperty> getJsonSerializerProperties();

	Object clone() throws CloneNotSupportedException;

	Set<String> getFullIndexFields();

	boolean isFullIndexDataSynced();

	Object getDataEntityReferenceSchema();

	void setDataEntityReferenceSchema(Object dataEntityReferenceSchema);
}
