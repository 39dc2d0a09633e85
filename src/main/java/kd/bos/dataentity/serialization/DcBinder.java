/*
 * Base class for binders that steer data-entity serialization. It maps element names to entity
 * types, names types back, creates and initialises instances, and offers hooks that readers and
 * writers call to change reading, writing and value conversion. Each hook here returns the default
 * it is given, returns false or does nothing, so a subclass overrides only what it needs;
 * tryBindToType is the single abstract method. Settings for case handling, database-only
 * properties, the locale id and default-value output are stored here for callers to read.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.IMetadataResourceProvider;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

import org.dom4j.Element;

@SdkPublic
public abstract class DcBinder {
    public static final String ELEMENT = "Element";
    private boolean ignoreCase = false;
    /**
     * Starts as true, while the other boolean flags here start as false.
     */
    private boolean onlyDbProperty = true;
    private String lcid;
    private IMetadataResourceProvider resourceProvider;
    private boolean serializeDefaultValue;

    public final boolean isIgnoreCase() {
        return ignoreCase;
    }

    public final void setIgnoreCase(boolean value) {
        ignoreCase = value;
    }

    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    public final boolean getOnlyDbProperty() {
        return onlyDbProperty;
    }

    public final void setOnlyDbProperty(boolean value) {
        onlyDbProperty = value;
    }

    /**
     * Filled lazily: a blank value, including one set through setLCId, is replaced with Lang.get()
     * on the next call and then kept.
     */
    public final String getLCId() {
        if (StringUtils.isBlank(lcid)) {
            lcid = Lang.get().toString();
        }
        return lcid;
    }

    public final void setLCId(String value) {
        lcid = value;
    }

    public IMetadataResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void setResourceProvider(IMetadataResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    /**
     * The subclass gets the first chance. Only when tryBindToType returns null is the name looked
     * up in primitiveTypes, matching case exactly, so "int32" resolves to the Integer type. A null
     * name or an unknown name yields null.
     */
    public IDataEntityType bindToType(String elementName, Map<String, String> attributes) {
        if (elementName != null) {
            IDataEntityType result = tryBindToType(elementName, attributes);
            if (result != null) {
                return result;
            }
            Class<?> type = primitiveTypes.get(elementName);
            if (type != null) {
                return OrmUtils.getDataEntityType(type);
            }
        }
        return null;
    }

    /**
     * Returns null when the subclass cannot resolve the name, which lets bindToType fall back to
     * the primitive table.
     */
    public abstract IDataEntityType tryBindToType(String elementName, Map<String, String> attributes);

    public String bindToName(IDataEntityType dt) {
        return dt.getName();
    }

    /**
     * By default the entity is ignored, and the name comes from the type alone.
     */
    public String bindToNameWithEntity(IDataEntityType dt, Object entity) {
        return bindToName(dt);
    }

    /**
     * Entities that implement IDataEntityBase report their own type; any other object is resolved
     * from its class, and null gives null.
     */
    public IDataEntityType getDataEntityType(Object dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        IDataEntityBase entityBase = (IDataEntityBase) (dataEntity instanceof IDataEntityBase ? dataEntity : null);
        if (entityBase != null) {
            return entityBase.getDataEntityType();
        }
        return OrmUtils.getDataEntityType(dataEntity.getClass());
    }

    /**
     * By default no attributes are supplied, and the method returns null.
     */
    public Map<String, String> getDataEntityAttributes(Object dataEntity) {
        return null;
    }

    public Object createInstance(IDataEntityType dt) {
        return dt.createInstance();
    }

    public Object initInstance(Object entity, Map<String, Object> token) {
        return entity;
    }

    /**
     * An exception whose data marks it as ignorable is swallowed; any other is rethrown unchanged.
     */
    public void ThrowException(SerializationException serializationException) {
        if (serializationException.getExceptionData().getCanIgnore()) {
            return;
        }
        throw serializationException;
    }

    protected ISetValueAction bindReadAction(Class<?> dataType, ISetValueAction defaultAction) {
        return defaultAction;
    }

    public ISetJsonValueAction bindJSONReadAction(Class<?> dataType, ISetJsonValueAction defaultAction) {
        return defaultAction;
    }

    public ISetJsonValueAction bindLocaleReadAction(ISetJsonValueAction defaultAction) {
        return defaultAction;
    }

    public IBindEqualsFunc bindEqualsFunc(Class<?> dataType, IBindEqualsFunc defaultFunc) {
        return defaultFunc;
    }

    /**
     * Always clears isCData before returning the default function, so only a subclass can set the
     * flag.
     */
    public IBindToStringFunc bindToStringFunc(Class<?> dataType, IBindToStringFunc defaultFunc,
                                              RefObject<Boolean> isCData) {
        isCData.argvalue = false;
        return defaultFunc;
    }

    /**
     * Holds the element names that bindToType accepts as built-in types. Several spellings map to
     * one Java class, and unsigned names map to the signed class of the same width, such as uint32
     * to Integer.
     */
    private static HashMap<String, Class<?>> primitiveTypes = new HashMap<>();

    static {
        primitiveTypes.put("boolean", Boolean.class);
        primitiveTypes.put("bool", Boolean.class);
        primitiveTypes.put("byte", Byte.class);
        primitiveTypes.put("sByte", Byte.class);
        primitiveTypes.put("sbyte", Byte.class);
        primitiveTypes.put("int16", Short.class);
        primitiveTypes.put("uint16", Short.class);
        primitiveTypes.put("int32", Integer.class);
        primitiveTypes.put("int", Integer.class);
        primitiveTypes.put("uint32", Integer.class);
        primitiveTypes.put("int64", Long.class);
        primitiveTypes.put("uint64", Long.class);
        primitiveTypes.put("char", Character.class);
        primitiveTypes.put("double", Double.class);
        primitiveTypes.put("single", Float.class);
        primitiveTypes.put("String", String.class);
        primitiveTypes.put("string", String.class);
        primitiveTypes.put("decimal", BigDecimal.class);
        primitiveTypes.put("datetime", Date.class);
    }

    /**
     * The name is lower-cased first, so "INT32" and "String" both resolve here, while bindToType
     * matches case exactly.
     */
    public static Class<?> getPrimitiveType(String elementName) {
        return elementName == null ? null : primitiveTypes.get(elementName.toLowerCase());
    }

    public void afterWriteJsonObject(Object currentEntity, Object baseEntity, Map<String, Object> serObj) {
    }

    public boolean writeSimpleProperty(Element serObj, ISimpleProperty property, Object entity) {
        return false;
    }

    public boolean readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        return false;
    }

    public void readCustomJsonProperty(Map.Entry<String, Object> kv, Object entity) {
    }

    public void writeCustomJsonProperties(Map<String, Object> serObj, Object current, Object base) {
    }

    public void readCustomXmlProperty(Element element, Object entity) {
    }

    public void writeCustomXmlProperties(Element serObj, Object current, Object base) {
    }

    /**
     * By default func is returned unchanged and isCData is left as it is.
     */
    public IBindToStringFunc getConvertFunc(ISimpleProperty property, Object dataEntity, Object value,
                                            RefObject<Boolean> isCData, IBindToStringFunc func) {
        return func;
    }
}
