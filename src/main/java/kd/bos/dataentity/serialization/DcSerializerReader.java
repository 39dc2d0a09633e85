/*
 * Base for deserializing readers. It keeps the binder that resolves element names and receives
 * errors, the full-locale switch, two locale reading options, and a stack of entities waiting for
 * endInit. Subclasses turn element text into values with convertFromString and reach a
 * collection's rows with safeGetList. They report problems with throwXmlException, and every
 * report goes to the binder, which decides whether reading continues.
 */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 反序列化读取器基类：绑定器、待结束初始化的实体栈与读取开关
 */
abstract class DcSerializerReader {
	private static final String BOS_DATAENTITY = "bos-dataentity";

	protected DcBinder _binder;
	protected boolean _isLocaleValueFull;
	/** Entities whose beginInit has run; their endInit waits until the whole tree is read. */
	protected Stack<ISupportInitialize> _supportInitializeObjects = new Stack<>();
	private boolean onlyLocaleValue;
	private boolean resetLoacaleValueBy2052;

	protected DcSerializerReader(DcBinder binder, boolean isLocaleValueFull) {
		this._binder = binder;
		this._isLocaleValueFull = isLocaleValueFull;
	}

	/** Only locale values (and the primary keys needed to match rows) are read. */
	public boolean getOnlyLocaleValue() {
		return onlyLocaleValue;
	}

	public void setOnlyLocaleValue(boolean onlyLocaleValue) {
		this.onlyLocaleValue = onlyLocaleValue;
	}

	/** Reading a zh-CN locale value first resets the whole value. */
	public boolean getResetLoacaleValueBy2052() {
		return resetLoacaleValueBy2052;
	}

	public void setResetLoacaleValueBy2052(boolean resetLoacaleValueBy2052) {
		this.resetLoacaleValueBy2052 = resetLoacaleValueBy2052;
	}

	/**
	 * Converts text to the property's type. Dates are read as epoch milliseconds, as the writer
	 * writes them; enums go by constant name; anything else goes through ConvertUtils. Empty
	 * text gives null for dates and enums.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object convertFromString(ISimpleProperty property, Object entity, String value) {
		Class<?> type = property.getPropertyType();
		// Strings pass through untouched, so empty text stays empty rather than becoming null.
		if (type == String.class) {
			return value;
		}
		if (Date.class.isAssignableFrom(type)) {
			// Example: "0" gives the epoch start; non-numeric text throws NumberFormatException
			// from Long.valueOf.
			return StringUtils.isEmpty(value) ? null : ConvertUtils.convert(Long.valueOf(value), type);
		}
		if (Enum.class.isAssignableFrom(type)) {
			// A name that matches no constant throws IllegalArgumentException from Enum.valueOf.
			return StringUtils.isEmpty(value) ? null : Enum.valueOf((Class<? extends Enum>) type, value);
		}
		// Numbers, booleans and every other type use the converter ConvertUtils has registered for
		// that type.
		return ConvertUtils.convert(value, type);
	}

	/**
	 * The collection's List value. Any other value (null included) is reported as an ignorable
	 * error and gives null.
	 */
	protected List<?> safeGetList(ICollectionProperty property, String name, Object entity) {
		Object value = property.getValue(entity);
		if (value instanceof List) {
			return (List<?>) value;
		}
		SerializationExceptionData data = new SerializationExceptionData();
		// Marked ignorable, so when the binder drops it the read goes on and the caller must cope
		// with the null result.
		data.setCanIgnore(true);
		throwXmlException(DcSerializationErrorCode.ILLEGALPROPERTY.getCode(),
				String.format(ResManager.loadKDString("集合属性%s的值不是列表。", "DcSerializerReader_0", BOS_DATAENTITY),
						property.getName()),
				name, data, null);
		// Reached only when the binder did not throw.
		return null;
	}

	/**
	 * Marks the data as a reading error at the given element and hands it to the binder, which
	 * drops it when ignorable and throws it otherwise.
	 */
	protected void throwXmlException(String code, String message, String elementName, SerializationExceptionData data,
			RuntimeException inner) {
		// The caller's data object is changed in place before it is wrapped.
		data.setOnReading(true);
		data.setElementName(elementName);
		// Whether this returns depends on the binder, so callers must be ready to continue after
		// it.
		_binder.ThrowException(new SerializationException(code, message, data, inner));
	}
}
