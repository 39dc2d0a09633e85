/*
 * Builds and caches reflective metadata for plain Java entity classes, keeping one instance per
 * class that is created under a per-class lock. Each instance is filled from the class's
 * DataEntityTypeAttribute and from JavaBean getters annotated as simple, complex or collection
 * properties. Per-object state (dirty flags, database origin, primary key snapshot) is reached
 * through a handler built on first use. That handler reads a "dataEntityState" bean property, or,
 * when the class has none, hands out a state that reports every property dirty and ignores writes.
 * getDataEntityType is the entry point; an instance made by the public constructor alone stays
 * unfilled, because initialize is private and only that method calls it.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.CustomRouteMap;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.PropertyUtils;

@SdkPublic
public final class DataEntityType implements IDataEntityType {

    private static Log log = LogFactory.getLog(DataEntityType.class);

    /**
     * Volatile so that the unlocked fast path in getDataEntityType sees a type only after another
     * thread has finished initializing it; it is set only after initialize returns.
     */
    private volatile boolean loaded = false;
    /**
     * Set by an owning type's initialize when this type is the item type of one of its collection
     * properties; otherwise stays null.
     */
    IDataEntityType parent;
    private Class<?> type;
    private String name;
    private LocaleString displayName;
    private String tableName;
    private boolean isDbIgnore;
    /**
     * Built once, on the first state access, by createDataEntityStateHandler.
     */
    private IGetDataEntityStateHandler getDataEntityStateHandler;

    private DataEntityCacheType cacheType = DataEntityCacheType.Share;
    private DataEntityPropertyCollection properties;
    private ISimpleProperty primaryKey;

    private DataEntityTypeFlag flag = DataEntityTypeFlag.Class;
    private List<ISimpleProperty> sortProperties;
    private String dbRouteKey;

    private transient Object dataEntityReferenceSchema;

    /**
     * One entry per class; an entry is put before initialize runs, so it can briefly exist
     * unloaded.
     */
    private static Map<Class<?>, DataEntityType> _dtCache = new ConcurrentHashMap<>();
    /**
     * Per-class lock objects, so different classes can be built in parallel while each class is
     * built only once.
     */
    private static ConcurrentHashMap<Class<?>, Object> lockMap = new ConcurrentHashMap<>();

    /**
    * 根据Type类型获取实体类型DataEntityType
     * Get the type DataEntityType of the entity according to the Type type
    */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        if (type == null)
            throw new ORMDesignException("??????",
                    ResManager.loadKDString("根据Type类型获取实体类型DataEntityType失败，Type类型不能为空！", "DataEntityType_0", "bos-dataentity"));
        // Lock-free fast path; an entry whose loaded flag is not yet set falls through to the
        // locked path instead of being returned half built.
        DataEntityType value = _dtCache.get(type);
        if (value != null && value.isLoaded())
            return value;
        Object lockObj = null;
        synchronized (lockMap) {
            lockObj = lockMap.computeIfAbsent(type, k -> new Object());
        }
        synchronized (lockObj) {
            // Re-checked under the per-class lock because another thread may have finished the
            // build while this one waited.
            value = _dtCache.get(type);
            if (value == null) {
                value = new DataEntityType(type);
                // Cached before initialize runs, so a re-entrant lookup of the same class from the
                // same thread during initialize finds this entry (monitors are re-entrant) and
                // returns it instead of building it again.
                _dtCache.put(type, value);
                try {
                    value.initialize();
                } catch (Exception e) {
                    log.error("type:" + type.getName(), e);
                    // Dropped on failure so that a later call retries the build instead of finding
                    // a broken entry; the exception is rethrown to the caller.
                    _dtCache.remove(type);
                    throw e;
                }
                value.setLoaded(true);
            }
            // Once the build is done the lock object is no longer needed; a later miss creates a
            // fresh one.
            lockMap.remove(type);
        }
        return value;
    }

    private void setLoaded(boolean value) {
        this.loaded = true;
    }

    private boolean isLoaded() {
        return loaded;
    }

    public DataEntityType(Class<?> type) {
        this.type = type;
    }

    /**
    * 数据实体类型 The Clr data entity type object
    */
    public Class<?> getDataEntityClass() {
        return this.type;
    }

    private void initialize() {
        // The flag is computed first because primitive and enum types skip the property scan
        // below.
        flag = GetDataEntityTypeFlag();
        DataEntityTypeAttribute typeAtt = this.type.getAnnotation(DataEntityTypeAttribute.class);
        // Falls back to the simple class name: a class Order without an annotation name is named
        // "Order".
        if ((typeAtt != null) && (!typeAtt.name().isEmpty()))
            this.name = typeAtt.name();
        else
            this.name = this.type.getSimpleName();
        if ((typeAtt != null) && (!typeAtt.displayName().isEmpty()))
            this.displayName = new LocaleString(typeAtt.displayName());
        if ((typeAtt != null) && (!typeAtt.tableName().isEmpty()))
            this.tableName = typeAtt.tableName();
        // Route key and ignore flag are copied as given, even when the route key is an empty
        // string.
        if (typeAtt != null){
            this.isDbIgnore = typeAtt.isDbIgnore();
            this.dbRouteKey = typeAtt.dbRouteKey();
        }
        if (this.flag == DataEntityTypeFlag.Primitive) {
            this.properties = new DataEntityPropertyCollection(new ArrayList(0), this, false);
        } else {
            PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(this.type);
            ArrayList<IDataEntityProperty> list = new ArrayList(propertyInfos.length);
            // Counts only annotated getters, so ordinals run densely from 0 in descriptor order;
            // write-only and unannotated properties take no ordinal.
            int ordinal = 0;
            for (PropertyDescriptor descriptor : propertyInfos) {
                Method readMethod = descriptor.getReadMethod();
                if (readMethod == null) {
                    continue;
                }
                if (readMethod.isAnnotationPresent(SimplePropertyAttribute.class)) {
                    DataEntityProperty property = new SimpleProperty(descriptor, ordinal++);
                    // If several simple properties are marked primary key, the last one in
                    // descriptor order is kept.
                    if (((SimpleProperty) property).isPrimaryKey()) {
                        this.primaryKey = ((ISimpleProperty) property);
                    }
                    property.parent = this;
                    list.add(property);
                } else if (readMethod.isAnnotationPresent(ComplexPropertyAttribute.class)) {
                    DataEntityProperty property = new ComplexProperty(descriptor, ordinal++);
                    property.parent = this;
                    list.add(property);
                } else if (readMethod.isAnnotationPresent(CollectionPropertyAttribute.class)) {
                    CollectionProperty cproperty = new CollectionProperty(descriptor, ordinal++);
                    cproperty.parent = this;
                    // A collection whose item type is itself a DataEntityType gets this type as
                    // its parent, linking child entity types to their owner.
                    if (cproperty.getItemType() instanceof DataEntityType) {
                        ((DataEntityType) cproperty.getItemType()).parent = this;
                    }
                    list.add(cproperty);
                }
            }
            list.trimToSize();
            this.properties = new DataEntityPropertyCollection(list, this, false);
        }
    }

    /**
    * Clr实体类型对应的类定义的实例 Instance defined by the class corresponding to Clr entity type
    */
    @Override
    public Object createInstance() {
        try {
            // Requires an accessible no-argument constructor; the reflective failures are wrapped
            // in OrmException.
            return this.type.newInstance();
        } catch (InstantiationException| IllegalAccessException e) {
            throw new OrmException("DataEntityType.CreateInstance", e.getMessage(), e);
        }
    }

    /**
    * @return
    * 属性集合  Attribute collection
    */
    @Override
    public DataEntityPropertyCollection getProperties() {
        return this.properties;
    }

    /**
    * 主键属性 Primary Key Attributes
    */
    @Override
    public ISimpleProperty getPrimaryKey() {
        return this.primaryKey;
    }

    @Override
    public DataEntityTypeFlag getFlag() {
        return this.flag;
    }

    /**
    * 缓存类型
     * Cache type
    */
    @Override
    public DataEntityCacheType getCacheType() {
        return this.cacheType;
    }

    @SdkInternal
    public void setCacheType(DataEntityCacheType value) {
        this.cacheType = value;
    }

    /**
     * Checks run in order, so the first match wins: an enum, although final, is Primitive;
     * interfaces are abstract too, which is why the abstract check excludes them so that they
     * reach Interface.
     */
    private DataEntityTypeFlag GetDataEntityTypeFlag() {
        if ((this.type.isPrimitive()) || (this.type.isEnum())) {
            return DataEntityTypeFlag.Primitive;
        }
        if (Modifier.isAbstract(this.type.getModifiers()) && !this.type.isInterface()) {
            return DataEntityTypeFlag.Abstract;
        }
        if (Modifier.isFinal(this.type.getModifiers())) {
            return DataEntityTypeFlag.Final;
        }
        if (this.type.isInterface()) {
            return DataEntityTypeFlag.Interface;
        }
        return DataEntityTypeFlag.Class;
    }

    /**
    * 判断实体数据对象是否被修改。
    * <param name="dataEntity">实体数据对象</param>
    * <returns>返回值</returns>
     * To determine whether the entity data object has been modified.
    */
    @Override
    public boolean isDirty(Object dataEntity) {
        // All state queries go through getDataEntityState, so for classes without a
        // dataEntityState property this is always true.
        return getDataEntityState(dataEntity).getDataEntityDirty();
    }

    @SdkInternal
    public DataEntityState getDataEntityState(Object dataEntity) {
        createDataEntityStateHandler();
        return this.getDataEntityStateHandler.apply(dataEntity);
    }

    /**
     * Synchronized so that concurrent first calls build the handler once; later calls only see the
     * non-null field.
     */
    private synchronized void createDataEntityStateHandler() {
        if (this.getDataEntityStateHandler == null) {
            this.getDataEntityStateHandler = createGetDataEntityStateHandler(this);
        }
    }

    @Override
    public void setFromDatabase(Object dataEntity) {
        getDataEntityState(dataEntity).setFromDatabase(true);
    }

    @Override
    public void setFromDatabase(Object dataEntity, boolean clearDirty) {
        getDataEntityState(dataEntity).setFromDatabase(true, clearDirty);
    }

    /**
     * Looks for a bean property named "dataEntityState" on the entity class; the first match by
     * name is used.
     */
    private static IGetDataEntityStateHandler createGetDataEntityStateHandler(DataEntityType dt) {
        Class<?> type = dt.getDataEntityClass();

        PropertyDescriptor stateDescriptor = null;
        PropertyDescriptor[] propertyInfos = PropertyUtils.getPropertyDescriptors(type);
        for (PropertyDescriptor propertyDescriptor : propertyInfos) {
            if (propertyDescriptor.getName().equals("dataEntityState")) {
                stateDescriptor = propertyDescriptor;
                break;
            }
        }
        if (stateDescriptor != null) {
            // Wrapped with ordinal -1 only to reuse the getter access; it is not added to the
            // type's property collection.
            DataEntityProperty stateProperty = new DataEntityProperty(stateDescriptor, -1);
            return (dataEntity -> (DataEntityState) stateProperty.getValue(dataEntity));
        }
        // A new state object is returned for every call, so nothing written to it (snapshots,
        // origin) is kept between calls.
        return (dataEntity -> new AlwaysDirtyDataEntityState(dt));
    }

    /**
     * Fallback state for classes that carry no state of their own: it reports the entity as dirty
     * and every property as changed, and discards all dirty updates.
     */
    private static final class AlwaysDirtyDataEntityState extends DataEntityState {
        private DataEntityType dt;

        public AlwaysDirtyDataEntityState(DataEntityType dt) {
            this.dt = dt;
        }

        @Override
        public boolean getDataEntityDirty() {
            return true;
        }

        @Override
        public List<IDataEntityProperty> GetDirtyProperties() {
            // A fresh list each call, so callers may change it without touching the type's
            // property collection.
            ArrayList<IDataEntityProperty> properties = new ArrayList<>();
            properties.addAll(this.dt.getProperties());
            return properties;
        }

        @Override
        public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt) {
            ArrayList<IDataEntityProperty> properties = new ArrayList();
            properties.addAll(this.dt.getProperties());
            return properties;
        }

        @Override
        public void setPropertyChanged(PropertyChangeEvent event) {
        }

        @Override
        public void setDirty(boolean newValue) {
        }

        @Override
        public long[] getDirtyFlags() {
            // No per-property flags are tracked, so an empty array is returned.
            return new long[0];
        }

        @Override
        public void setDirtyFlags(long[] values) {
        }

        @Override
        public void setDirty(ISimpleProperty prop, boolean newValue) {
        }
    }

    /**
    * 获取实体数据对象的脏属性。
     * Gets the dirty property of the entity data object.
    */
    @Override
    public final List<IDataEntityProperty> getDirtyProperties(Object dataEntity) {
        return getDataEntityState(dataEntity).GetDirtyProperties();
    }

    /**
    * 获取实体数据对象的脏属性。
    */
    @Override
    public final List<IDataEntityProperty> getDirtyProperties(Object dataEntity, boolean includehasDefualt) {
        return getDataEntityState(dataEntity).GetDirtyProperties(includehasDefualt);
    }

    /**
    * 设置实体数据对象的脏标记。
     * Set the dirty flag of the entity data object.
    */
    @Override
    public final void setDirty(Object dataEntity, boolean newValue) {
        getDataEntityState(dataEntity).setDirty(newValue);
    }

    @Override
    public final PkSnapshotSet getPkSnapshot(Object dataEntity) {
        return getDataEntityState(dataEntity).getPkSnapshotSet();
    }

    /**
    * 设置主键快照
     * Setting the Primary Key Snapshot
    */
    @Override
    public final void setPkSnapshot(Object dataEntity, PkSnapshotSet pkSnapshotSet) {
        getDataEntityState(dataEntity).setPkSnapshotSet(pkSnapshotSet);
    }

    /**
    * 实体类型的名字 The name of the data entity type
    */
    @Override
    public String getName() {
        return this.name;
    }

    /**
    * 实体类型的显示名 The display name of the data entity type
    */
    @Override
    public LocaleString getDisplayName() {
        // Without an annotated or assigned display name, a LocaleString of the type name is built
        // on each call.
        if (this.displayName == null) {
            return new LocaleString(getName());
        }
        return this.displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /**
    * 类型名 Type name
    */
    @Override
    public String toString() {
        return this.getName();
    }

    /**
    * 表名 Table Name
    */
    @Override
    public String getAlias() {
        return this.tableName;
    }

    /**
     * 设置表名 Set Table Name
     * @param tableName
     */
    @Override
    public void setAlias(String tableName) {
        this.tableName = tableName;
    }

    /**
    * 父实体 Parent
    */
    @Override
    public IDataEntityType getParent() {
        return this.parent;
    }

    /**
    * 获取父实体对象 Gets the parent entity object
    */
    @Override
    public Object getParent(Object currentObject) {
        return null;
    }

    @Override
    public boolean isDbIgnore() {
        return this.isDbIgnore;
    }

    @SdkInternal
    public void setDbIgnore(boolean value) {
        this.isDbIgnore = value;
    }

    /**
    * 排序字段 Sort fields
    */
    @Override
    public List<ISimpleProperty> getSortProperties() {
        // Created on first access and then shared; callers add sort properties to the returned
        // list directly.
        if (this.sortProperties == null) {
            this.sortProperties = new ArrayList();
        }
        return this.sortProperties;
    }

    @Override
    public final String getDBRouteKey() {
        // A route key registered in CustomRouteMap under the type name overrides the annotated
        // key; the annotated key is used only when the lookup returns null.
        String customDBRouteKey = CustomRouteMap.getDBRouteKey(this.name);
        return customDBRouteKey == null ? this.dbRouteKey : customDBRouteKey;
    }

    @Override
    public boolean isEmpty(Object dataEntity) {
        // A null entity is empty; otherwise the entity is empty only if each property reports
        // empty, and the first non-empty property ends the scan.
        if (dataEntity == null) {
            return true;
        }
        for (IDataEntityProperty prop : getProperties()) {
            if (!prop.isEmpty(dataEntity)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<IDataEntityProperty> getJsonSerializerProperties() {
        return getProperties();
    }

    /**
    * Creates a new object that is a copy of the current instance.
    *
    * @return A new object that is a copy of this instance.
    */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so everything but the property collection is shared
        // with the source; properties are cloned below so the copy owns its own.
        DataEntityType dtClone = (DataEntityType) super.clone();
        if ((getProperties() == null) || (getProperties().isEmpty())) {
            return dtClone;
        }
        // Iterates over a copy of the source collection while building the new one.
        List<IDataEntityProperty> cloneProperties = new ArrayList(getProperties());
        List<IDataEntityProperty> newProperties = new ArrayList(getProperties().size());
        for (IDataEntityProperty sourceProperty : cloneProperties) {
            IDataEntityProperty propertyClone = (IDataEntityProperty) sourceProperty.clone();
            ((DataEntityProperty) propertyClone).parent = dtClone;
            newProperties.add(propertyClone);
        }
        dtClone.properties = new DataEntityPropertyCollection(newProperties, dtClone, false);
        return dtClone;
    }

    @Override
    public Set<String> getFullIndexFields() {
        // A new empty set on each call; this type tracks no full-index fields.
        return new HashSet();
    }

    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    @Override
    public Object createInstance(boolean isQueryObj) {
        return createInstance();
    }

    @Override
    public Object getDataEntityReferenceSchema() {
        return dataEntityReferenceSchema;
    }


    @Override
    public void setDataEntityReferenceSchema(Object dataEntityReferenceSchema) {
        this.dataEntityReferenceSchema = dataEntityReferenceSchema;
    }
}
