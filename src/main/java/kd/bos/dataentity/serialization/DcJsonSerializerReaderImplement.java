/*
 * Reads a parsed JSON tree of nested maps and lists into data entities described by
 * IDataEntityType metadata. It hands type lookup, instance creation, custom properties and error
 * handling to the DcBinder held by the base reader. readElement resolves or reuses an entity, then
 * routes each token key to the simple, complex or collection reader, and these call readElement
 * again for nested entities. Simple values are written through per-class ISetJsonValueAction
 * setters that are built once and cached. Entities implementing ISupportInitialize get beginInit
 * when read and wait on a shared stack until endInitialize calls endInit on them in reverse order.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Builds on DcSerializerReader, which supplies the binder, the locale mode flag, the
 * initialisation stack and the list and key helpers used below.
 */
final class DcJsonSerializerReaderImplement extends DcSerializerReader {
    /**
     * Setters keyed by declared property class, filled lazily by getSetValueAction, so
     * createSetValueAction runs once per class for this reader unless it throws.
     */
    private HashMap<Class<?>, ISetJsonValueAction> _setValueActionsCache;

    /**
     * Builds the setter for one property class: a base setter is picked by type and then handed to
     * the binder, which may wrap or replace it. In full locale mode, when the class is exactly
     * LocaleString, the base setter is replaced by a map-driven one and bound with
     * bindLocaleReadAction instead.
     */
    private ISetJsonValueAction createSetValueAction(Class<?> propertyType) {

        ISetJsonValueAction setValueFunc = null;

        if (String.class.isAssignableFrom(propertyType)) {

            setValueFunc = new ISetJsonValueAction() {

                @Override
                public void apply(ISimpleProperty sp, Object jValue, Object obj) {
                    // Null stays null; any other JSON value, e.g. the number 12, is stored as its
                    // text "12".
                    String strValue = jValue == null ? null : jValue.toString();
                    sp.setValue(obj, strValue);
                }
            };

        } else if (LocaleString.class.isAssignableFrom(propertyType) && !_isLocaleValueFull) {

            setValueFunc = new ISetJsonValueAction() {

                @Override
                public void apply(ISimpleProperty sp, Object jValue, Object obj) {
                    // Partial locale mode: the token is one string for the binder's current locale
                    // id, so only that language entry is written; a null token writes an empty
                    // string rather than clearing the entry.
                    String strValue = jValue == null ? "" : jValue.toString();

                    // The existing LocaleString is updated in place so languages already on the
                    // entity are kept; one is created and attached only when the property is still
                    // null.
                    LocaleString lv = (LocaleString) sp.getValue(obj);
                    if (lv == null) {
                        lv = new LocaleString();
                        sp.setValue(obj, lv);
                    }
                    lv.setItem(_binder.getLCId(), strValue);
                }
            };

        } else {
            // Maps and lists from the parsed JSON are assigned as they are, without conversion.
            if (Map.class.isAssignableFrom(propertyType) || List.class.isAssignableFrom(propertyType)) {
                setValueFunc = new ISetJsonValueAction() {
                    @Override
                    public void apply(ISimpleProperty property, Object jValue, Object entity) {
                        property.setValue(entity, jValue);
                    }
                };
            } else if (Enum.class.isAssignableFrom(propertyType)) {
                setValueFunc = new ISetJsonValueAction() {
                    @Override
                    public void apply(ISimpleProperty property, Object jValue, Object obj) {
                        // The token's text must match a constant name exactly; Enum.valueOf throws
                        // on any other text, and doSimplePropertyAction reports that
                        // RuntimeException.
                        Object v = Enum.valueOf((Class)propertyType, jValue.toString());
                        property.setValue(obj, v);
                    }
                };
            } else {
                setValueFunc = new ISetJsonValueAction() {

                    @Override
                    public void apply(ISimpleProperty sp, Object jValue, Object obj) {
                        // A null token is ignored here, so the property keeps its current value;
                        // clearing goes through the setnull action instead.
                        if (jValue != null) {
                            // A value whose runtime class already matches, or a boxed Boolean or
                            // Integer for a primitive boolean or int property, is stored without
                            // conversion, as is anything for an Object property.
                            if (jValue.getClass() == propertyType) {
                                sp.setValue(obj, jValue);
                            } else if (propertyType == boolean.class && jValue.getClass() == Boolean.class) {
                                sp.setValue(obj, jValue);
                            } else if (propertyType == Object.class) {
                                sp.setValue(obj, jValue);
                            } else if (propertyType == Date.class) {
                                // Date properties are converted by ObjectConverter.DateConverter
                                // rather than ConvertUtils.
                                sp.setValue(obj, new ObjectConverter.DateConverter().convert(jValue));
                            } else if (propertyType == BigDecimal.class && (kd.bos.dataentity.utils.StringUtils.isBlank(jValue))) {
                                // A blank value for a BigDecimal property, such as an empty
                                // string, becomes null instead of being passed to ConvertUtils.
                                sp.setValue(obj, null);
                            } else if (propertyType == int.class && jValue.getClass() == Integer.class) {
                                sp.setValue(obj, jValue);
                            } else {
                                // All remaining cases use commons-beanutils ConvertUtils, e.g. the
                                // string "3" for an int property is converted to 3.
                                sp.setValue(obj, ConvertUtils.convert(jValue, propertyType));
                            }
                        }
                    }

                };
            }
        }

        // Full locale mode: the token should be a map of language code to text, with an optional
        // resId entry; a non-map token leaves the property unchanged.
        if (_isLocaleValueFull && propertyType == LocaleString.class) {

            setValueFunc = new ISetJsonValueAction() {

                @Override
                public void apply(ISimpleProperty sp, Object jValue, Object obj) {
                    Map<String, String> values = (Map<String, String>) ((jValue instanceof Map) ? jValue : null);

                    if (values != null) {
                        LocaleString val = (LocaleString) sp.getValue(obj);

                        // A new LocaleString gets the binder's resource provider before it is
                        // attached to the entity.
                        if (val == null) {
                            IMetadataResourceProvider resourceProvider = _binder.getResourceProvider();
                            val = new LocaleString();
                            val.setResourceProvider(resourceProvider);
                            sp.setValue(obj, val);
                        }
                        // When the parsed map is itself a LocaleString with both a resource id and
                        // a resource name, those are copied first so the entity keeps the resource
                        // reference.
                        if (values instanceof LocaleString) {
                            LocaleString desLocaleString = (LocaleString) values;
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(desLocaleString.getResourceId()) && kd.bos.dataentity.utils.StringUtils.isNotBlank(desLocaleString.getResName())) {
                                val.setResourceId(desLocaleString.getSerializeResId());
                                val.setResName(desLocaleString.getResName());
                            }
                        }
                        for (Entry<String, String> v : values.entrySet()) {
                            if (v.getKey().equals("resId")) {
                                String resId = v.getValue();
                                if (resId != null) {
                                    // resId is split at the first dot only: "a.b.c" gives name "a"
                                    // and id "b.c", while text with no dot sets neither.
                                    String[] resSegments = resId.split("\\.", 2);
                                    if (resSegments.length == 2) {
                                        val.setResName(resSegments[0]);
                                        val.setResourceId(resSegments[1]);
                                    }
                                    // After the resource reference is set, the value read for the
                                    // current Lang is written back as an explicit item when it is
                                    // not blank.
                                    String currentLang = Lang.get().toString();
                                    String currLangValue = val.get(currentLang);
                                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(currLangValue)) {
                                        val.setItem(currentLang, currLangValue);
                                    }
                                }
                            } else {
                                // Every other key is taken as a language code, and its text is
                                // stored as that language's item.
                                val.setItem(v.getKey(), v.getValue());
                            }
                        }
                    }
                }

            };
            // The locale setter is bound through bindLocaleReadAction; every other setter goes
            // through bindJSONReadAction with the property class.
            setValueFunc = this._binder.bindLocaleReadAction(setValueFunc);
        } else {
            setValueFunc = this._binder.bindJSONReadAction(propertyType, setValueFunc);
        }

        // Either bind call may return null; that aborts with IllegalArgumentException, so a null
        // setter is never cached.
        if (setValueFunc == null) {
            throw new IllegalArgumentException("BindReadDataAction");
        }

        return setValueFunc;

    }

    /**
     * The cache belongs to this instance, which fits because the isLocaleValueFull flag fixed here
     * decides how LocaleString setters are built.
     */
    public DcJsonSerializerReaderImplement(DcBinder binder, boolean isLocaleValueFull) {
        super(binder, isLocaleValueFull);
        _setValueActionsCache = new HashMap<Class<?>, ISetJsonValueAction>();
    }

    /**
     * Reads one JSON object into an entity and returns it. With a null entity, the type is
     * resolved from the element name, falling back to dt, and a new instance is created; if that
     * type is primitive, null is returned. With an existing entity, its own type is used and it is
     * edited in place. Each key is matched to a property and tried as simple, then complex, then
     * collection. Keys with no property go to the binder, except the "_Type_" and "Type" markers.
     */
    @SuppressWarnings("unchecked")
    public Object readElement(Map<String, Object> token, IDataEntityType dt, Object entity) {

        // The name comes from a string "_Type_" value or from the "Name" attribute inside a
        // "_Type_" map; without one, the dt passed in is used as is.
        String currentElementName = getElementName(token);

        if (entity == null) {
            if (currentElementName != null) {
                dt = bindToType(token, currentElementName, dt);
            }

            if (dt.getFlag() != DataEntityTypeFlag.Primitive) {
                //动态创建对象
                entity = _binder.createInstance(dt);

                //通过Json初始化对象并设置值
                entity = _binder.initInstance(entity, token);
            }
        } else {
            dt = getDataEntityType(entity);
            // The return value is ignored on this path, so the existing entity object is always
            // the one returned.
            _binder.initInstance(entity, token);
        }
        // The entity is pushed before its properties are read, so nested entities are pushed later
        // and finish initialisation first in endInitialize.
        push(entity);

        if (dt.getFlag() != DataEntityTypeFlag.Primitive) {

            IDataEntityProperty property = null;

            for (Entry<String, Object> kv : token.entrySet()) {
                property = dt.getProperties().get(kv.getKey());

                if (property != null) {
                    // Each reader returns false only when the property is not of its kind, because
                    // the cast gave null, or, for complex properties, when the token is not a map;
                    // if no reader accepts the key, it is reported as illegal.
                    if (!readSimpleProperty(kv.getValue(), (ISimpleProperty) ((property instanceof ISimpleProperty) ? property : null), entity)) {
                        if (!readComplexProperty(kv.getValue(), (IComplexProperty) ((property instanceof IComplexProperty) ? property : null), entity)) {
                            if (!readCollectionProperty(kv.getValue(), (ICollectionProperty) ((property instanceof ICollectionProperty) ? property : null), entity)) {
                                SerializationExceptionData exData = new SerializationExceptionData();
                                throwXmlException(
                                        DcSerializationErrorCode.ILLEGALPROPERTY.getCode(),
                                        String.format(ResManager.loadKDString("JSON节点中出现的属性%s，必须是简单属性、复杂或集合属性的一种。", "DcJsonSerializerReaderImplement_0", SubSystemType.BOS), property.getName()),
                                        exData,
                                        null);
                            }
                        }
                    }
                } else {
                    if (!"_Type_".equals(kv.getKey()) && !"Type".equals(kv.getKey())) {
                        _binder.readCustomJsonProperty(kv, entity);
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Starts initialisation on entities implementing ISupportInitialize and records them on the
     * shared stack; other objects, including null, are skipped.
     */
    private void push(Object entity) {
        ISupportInitialize obj = (ISupportInitialize) ((entity instanceof ISupportInitialize) ? entity : null);
        if (obj != null) {
            obj.beginInit();
            _supportInitializeObjects.push(obj);
        }
    }

    /**
     * Chooses the operator for a simple value and applies it, returning false only for a null
     * property. A LocaleValue token is checked first and always uses setvalue. A map token may
     * name reset, setnull or setvalue in its "action" entry, and any other token uses setvalue.
     */
    private boolean readSimpleProperty(Object token, ISimpleProperty property, Object entity) {

        if (property == null) {
            return false;
        }

        String action;
        if (token instanceof LocaleValue) {
            action = "setvalue";
        } else {
            if (token instanceof Map) {
                // The action is read straight from the map here, not from the "_Type_" attributes
                // used by complex and collection items.
                String attAction = (String) ((Map) token).get("action");
                if (attAction == null) {
                    action = "setvalue";
                } else {
                    action = attAction;
                }
            } else {
                action = "setvalue";
            }
        }

        doSimplePropertyAction(token, action, property, entity);

        return true;
    }

    /**
     * Runs one simple-property operator. Failures while setting or nulling are wrapped into a
     * SerializationException carrying the property name, type and token text, then passed to the
     * binder; an unknown operator is reported the same way.
     */
    private void doSimplePropertyAction(Object token, String action, ISimpleProperty property, Object entity) {

       if ("setvalue".equals(action)) {

            try {
                // The setter is looked up by declared property class, so all properties of one
                // class share one cached setter.
                ISetJsonValueAction setValueAction = getSetValueAction(property.getPropertyType());
                setValueAction.apply(property, token, entity);
            } catch (RuntimeException ex) {
                SerializationExceptionData exData = new SerializationExceptionData();
                throwXmlException(
                        DcSerializationErrorCode.ACT_SETVALUE.getCode(),
                        String.format(ResManager.loadKDString("在赋值%1$s:%2$s的值'%3$s'时失败，%4$s","DcJsonSerializerReaderImplement_1", SubSystemType.BOS),
                        property.getName(), property.getPropertyType().getName(), String.valueOf(token), ex.getMessage()),
                        exData,
                        ex);
            }
        } else if ("reset".equals(action)) {

            // reset calls the property's resetValue rather than writing a value.
            property.resetValue(entity);

        } else if ("setnull".equals(action)) {
            try {
                property.setValue(entity, null);
            } catch (RuntimeException ex) {
                SerializationExceptionData exData = new SerializationExceptionData();
                throwXmlException(
                        DcSerializationErrorCode.ACT_SETNULL.getCode(),
                        String.format(ResManager.loadKDString("在赋值%1$s:%2$s的值 Null 时失败，%3$s","DcJsonSerializerReaderImplement_2", SubSystemType.BOS),
                        property.getName(), property.getPropertyType().getName(), ex.getMessage()),
                        exData,
                        ex);
            }
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();
            throwXmlException(
                    DcSerializationErrorCode.ILLEGALACTION.getCode(),
                    String.format(ResManager.loadKDString("不能识别的属性操作符%s","DcJsonSerializerReaderImplement_3", SubSystemType.BOS),  action),
                    exData,
                    null);
        }
    }

    /**
     * Returns false for a null property or a non-map token, which lets readElement try the
     * collection reader next. Otherwise it picks an operator, edit by default or setnull when the
     * map's direct "action" entry names the SetNull action.
     */
    private boolean readComplexProperty(Object token, IComplexProperty property, Object entity) {
        if (property == null) {
            return false;
        }

        String action = "edit";
        if (!(token instanceof Map)) {
            return false;
        }

        Map<String, Object> jObj = (Map<String, Object>) token;
        String newAction = (String) jObj.get("action");
        if (StringUtils.equals(DcAction.PropertyAction_SetNull.getActionName(), newAction)) {
            action = newAction;
        }
        // getAttributeValue keeps the current action only when "_Type_" is not a map. When it is a
        // map, its "action" entry wins, and a missing entry yields null, which
        // doComplexPropertyAction reports as an unknown operator.
        action = getAttributeValue(jObj, "action", action);
        doComplexPropertyAction(jObj, action, property, entity);
        return true;
    }

    /**
     * edit reads the map into the current value: an existing object is updated in place, while a
     * null value gets a new instance from readElement.
     */
    @SuppressWarnings("unchecked")
    private void doComplexPropertyAction(Map<String, Object> token, String action, IComplexProperty property, Object entity) {

        if ("edit".equals(action)) {
            Object currentValue   = property.getValue(entity);
            Object newValue = readElement(token, property.getComplexType(), currentValue);
            // The property is written only when it is writable and the result is a different
            // object, e.g. a new entity replacing null; an in-place edit needs no set.
            if (!property.getReadOnly() && (!ObjectUtils.nullSafeEquals(currentValue, newValue))) {
                property.setValue(entity, newValue);
            }
        } else if ("setnull".equals(action)) {
            property.setValue(entity, null);
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();
            throwXmlException(
                    DcSerializationErrorCode.ILLEGALACTION.getCode(),
                    String.format(ResManager.loadKDString("不能识别的属性操作符%s","DcJsonSerializerReaderImplement_3", SubSystemType.BOS), action),
                    exData,
                    null);
        }
    }

    /**
     * Returns true for any collection property, and a token that is not a list is skipped without
     * error. Each item's operator comes from its "_Type_" attributes and defaults to add.
     */
    @SuppressWarnings("unchecked")
    private boolean readCollectionProperty(Object token, ICollectionProperty property, Object entity) {
        if (property == null) {
            return false;
        }
        if (token instanceof List) {
            for (Map<String, Object> item : (List<Map<String, Object>>) token) {
                String action = getAttributeValue(item, "action", "add");
                doCollectionPropertyAction(item, action, property, entity);
            }
        }
        return true;
    }

    /**
     * add creates a new item and appends it; edit and remove find an existing item by oid. Index
     * -1 means no match and is reported. Index -2 means findItemByOid already reported a problem
     * or the list was null, so nothing more is done.
     */
    @SuppressWarnings("unchecked")
    private void doCollectionPropertyAction(Map<String, Object> item, String action, ICollectionProperty property, Object entity) {
        if ("add".equals(action)) {
            Object newItem = readElement(item, property.getItemType(), null);
            // When the list is null, the new item is dropped without error.
            List<Object> list = (List<Object>) safeGetList(property, "", entity);
            if (list != null) {
                list.add(newItem);
            }
        } else if ("edit".equals(action)) {
            Object findItem = null;
            // findItemRef is one field shared by every lookup, so the found item is read from it
            // at once, before the nested readElement can run another lookup and overwrite it.
            int index = findItemByOid(item, property, entity, findItemRef);
            findItem = findItemRef.argvalue;
            if (index >= 0) {
                readElement(item, property.getItemType(), findItem);
            } else if (index == -1) {
                SerializationExceptionData exData = new SerializationExceptionData();
                throwXmlException(
                        DcSerializationErrorCode.ITEMNOEXIST.getCode(),
                        ResManager.loadKDString("试图编辑的节点在现有集合中没有找到。","DcJsonSerializerReaderImplement_4", SubSystemType.BOS),
                        exData,
                        null);
            }
        } else if ("remove".equals(action)) {
            int index = findItemByOid(item, property, entity, findItemRef);
            if (index >= 0) {
                List<?> list = safeGetList(property, "", entity);
                // Removal uses the index found, so the first item with a matching key is removed.
                list.remove(index);
            } else if (index == -1) {
                SerializationExceptionData exData = new SerializationExceptionData();
                throwXmlException(
                        DcSerializationErrorCode.ITEMNOEXIST.getCode(),
                        ResManager.loadKDString("试图删除的节点在现有集合中没有找到。","DcJsonSerializerReaderImplement_5", SubSystemType.BOS),
                        exData,
                        null);
            }
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();
            throwXmlException(
                    DcSerializationErrorCode.ILLEGALACTION.getCode(),
                    String.format(ResManager.loadKDString("不能识别的集合操作符%s","DcJsonSerializerReaderImplement_6", SubSystemType.BOS), action),
                    exData,
                    null);
        }
    }

    /**
     * Finishes initialisation of every entity pushed during reading, last pushed first, and leaves
     * the stack empty; until this runs, those entities stay in their beginInit state.
     */
    public void endInitialize() {
        while (_supportInitializeObjects.size() > 0) {
            ISupportInitialize initObj = _supportInitializeObjects.pop();
            initObj.endInit();
        }
    }

    /**
     * Holder for the item found by findItemByOid, shared by every edit and remove lookup on this
     * reader.
     */
    private RefObject<Object> findItemRef = new RefObject<>(null);
    /**
     * Finds the collection item whose primary key equals the "oid" attribute and returns its
     * index, placing the item in the holder; the holder is null whenever the result is negative.
     * The oid text is converted through the key property first, so it can be compared with equals
     * against stored key values.
     */
    private int findItemByOid(Map<String, Object> srcItem, ICollectionProperty property, Object entity, RefObject<Object> item) {
        String oid = getAttributeValue(srcItem, "oid", null);
        if (StringUtils.isEmpty(oid)) {
            SerializationExceptionData exData = new SerializationExceptionData();
            throwXmlException(
                    DcSerializationErrorCode.EMPTYPKVALUE.getCode(),
                    ResManager.loadKDString("试图处理节点却没有指定oid","DcJsonSerializerReaderImplement_7", SubSystemType.BOS),
                    exData,
                    null);
            // The -2 return after a reported error matters only when the binder's ThrowException
            // returns instead of throwing.
            item.argvalue = null;
            return -2;
        }

        ISimpleProperty pk = property.getItemType().getPrimaryKey();
        if (pk == null) {
            SerializationExceptionData exData = new SerializationExceptionData();
            throwXmlException(
                    DcSerializationErrorCode.UNDEFINEDPRIMARYPROP.getCode(),
                    String.format(ResManager.loadKDString("需要处理的集合%1$s其元素类型%2$s没有定义主键。","DcJsonSerializerReaderImplement_8", SubSystemType.BOS), property.getName(), property.getItemType().getName()),
                    exData,
                    null);

            item.argvalue = null;
            return -2;
        }

        Object oidValue = convertFromString(pk, entity, oid);

        List<?> list = safeGetList(property, "", entity);
        if (list == null) {
            item.argvalue = null;
            return -2;
        }

        for (int i = 0; i < list.size(); i++) {
            item.argvalue = list.get(i);

            if (item.argvalue != null) {
                // Each item's key property comes from that item's own type, not from the
                // collection's item type.
                pk = this.getDataEntityType(item.argvalue).getPrimaryKey();
                Object tempOid = pk.getValue(item.argvalue);

                // Null items and items with a null key are skipped; the first match wins.
                if (tempOid != null && tempOid.equals(oidValue)) {
                    return i;
                }
            }
        }

        item.argvalue = null;
        return -1;
    }

    /**
     * Resolves the entity type for an element name, passing every entry of a "_Type_" map to the
     * binder as string attributes. When the binder finds nothing, the caller's type is tried as a
     * fallback; if nothing resolves, the error is raised.
     */
    private IDataEntityType bindToType(Map<String, Object> token, String name, IDataEntityType canUseType) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        Object propValue = token.get("_Type_");
        if (propValue instanceof Map) {
            Map<String, Object> attrs = (Map<String, Object>) propValue;
            if (attrs != null) {
                for (Entry<String, Object> attr : attrs.entrySet()) {
                    // Attribute values are passed to the binder as strings via toString. A null
                    // value stays null.
                    attributes.put(attr.getKey(), attr.getValue() == null ? null : attr.getValue().toString());
                }
            }
        }
        //先通过完整的类型信息寻找可用的数据实体类型
        IDataEntityType dt = _binder.bindToType(name, attributes);

        //如果没有找到对应的类型，当名称与可用类型的名称相同，或可用类型为动态实体类型时，使用可用类型
        if (dt == null && canUseType != null) {
            String canUseTypeName = _binder.bindToName(canUseType);
            boolean isEquals = false;
            // e.g. element "Bill" matches the bound name "bill" only when the binder reports
            // isIgnoreCase as true.
            if (_binder.isIgnoreCase()) {
                isEquals = name.equalsIgnoreCase(canUseTypeName);
            } else {
                isEquals = name.equals(canUseTypeName);
            }
            if (isEquals) {
                dt = canUseType;
            } else if (canUseType instanceof DynamicObjectType) {
                dt = canUseType;
            }
        }

        if (dt == null) {
            SerializationExceptionData exData = new SerializationExceptionData();
            // This error is marked not ignorable, while the other errors in this class leave the
            // flag unset.
            exData.setCanIgnore(false);
            throwXmlException(
                    DcSerializationErrorCode.UNDEFINEDENTITYTYPE.getCode(),
                    String.format(ResManager.loadKDString( "未能找到%s对应的数据类型，请检查是否Json字符串和类型注册", "DcJsonSerializerReaderImplement_9", "bos-dataentity"), name),
                    exData,
                    null);
        }

        return dt;
    }

    private IDataEntityType getDataEntityType(Object entity) {
        return _binder.getDataEntityType(entity);
    }

    /**
     * Every error here goes through the binder's ThrowException rather than being thrown directly,
     * so the binder decides whether reading stops.
     */
    private void throwXmlException(String code, String message, SerializationExceptionData data, RuntimeException innerException) {
        _binder.ThrowException(new SerializationException(code, message, data, innerException));
    }

    /**
     * A string "_Type_" is the name itself, a map "_Type_" carries it as the "Name" attribute, and
     * in any other case the result is null.
     */
    private static String getElementName(Map<String, Object> obj) {
        Object prop = obj.get("_Type_");
        if (prop instanceof String) {
            return (String) prop;
        }

        return getAttributeValue(obj, "Name", null);
    }

    /**
     * Reads one attribute from the "_Type_" map. The default is returned only when "_Type_" is
     * absent or not a map; when it is a map, its entry is returned even if missing, which gives
     * null.
     */
    private static String getAttributeValue(Map<String, Object> obj, String attName, String defaultValue) {

        assert (obj != null);
        assert (!StringUtils.isEmpty(attName));

        String value = defaultValue;

        Object prop = obj.get("_Type_");
        if (prop instanceof Map) {
            Map<String, Object> attrs = (Map<String, Object>) prop;

            if (attrs != null) {
                value = (String) attrs.get(attName);
            }
        }

        return value;
    }

    /**
     * Returns the cached setter for a class, creating and storing it on first use; if creation
     * throws, nothing is cached and the next call tries again.
     */
    private ISetJsonValueAction getSetValueAction(Class<?> propertyType) {
        ISetJsonValueAction result = null;
        if ((result = _setValueActionsCache.get(propertyType)) == null) {
            result = createSetValueAction(propertyType);
            _setValueActionsCache.put(propertyType, result);
        }
        return result;
    }
}
