/*
 * Describes one scalar field of a dynamic entity: its type and default value, plus storage
 * metadata such as primary key, database type, encryption, table group, null permission and
 * privacy type. Operations that take an entity first pass it through one shared check that rejects
 * null and non-DynamicObject arguments. They then act on that object's data storage or entity
 * state. The constructor brings the default value into line with the property type, and
 * setEnableNull can later clear it.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.beanutils.ConvertUtils;

@SdkPublic
@KSObject
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty, Serializable {

	private static final long serialVersionUID = 8527463241482126041L;

	/**
	 * A null default on a primitive type is replaced: false for boolean, a space for char, and 0
	 * converted to the type otherwise (int gives Integer 0, double gives 0.0). A non-null default
	 * of another class is converted with ConvertUtils. A failed conversion becomes an
	 * ORMArgInvalidException naming the value, its class and the target type. A null default on a
	 * non-primitive type is left as the superclass set it.
	 */
	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue, false);
		if (defaultValue == null) {
			if (propertyType.isPrimitive()) {
				if (propertyType == boolean.class) {
					_defaultValue = false;
				}
				else if (propertyType == char.class) {
					_defaultValue = ' ';
				}
				else {
					_defaultValue = ConvertUtils.convert(0, propertyType);
				}
			}
		}
		else {
			if (!propertyType.isInstance(defaultValue)) {
				try {
					_defaultValue = ConvertUtils.convert(defaultValue, propertyType);
				}
				catch (Exception e) {
					throw new ORMArgInvalidException(ERROR_CODE,
							String.format(ResManager.loadKDString("对实体类型%1$s注册简单属性%2$s失败,缺省值%3$s(%4$s)与属性类型%5$s不一致。",
									"DynamicSimpleProperty_0", BOS_DATAENTITY),
									getName(), name, defaultValue, defaultValue.getClass(), propertyType));
				}
			}
		}
	}

	private static final String ERROR_CODE = "??????";


	public DynamicSimpleProperty() { }

	@SdkInternal
	@Override
	public void resetValue(Object dataEntity) {
		// Any argument that is not a DynamicObject fails here with ORMArgInvalidException, before
		// anything is reset.
		DynamicObject obj = convertToDynamicObject(dataEntity);
		resetDTValue(obj);
	}

	private static DynamicObject convertToDynamicObject(Object dataEntity) {
		// Null and non-DynamicObject arguments both end in ORMArgInvalidException, with separate
		// messages; the second includes the argument's toString().
		DynamicObject obj = (DynamicObject)(dataEntity instanceof DynamicObject ? dataEntity : null);
		if (obj == null) {
			if (dataEntity == null) {
				throw new ORMArgInvalidException(ERROR_CODE,
						ResManager.loadKDString("转换对象为动态实体失败，要转换的对象不能为空！",
								"DynamicSimpleProperty_1", BOS_DATAENTITY));
			}

			throw new ORMArgInvalidException(ERROR_CODE,
					String.format(ResManager.loadKDString("转换对象%s为动态实体失败，该对象必须是DynamicObject类型！",
							"DynamicSimpleProperty_2", BOS_DATAENTITY),
							dataEntity.toString()));
		}

		return obj;
	}

	private static final String BOS_DATAENTITY = "bos-dataentity";
	@Override
	public boolean shouldSerializeValue(Object dataEntity) {
		DynamicObject obj = convertToDynamicObject(dataEntity);
		// Returns true only when the object's storage holds a local value for the resolved
		// property, so a property with no stored value is skipped during serialization.
		IDataEntityProperty trueProperty = findTrueProperty(obj);
		return obj.getDataStorage().getLocalValue(trueProperty) != null;
	}

	@Override
	public boolean isLocalizable() {
		return _isLocalizable;
	}

	@Override
	@SimplePropertyAttribute(name="PrimaryKey")
	public boolean isPrimaryKey() {
		return _isPrimaryKey;
	}

	public void setPrimaryKey(boolean value) {
		this._isPrimaryKey = value;
	}

	@Override
	public int getDbType() {
		return _dbType;
	}

	public void setDbType(int dbType) {
		_dbType = dbType;
	}

	@Override
	@SimplePropertyAttribute
	public boolean isEncrypt() {
		return _isEncrypt;
	}

	public void setEncrypt(boolean value) {
		this._isEncrypt = value;
	}

	@Override
	@SimplePropertyAttribute
	public String getTableGroup(){
		return tableGroup;
	}

	public void setTableGroup(String tableGroup) {
		this.tableGroup = tableGroup;
	}

	private String tableGroup;

	private boolean _isPrimaryKey;
	private boolean _isLocalizable;
	private int _dbType;
	private boolean _isEncrypt;
	private boolean enableNull;
	private long privacyType = 0;

	@Override
	public boolean isEmpty(Object dataEntity) {
		Object v = getValue(dataEntity);
		//v为NULL就是空
		if(v == null){
			return true;
		}
		// A non-null value is judged empty or not by SimpleProperty.isEmptyValue, according to the
		// declared property type.
		return SimpleProperty.isEmptyValue(v, getPropertyType());
	}

	@Override
	public String toString() {
		return _name + ":" + getClass().getSimpleName();
	}

	@Override
	public void setDirty(Object dataEntity, boolean newValue){
		DynamicObject obj = convertToDynamicObject(dataEntity);
		// The dirty flag lives in the object's entity state, keyed by this property instance.
		obj.getDataEntityState().setDirty(this, newValue);
	}

	@Override
	@SimplePropertyAttribute(name="EnableNull")
	public boolean isEnableNull(){
		return enableNull;
	}

	@SimplePropertyAttribute(name="EnableNull")
	public void setEnableNull(boolean enableNull){
		this.enableNull = enableNull;
		// Setting the flag back to false afterwards leaves the default null; the earlier default
		// is not restored.
		if(enableNull){
			// 可为空时, 将缺省值设为null;
			_defaultValue=null;
		}
	}

	@Override
	@Deprecated
	@SimplePropertyAttribute
	public long getPrivacyType() {
		return privacyType;
	}

	@Deprecated
	@SdkInternal
	public void setPrivacyType(long privacyType) {
		this.privacyType = privacyType;
	}

}
