/*
 * Turns a data entity into a plain map of nested maps, lists and Object arrays. serializerToMap
 * picks the entity type, can describe it with writeObjectType, and then has writeObject fill one
 * array slot per property ordinal. Complex values are written once per extend name and primary key
 * into the shared refComplexPropertys map and are referenced by id; collections become arrays of
 * rows, and an extra trailing slot can hold the entity state. The option given to the constructor
 * decides which parts appear and which fields are encrypted, and the binder it supplies decides
 * which properties are written at all.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;

class DataEntitySerializerWriter {

    /**
     * Never null after construction, because a null option falls back to a default one.
     */
    private DataEntitySerializerOption serOption;
    private IDataEntityBinder dataEntityBinder;

    static final String ENCRYPT_VERSION = "0";

    /**
     * 用于记录引用的复杂属性。key: extendname，value: Map<objId, Object[]>表示同类型对象序列化后的属性值数据对象列表。在写完对象后会记录在这里。
     */
    private Map<String, Map<Object, Object[]>> refComplexPropertys = new HashMap<>();

    public DataEntitySerializerWriter() {
        this(null);
    }

    public DataEntitySerializerWriter(DataEntitySerializerOption option) {
        if (option == null) {
            serOption = new DataEntitySerializerOption();
        } else {
            serOption = option;
        }
        // The binder is fetched only once, so this writer keeps using the binder the option held
        // at construction.
        this.dataEntityBinder = serOption.getDataEntityBinder();
    }

    /**
     * Output keys are dt (the type tree, if includeType), data (the root value row), ref (the
     * shared reference map itself, if includeComplexProperty), state (true, if
     * includeDataEntityState), and encryptFields/encryptVersion when any field is to be encrypted.
     * A DynamicObject supplies its own runtime type; any other object is resolved by its class
     * through OrmUtils.
     */
    public Map<String, Object> serializerToMap(Object dataEntity) {
        Map<String, Object> objMap = new HashMap<>();
        IDataEntityType dt;
        if (dataEntity instanceof DynamicObject) {
            dt = ((DynamicObject)dataEntity).getDataEntityType();
        } else {
            dt = OrmUtils.getDataEntityType(dataEntity.getClass());
        }
        if (serOption.isIncludeType()) {
            objMap.put("dt", writeObjectType(dt));
        }
        // Referenced complex objects reached from the root are gathered into refComplexPropertys
        // during this call.
        objMap.put("data", writeObject(dataEntity, dt));
        if (serOption.isIncludeComplexProperty()) {
            objMap.put("ref", refComplexPropertys);
        }
        if(serOption.isIncludeDataEntityState()) {
            objMap.put("state", true);
        }
        if(!getEncryptFields().isEmpty()) {
            objMap.put("encryptFields", getEncryptFields());
            objMap.put("encryptVersion", ENCRYPT_VERSION);
        }
        return objMap;
    }

    /**
     * Describes the type recursively: name, extname and a properties list in getProperties order.
     * Simple properties carry only a name, complex ones carry type cmp and collections carry type
     * cp, each with its nested type under dt.
     */
    private Map<String, Object> writeObjectType(IDataEntityType dt) {
        Map<String, Object> dtMap = new HashMap<>();
        dtMap.put("name", dt.getName());
        dtMap.put("extname", getExtendName(dt));
        List<Map<String, Object>> props = new ArrayList<>();
        dtMap.put("properties", props);
        for (IDataEntityProperty p : dt.getProperties()) {
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", p.getName());
            if (p instanceof ISimpleProperty) {
                // 简单属性不写类型信息
            } else if (p instanceof IComplexProperty) {
                prop.put("type", "cmp");
                prop.put("dt", writeObjectType(((IComplexProperty)p).getComplexType()));
            } else if(p instanceof ICollectionProperty) {
                prop.put("type", "cp");
                prop.put("dt", writeObjectType(((ICollectionProperty)p).getItemType()));
            }
            props.add(prop);
        }
        return dtMap;
    }

    /**
     * Key under which referenced objects are grouped in ref: dynamic types use their extend name
     * and other types their plain name.
     */
    protected String getExtendName(IDataEntityType dt) {
        if (dt instanceof DynamicObjectType) {
            return ((DynamicObjectType)dt).getExtendName();
        } else {
            return dt.getName();
        }
    }

    /**
     * Builds the positional value row for one entity, where slot i holds the property whose
     * ordinal is i. A property the binder rejects leaves its slot null. When state is included the
     * array is one longer, and the last slot holds the state map.
     */
    private Object[] writeObject(Object dataEntity, IDataEntityType dt) {
        Object[] values;
        boolean writeState = this.serOption.isIncludeDataEntityState() && dataEntity instanceof DataEntityBase;  
        if (writeState)
            values = new Object[dt.getProperties().size() + 1];
        else
            values = new Object[dt.getProperties().size()];
        Set<String> encryptFields = getEncryptFields();
        for (IDataEntityProperty p : dt.getProperties()) {
            if (!this.dataEntityBinder.isSerializProperty(p, this.serOption)) {
                continue;
            }
            Object value = p.getValueFast(dataEntity);
            // 判断是否要加密
            boolean isEncryptProp = encryptFields.contains(p.getName());
            // 多语属性只写GLang值
            if (p instanceof ILocaleProperty) {
                // Only the GLang entry of the locale string is kept, so values in other languages
                // are not written.
                value = ((ILocaleString)value).getItem("GLang");
                // 加密
                if(isEncryptProp) {
                    value = encode(value);
                }
                values[p.getOrdinal()] = value;
            } else if (p instanceof ISimpleProperty) {
                writeSimpleValue(values, p, value);
            } else if (p instanceof IComplexProperty) {
                IComplexProperty cmp = (IComplexProperty)p;
                // The referenced object goes into ref first. When getRefIdPropName is not blank,
                // this slot is left null and only the ref entry is written.
                Object id = writeComplexProperty(value, cmp.getComplexType());
                if (StringUtils.isBlank(cmp.getRefIdPropName())) {
                    // 未指定引用ID属性时才写入ID
                    values[p.getOrdinal()] = id;
                }
            } else if (p instanceof ICollectionProperty) {
                // Each item in the collection becomes its own value row, written with the item
                // type.
                values[p.getOrdinal()] = writeCollectionProperty((List<?>)value, ((ICollectionProperty)p).getItemType());
            }
        }
        //多加的一个附加列用于存放实体状态
        if(writeState) {
            Object entityState = writeDataEntityState(((DataEntityBase)dataEntity).getDataEntityState());
            if (entityState != null)
               values[dt.getProperties().size()] = entityState;
        }
        return values;
    }

    /**
     * Values are normalised before encryption, so an encrypted Date is the string of its
     * millisecond count. For example, the epoch Date is stored as 0L, and new BigDecimal("1.50")
     * is stored as "1.50", keeping its scale.
     */
    protected void writeSimpleValue(Object[] values, IDataEntityProperty p, Object value) {
        // BigDecimal转为字符串，日期转为毫秒数
        if (value instanceof BigDecimal) {
            value = value.toString();
        } else if (value instanceof Date) {
            value = ((Date)value).getTime();
        }
        // 判断是否要加密
        boolean isEncryptProp = getEncryptFields().contains(p.getName());
        if(isEncryptProp) {
            value = encode(value);
        }
        values[p.getOrdinal()] = value;
    }

    /**
     * isfromdb, bizchanged, dirtyprops and instanceid are always written; rmitems is written only
     * when getRemovedItems is true, and pksnapshots, entryinfos and cachestate only when they are
     * present.
     */
    private Map<String, Object> writeDataEntityState(DataEntityState state) {
        Map<String, Object> ret = new HashMap<>();
        boolean isfromdb = state.getFromDatabase();
        ret.put("isfromdb", isfromdb);
        ret.put("bizchanged",state.getBizChangeFlags());
        ret.put("dirtyprops",state.getDirtyFlags());
        ret.put("instanceid",state.getInstanceId());
        if (state.getRemovedItems()) {
            ret.put("rmitems", state.getRemovedItems());
        }

        PkSnapshotSet pksnapshots = state.getPkSnapshotSet();
        if( pksnapshots != null && !pksnapshots.Snapshots.isEmpty()) {
            Map<String,Object> mapPk = new HashMap<>(pksnapshots.Snapshots.size());
            // Each snapshot maps its table name to [Oids], or to [Oids, Opids] when Opids exist; a
            // later snapshot with the same table name replaces the earlier one.
            for (PkSnapshot pk : pksnapshots.Snapshots) {
                if(pk.Opids == null) {
                    mapPk.put(pk.TableName, new Object[]{pk.Oids});
                }
                else {
                    mapPk.put(pk.TableName, new Object[]{pk.Oids,pk.Opids});
                }

            }
            ret.put("pksnapshots",mapPk);

        }
        Map<String,EntryInfo> entryInfos = state.getEntryInfos();
        if(entryInfos!=null) {
            ret.put("entryinfos",entryInfos);
        }
        Map<String,Boolean> cacheState = state.getCacheState();
        if(cacheState!=null) {
            ret.put("cachestate",cacheState);
        }

        return ret;
    }

    /**
     * Result index i is the value row of list element i, so the order of the list is kept.
     */
    public Object[] writeCollectionProperty(List<?> objs, IDataEntityType dt) {
        Object[] collection = new Object[objs.size()];
        int index = 0;
        for (Object dataEntity : objs) {
            collection[index] = writeObject(dataEntity, dt);
            index++;
        }
        return collection;
    }

    /**
     * Removes duplicates by primary key within each extend-name bucket: if two rows both reference
     * an object whose key is 100, only the first writes that object's row into ref, and both slots
     * receive 100. A null reference adds nothing and yields null.
     */
    private Object writeComplexProperty(Object dataEntity, IDataEntityType dt) {
        if (dataEntity == null) {
            return null;
        }
        String extendName = getExtendName(dt);
        Map<Object, Object[]> refObj = refComplexPropertys.get(extendName);
        if (refObj == null) {
            refObj = new HashMap<>();
            refComplexPropertys.put(extendName, refObj);
        }
        Object id = dt.getPrimaryKey().getValue(dataEntity);
        if (!refObj.containsKey(id)) {
            Object[] values = writeObject(dataEntity, dt);
            refObj.put(id, values);
        }
        return id;
    }


    /**
     * When the option holds no set, the writer treats it as having no encrypted fields.
     */
    private Set<String> getEncryptFields(){
        Set<String> encryptFields = serOption.getEncryptFields();
        if (encryptFields == null) {
            return Collections.emptySet();
        }
        return encryptFields;

    }

    /**
     * Null stays null instead of being encoded; any other value is encoded from its String.valueOf
     * form.
     */
    private String encode(Object obj){
        if(obj == null) {
            return null;
        }
        return Encrypters.encode(String.valueOf(obj));
    }



}
