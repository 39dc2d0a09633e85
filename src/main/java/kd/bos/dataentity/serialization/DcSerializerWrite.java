/*
 * Base for writers that serialize an entity by comparing it with a base entity, supplying per-type
 * equality and to-string functions that the binder may replace. Each function is built once per
 * property class and kept in a cache. To-string functions also carry a CDATA flag, which is stored
 * with them at first creation and handed back on every later lookup. Subclasses implement
 * Serialize and use shouldCompare to decide whether a base entity can be diffed at all, and
 * listItemEquatable to match list rows by primary key.
 */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

abstract class DcSerializerWrite {

    private static final String LIST_ITEM_EQUATABLE = "ListItemEquatable";

    protected DcXMLWriter.XMLWriterContext xmlWriterContext;

    protected boolean _callUpdateFuncWhenCreated = true;

    /**
     * When true, locale-string equality ignores leading and trailing whitespace, so " abc" and
     * "abc" count as equal; it is false unless a subclass or caller sets it.
     */
    protected boolean isXmlTrimText = false;

    public DcSerializerWrite(DcBinder binder, boolean serializeComplexProperty,
                             boolean isLocaleValueFull) {
        this._binder = binder;
        this._convertToStrFuncCache = new HashMap<Class<?>, Tuple<IBindToStringFunc, Boolean>>();
        this._serializeComplexProperty = serializeComplexProperty;
        this._isLocaleValueFull = isLocaleValueFull;
        this._equalsFuncCache = new HashMap<Class<?>, IBindEqualsFunc>();
    }

    public abstract String Serialize(IDataEntityType dt, Object currentEntity, Object baseEntity);

    private Map<Class<?>, IBindEqualsFunc> _equalsFuncCache;


    /**
     * Builds the function on the first request for a class and reuses it afterwards, so the
     * binder's bindEqualsFunc runs at most once per class for this writer.
     */
    protected IBindEqualsFunc getEqualsFunc(Class<?> propertyType) {

        IBindEqualsFunc result = null;

        if ((result = _equalsFuncCache.get((propertyType))) == null) {
            result = createEqualsFunc(propertyType);
            _equalsFuncCache.put(propertyType, result);
        }
        return result;
    }

    /**
     * Chooses a default comparison by type (locale string, byte array, or Object.equals), then
     * lets the binder wrap or replace it.
     */
    protected IBindEqualsFunc createEqualsFunc(final Class<?> propertyType) {
        IBindEqualsFunc func;

        if (ILocaleString.class.isAssignableFrom(propertyType)) {
            func = new IBindEqualsFunc() {
                @Override
                public Boolean equals(Object currentValue, Object baseValue) {
                    ILocaleString currentLv = (ILocaleString) currentValue;
                    ILocaleString baseLv = (ILocaleString) baseValue;
                    if (currentLv == null) {
                        if (baseLv == null) {
                            return true;
                        }
                        return false;
                    }

                    if (baseLv == null) {
                        return false;
                    }

                    // Only the text for the binder's current locale is compared; other languages
                    // in the two values do not affect the result.
                    String lcid = _binder.getLCId();


                    String currentItem = currentLv.getItem(lcid);
                    String baseitem = baseLv.getItem(lcid);
                    boolean emptyCurrent = StringUtils.isBlank(currentItem);
                    boolean emptyBaseItem = StringUtils.isBlank(baseitem);
                    // Null, empty and whitespace-only texts all count as blank, so a null item and
                    // "  " are equal.
                    if (emptyCurrent && emptyBaseItem) {
                        return true;
                    }

                    // Blank items are left untrimmed, so a blank item against a non-blank one
                    // still compares unequal.
                    if (isXmlTrimText) {
                        return StringUtils.equals(emptyCurrent ? currentItem : currentItem.trim(),
                                emptyBaseItem ? baseitem : baseitem.trim());
                    }else {
                        return StringUtils.equals(currentItem, baseitem);
                    }

                }
            };
        } else if (byte[].class.isAssignableFrom(propertyType)) {
            func = new IBindEqualsFunc() {
                @Override
                public Boolean equals(Object currentValue, Object baseValue) {
                    if (currentValue == null) {
                        if (baseValue == null) {
                            return true;
                        }
                        return false;
                    }
                    if (baseValue == null) {
                        return false;
                    }
                    byte[] currentArray = (byte[]) currentValue;
                    byte[] baseArray = (byte[]) baseValue;
                    // Arrays of different lengths are unequal without looking at their bytes;
                    // equal lengths are then compared byte by byte.
                    if (currentArray.length != baseArray.length)
                        return false;

                    for (int i = 0; i < currentArray.length; i++) {
                        if (currentArray[i] != baseArray[i])
                            return false;
                    }
                    return true;
                }
            };
        } else {
            func = new IBindEqualsFunc() {
                @Override
                public Boolean equals(Object currentValue, Object baseValue) {
                    // The identity check also covers both values being null; if only one is null,
                    // equals is called on the non-null one with null.
                    if (currentValue == baseValue) {
                        return true;
                    }
                    if (currentValue != null) {
                        return currentValue.equals(baseValue);
                    }
                    return baseValue.equals(currentValue);
                }
            };
        }

        // A null from the binder is rejected here, so the cache never holds a null function.
        func = _binder.bindEqualsFunc(propertyType, func);

        if (func == null) {
            throw new IllegalArgumentException("BindEqualsFunc");
        }

        return func;
    }

    private Map<Class<?>, Tuple<IBindToStringFunc, Boolean>> _convertToStrFuncCache;

    protected IBindToStringFunc getConvertFunc(Class<?> propertyType, RefObject<Boolean> isCData) {
        Tuple<IBindToStringFunc, Boolean> result = null;

        // On a miss, createConvertFunc fills isCData.argvalue, and that flag is cached together
        // with the function.
        if ((result = _convertToStrFuncCache.get((propertyType))) == null) {
            IBindToStringFunc func = createConvertFunc(propertyType, isCData);// out
            // isCData
            result =
                    new Tuple<IBindToStringFunc, Boolean>(func, isCData.argvalue);
            _convertToStrFuncCache.put(propertyType, result);
        }

        // On a hit the caller's flag is overwritten with the cached one, so it always reflects the
        // first creation for this class.
        isCData.argvalue = result.item2;// out isCData

        return result.item1;
    }

    /**
     * Default conversion: strings unchanged, Date as its millisecond time (getTime() of 1000 gives
     * "1000"), LocaleString as the current locale's text, and anything else through ConvertUtils.
     */
    IBindToStringFunc createConvertFunc(Class<?> propertyType, RefObject<Boolean> isCData) {
        IBindToStringFunc func = new IBindToStringFunc() {
            @Override
            public String apply(ISimpleProperty sp, Object dataEntity, Object value) {
                if (value instanceof String) {
                    return (String) value;
                } else if ((value instanceof Date)) {
                    return String.valueOf(((Date) value).getTime());
                } else if (value instanceof LocaleString) {
                    return ((LocaleString) value).getItem(_binder.getLCId());
                } else {
                    return (String) ConvertUtils.convert(value, String.class);
                }
            }
        };

        // The binder receives isCData as well and may set it, which is how a type gets written as
        // CDATA.
        func = _binder.bindToStringFunc(propertyType, func, isCData);

        if (func == null) {
            throw new IllegalArgumentException("BindToStringFunc");
        }

        return func;
    }

    protected String convertToString(ISimpleProperty property, Object dataEntity, Object value) {
        // The CDATA flag is discarded here; callers that need it use the four-argument overload.
        RefObject<Boolean> isCDataRef = new RefObject<Boolean>(false);
        IBindToStringFunc func = getConvertFunc(property.getPropertyType(), isCDataRef);
        return func.apply(property, dataEntity, value);
    }

    /**
     * True only for a non-null base whose entity type equals the current one; otherwise the caller
     * has nothing to diff against.
     */
    protected boolean shouldCompare(IDataEntityType currentEntityType, Object baseEntity) {
        if (baseEntity != null) {
            IDataEntityType baseEntityType = _binder.getDataEntityType(baseEntity);
            if (currentEntityType.equals(baseEntityType)) {
                return true;
            }
        }
        return false;
    }

    DcBinder _binder;
    protected boolean _serializeComplexProperty;
    protected boolean _isLocaleValueFull;

    /**
     * Two list items match when their primary key values are equal, for example two rows whose
     * keys are both 1001. Both item types must define a primary key and both key values must be
     * non-null, or an OrmException is raised.
     */
    protected boolean listItemEquatable(List<?> sList, List<?> tList, Object s, Object t,
            ISupplier<String> getMessage) {
        ISimpleProperty srcPk = _binder.getDataEntityType(s).getPrimaryKey();

        if (srcPk == null) {
            throw new OrmException(LIST_ITEM_EQUATABLE,
                    String.format(
                            ResManager.loadKDString("%1$s发现其明细类型%2$s没有定义主键。",
                                    "DcSerializerWrite_0", SubSystemType.BOS),
                            getMessage.get(), _binder.getDataEntityType(s).getName()));
        }
        Object sPk = srcPk.getValue(s);
        if (sPk == null) {
            // The reported position is -1 when the list is null or does not contain the item.
            int index = -1;
            if (sList != null) {
                index = sList.indexOf(s);
            }

            throw new OrmException(LIST_ITEM_EQUATABLE, String
                    .format(ResManager.loadKDString("%1$s发现(当前列表)其第%2$s的主键为空，序列化前必须填充主键。",
                            "DcSerializerWrite_1", SubSystemType.BOS), getMessage.get(), index));
        }

        ISimpleProperty targetPk = _binder.getDataEntityType(t).getPrimaryKey();
        if (targetPk == null) {
            throw new OrmException(LIST_ITEM_EQUATABLE,
                    String.format(
                            ResManager.loadKDString("%1$s发现其明细类型%2$s没有定义主键。",
                                    "DcSerializerWrite_0", SubSystemType.BOS),
                            getMessage.get(), _binder.getDataEntityType(t).getName()));
        }

        Object tPk = targetPk.getValue(t);
        if (tPk == null) {
            int index = -1;
            if (tList != null) {
                index = tList.indexOf(t);
            }

            throw new OrmException(LIST_ITEM_EQUATABLE, String
                    .format(ResManager.loadKDString("%1$s发现(基列表)其第%2$s的主键为空，序列化前必须填充主键。",
                            "DcSerializerWrite_2", SubSystemType.BOS), getMessage.get(), index));
        }

        // Keys are compared with equals, so keys of different boxed types, such as Integer 5 and
        // Long 5, do not match.
        return sPk.equals(tPk);

    }

    /**
     * Starts from the cached per-type function and then lets the binder pick one for this
     * particular property, entity and value.
     */
    protected String convertToString(ISimpleProperty property, Object dataEntity, Object value,
            RefObject<Boolean> isCData) {
        IBindToStringFunc func = getConvertFunc(property.getPropertyType(), isCData);
        func = _binder.getConvertFunc(property, dataEntity, value, isCData, func);
        return func.apply(property, dataEntity, value);
    }

}
