/*
 * Reads a dom4j element tree into data entity objects described by IDataEntityType metadata.
 * ReadElement resolves the type, either from the element through the binder or from an existing
 * entity. It then either converts a primitive's text or walks the child elements in readPropertys,
 * where each child goes to the simple, complex or collection handler according to its "action"
 * attribute. Complex values and collection items recurse back into ReadElement. Simple values are
 * assigned through per-type ISetValueAction objects that the binder may wrap and that are cached
 * per reader. Objects implementing ISupportInitialize get beginInit as they are reached, and
 * callers must call EndInitialize afterwards to run the matching endInit calls.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Per-reader state: the set-value action cache, optional style templates, the collection mode flag
 * and a reused lookup holder; none of it is synchronized.
 */
final class DcxmlSerializerReadImplement extends DcSerializerReader {

	private static final Log logger = LogFactory.getLog(DcxmlSerializerReadImplement.class);
	private static final String BOS_DATAENTITY = "bos-dataentity";
	private final static String ERROR_CODE = "??????";
	/**
	 * Locale at which the current-locale LocaleString action may reset the whole value before
	 * writing.
	 */
	private static final String ZH_CN = "zh-CN";

	// 避免属性信息的重复获取
	protected HashMap<Class<?>, ISetValueAction> _setValueActionsCache;
	/**
	 * Templates whose named style elements are applied before an element's own children; each
	 * template carries the locale its values belong to.
	 */
	private List<XMLTemplate> _styles;
	
	/**
	 * 值对象，集合处理时，忽略基于主键值的查找
	 */
	private boolean  _colloctionIgnorePKValue;

	/**
	 * The collection flag stays false here, so "add" items are checked against existing primary
	 * keys.
	 */
	public DcxmlSerializerReadImplement(DcBinder binder, boolean isLocaleValueFull) {
		super(binder, isLocaleValueFull);
		_setValueActionsCache = new HashMap<Class<?>, ISetValueAction>();
	}
	
	/**
	 * Delegates first so the action cache exists before the flag is set.
	 */
	public DcxmlSerializerReadImplement(DcBinder binder, boolean colloctionIgnorePKValue, boolean isLocaleValueFull) {
		this(binder, isLocaleValueFull);
		
		_colloctionIgnorePKValue = colloctionIgnorePKValue;
	}

	/**
	 * Set before ReadElement; null turns off the expansion of "style" attributes.
	 */
	public void setTemplate(List<XMLTemplate> styles) {
		_styles = styles;
	}

	/**
	 * Output holder reused by every key lookup; its value is only good until the next
	 * FindItemByOid call, including calls made by nested reads.
	 */
	private RefObject<Object> findItemRef = new RefObject<Object>();

	/**
	 * When entity is null, the type is bound from the element and a new instance is made;
	 * otherwise the entity's own type replaces dt. The result is the filled entity, the converted
	 * text for primitives, or null in locale-only mode when there is no complex object to update.
	 * For example, <Name>abc</Name> bound to a primitive string type returns "abc".
	 */
	public Object ReadElement(Element element, IDataEntityType dt, Object entity) {

		// The caller's type name is captured before dt is replaced, for the mismatch message
		// below.
		String dtName = "?";
		String dtProperties = "not null";

		if (dt != null) {
			dtName = dt.getName();

			if (dt.getProperties() == null) {
				dtProperties = "null";
			}
		}

		if (entity == null) {
			dt = BindToType(element, dt);
			// Primitive types get their value from text, and locale-only mode only updates objects
			// that already exist, so neither creates an instance.
			if (dt != null && (dt.getFlag() != DataEntityTypeFlag.Primitive) && (!getOnlyLocaleValue())) {
				entity = _binder.createInstance(dt);
			}
		} else {
			// An existing entity's own metadata wins over the dt argument.
			dt = GetDataEntityType(entity);
		}

		if (dt == null) {
			throw new KDException(BosErrorCode.nullError, "dt is null");
		}

		// 如果是复杂类型 而且 外部要求只获取多语言值 而且没有在当前上下文中找到多语言字段
		// 那么不新增此复杂类型
		if (dt.getFlag() != DataEntityTypeFlag.Primitive && getOnlyLocaleValue() && entity == null) {
			return entity;
		}

		// Only a resolved type without a property map is checked; if its name differs, ignoring
		// case, from the caller's type name ("?" when none was given), the whole document goes
		// into the exception.
		if (dt != null && StringUtils.isNotBlank(dtName) && dt.getProperties() == null) {
			if (!dtName.equalsIgnoreCase(dt.getName())) {

				throw new KDException("element:" + element.asXML() + "dt.name：" + dt.getName() + " dtName:" + dtName
						+ " dtProperties:" + dtProperties + " xml:" + element.getDocument().asXML());
			}
		}

		// Pushed before any property is assigned, so beginInit comes first; endInit waits for
		// EndInitialize. Null or primitive values are not pushed.
		Push(entity);

		// An element with no content and no attributes leaves a new instance at its defaults, and
		// leaves a primitive as it came in.
		if (element.hasContent() || element.attributeCount() > 0) {
			if (dt.getFlag() == DataEntityTypeFlag.Primitive) {
				String valueStr = element.getStringValue();

				// The lower-cased type name picks the Java class; non-string classes go through
				// commons-beanutils conversion, so if the class were Integer, text "42" would
				// become 42.
				Class<?> type = DcBinder.getPrimitiveType(dt.getName().toLowerCase());
				if (type != String.class) {
					entity = ConvertUtils.convert(valueStr, type);
				} else {
					entity = valueStr;
				}

			} else {
				// The binder hooks wrap the property pass so a locale handler sees the element
				// before and after it.
				beforeReadDtProperties(element, dt, entity);
				readPropertys(element, dt, entity);
				afterReadDtProperties(element, dt, entity);
			}
		}

		return entity;
	}

	@SuppressWarnings("unchecked")
	private void readPropertys(Element element, IDataEntityType dt, Object entity) {
		String styleId;
		if (_styles != null && ((styleId = element.attributeValue("style")) != null)) {
			String lcid = _binder.getLCId();
			String[] styleNames = styleId.split(",");
			for (String styleName : styleNames) {
				for (XMLTemplate template : _styles) {
					// Switching the binder locale makes localized values read from this template
					// land under that template's language.
					_binder.setLCId(template.getLocaleId());
					Element style = template.getStyles().get(styleName);
					if (style != null) {
						// The style element is read like a normal element, so it may itself name
						// further styles.
						readPropertys(style, dt, entity);
					}
				}
			}
			// Restores the caller's locale after all templates have been applied.
			_binder.setLCId(lcid);
		}
		IDataEntityProperty property = null;

		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			Element propElement = it.next();

			if (propElement == null) {
				throw new KDException("propElement=null");
			}

			// Checked inside the loop, so a type with no property map only fails when the element
			// actually has children.
			if (dt == null || dt.getProperties() == null) {
				String msg = "";
				if (dt == null) {
					msg = "dt==null";
				} else if (dt.getProperties() == null) {
					String dtname = "";
					if (StringUtils.isNotBlank(dt.getName())) {
						dtname = dt.getName();
					}
					msg = " error info:  dt.name=" + dtname + ",dt.getProperties()==null";
				}

				throw new KDException(BosErrorCode.nullError, String.format(ResManager.loadKDString(
						"%1$s,节点xml:%2$s,当前节点text：%3$s", "DcxmlSerializerReadImplement_0", BOS_DATAENTITY), msg,
						propElement.asXML(), propElement.getText()));
			}

			// Matched by the element name exactly as it appears in the XML.
			property = dt.getProperties().get(propElement.getName());

			// Each handler returns false only when its cast gave null, so exactly one handler runs
			// for a known property, and the simple check comes first.
			if (property != null) {
				// 顺序不能变！
				if (ReadSimpleProperty((property instanceof ISimpleProperty) ? (ISimpleProperty) property : null,
						propElement, entity)
						|| ReadComplexProperty(
								(property instanceof IComplexProperty) ? (IComplexProperty) property : null, propElement,
								entity)
						|| ReadCollectionProperty(
								(property instanceof ICollectionProperty) ? (ICollectionProperty) property : null,
								propElement, entity)) {

				} else {

					// The property exists but is none of the three kinds; this is reported as an
					// ignorable error.
					SerializationExceptionData exceptionData = new SerializationExceptionData();

					exceptionData.setCanIgnore(true);

					throwXmlException(DcSerializationErrorCode.ILLEGALPROPERTY.getCode(),
							String.format(
									ResManager.loadKDString(
											"XML节点中出现的属性%s，必须是简单属性、复杂或集合属性的一种。",
											"DcxmlSerializerReadImplement_2", BOS_DATAENTITY),
									property.getName()),
							element.getName(), exceptionData, null);
				}
			} else // property==null
			{
				// Element names with no matching property are handed to the binder.
				_binder.readCustomXmlProperty(propElement, entity);
			}
		}
	}

	/**
	 * Records objects that need deferred endInit; EndInitialize pops them in reverse order.
	 */
	private void Push(Object entity) {
		ISupportInitialize obj = (entity instanceof ISupportInitialize) ? (ISupportInitialize) entity : null;

		if (obj != null) {
			obj.beginInit();
			_supportInitializeObjects.push(obj);
		}
	}

	/**
	 * The binder gets the first chance to read the value. Any non-null property counts as handled,
	 * even when the action is then skipped by the locale-only filter.
	 */
	private boolean ReadSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
		if (property == null) {
			return false;
		}

		if (_binder.readSimpleProperty(property, propElement, entity)) {
			return true;
		}

		// Missing action means "setvalue"; given actions are lower-cased, so "SetNull" becomes
		// "setnull".
		String action = GetAttributeValue(propElement, "action", "setvalue");
		DoSimplePropertyAction(action, property, propElement, entity);

		return true;
	}

	private void DoSimplePropertyAction(String action, ISimpleProperty property, Element propElement, Object entity) {

		// In locale-only mode only localized properties and primary keys are written; every other
		// simple value is skipped.
		if (getOnlyLocaleValue() && !ILocaleString.class.isAssignableFrom(property.getPropertyType())
				&& !property.isPrimaryKey()) {
			return;
		}

		if ("setvalue".equals(action)) {
			try {
				// Looked up from the cache, or built once and stored on first use of this property
				// type.
				ISetValueAction setValueAction = GetSetValueAction(property.getPropertyType());
				setValueAction.apply(property, propElement, entity);

			} catch (RuntimeException ex) {
				// Conversion or assignment failures are reported with the property name, its type
				// and the raw text.
				SerializationExceptionData exceptionData = new SerializationExceptionData();
				exceptionData.setCanIgnore(true);

				throwXmlException(DcSerializationErrorCode.ACT_SETVALUE.getCode(),
						String.format(
								ResManager.loadKDString("在赋值%1$s:%2$s的值'%3$s'时失败，%4$s",
										"DcxmlSerializerReadImplement_3", BOS_DATAENTITY),
								property.getName(), property.getPropertyType().getName(),
								propElement.getStringValue(), ex.getMessage()),
						propElement.asXML(), exceptionData, ex);
			}
		} else if ("reset".equals(action)) {

			// For a localized property: a null value is reset. For a SimpleProperty outside zh-CN,
			// the zh-CN text is copied into the current locale, so with locale "en-US" and a zh-CN
			// item "名称" the en-US item becomes "名称". At zh-CN the whole value is reset.
			if (ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
				ILocaleString lv = (ILocaleString) property.getValue(entity);

				if (lv == null) {
					property.resetValue(entity);
				} else {
					// 只对简单多语言属性做处理。
					if (property instanceof SimpleProperty) {
						String lcid = _binder.getLCId();
						if (!"zh-CN".equals(lcid)) {
							lv.setItem(lcid, lv.getItem("zh-CN"));
						} else {
							property.resetValue(entity);
						}
					}
				}
			} else {
				property.resetValue(entity);
			}
		} else if ("setnull".equals(action)) {
			try {
				// Assignment failures, such as a primitive property refusing null, are reported as
				// ignorable.
				property.setValue(entity, null);

			} catch (RuntimeException ex) {
				SerializationExceptionData exceptionData = new SerializationExceptionData();
				exceptionData.setCanIgnore(true);
				throwXmlException(DcSerializationErrorCode.ACT_SETNULL.getCode(),
						String.format(
								ResManager.loadKDString("在赋值%1$s:%2$s的值 Null 时失败，%3$s",
										"DcxmlSerializerReadImplement_4", BOS_DATAENTITY),
								property.getName(), property.getPropertyType().getName(), ex.getMessage()),
						propElement.getName(), exceptionData, ex);
			}
		} else {
			// Any other action is reported as unrecognized.
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			exceptionData.setCanIgnore(true);

			throwXmlException(DcSerializationErrorCode.ILLEGALACTION.getCode(), String
					.format(ResManager.loadKDString("不能识别的属性操作符%s", "DcxmlSerializerReadImplement_5", BOS_DATAENTITY),
							action),
					propElement.getName(), exceptionData, null);
		}
	}

	/**
	 * Complex properties default to "edit", which merges into the current value.
	 */
	private boolean ReadComplexProperty(IComplexProperty property, Element propElement, Object entity) {
		if (property == null) {
			return false;
		}

		String action = GetAttributeValue(propElement, "action", "edit");
		DoComplexPropertyAction(action, property, propElement, entity);

		return true;
	}

	private void DoComplexPropertyAction(String action, IComplexProperty property, Element propElement, Object entity) {
		if ("edit".equals(action)) {
			// Only the first child element is read, and the current value is passed in so an
			// existing object is updated in place; with no child element the property is cleared
			// unless it is read-only.
			if (propElement.hasContent() && (propElement.elements().size() > 0)) {
				Object currentValue = property.getValue(entity);
				Object newValue;
				beforeReadComplexProperty(propElement, property, entity);
				newValue = ReadElement(propElement.elements().get(0), property.getComplexType(),
						currentValue);
				afterReadComplexProperty(propElement, property, entity);
				// This is a reference check, so an object edited in place is not assigned again;
				// read-only properties keep any in-place changes.
				if ((!property.getReadOnly()) && (currentValue != newValue)) {
					property.setValue(entity, newValue);
				}
			} else {
				if (!property.getReadOnly()) {
					property.setValue(entity, null);
				}
			}
		} else if ("setnull".equals(action)) {
			// In locale-only mode, clearing a complex value is ignored.
			if (!getOnlyLocaleValue()) {
				property.setValue(entity, null);
			}
		} else {
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			exceptionData.setCanIgnore(true);

			throwXmlException(DcSerializationErrorCode.ILLEGALACTION.getCode(), String
					.format(ResManager.loadKDString("不能识别的属性操作符%s", "DcxmlSerializerReadImplement_5", BOS_DATAENTITY),
							action),
					propElement.getName(), exceptionData, null);
		}
	}

	/**
	 * Collection-level "setnull" and "clear" end the work here; any other action falls through to
	 * the items, and each item carries its own action, defaulting to "add".
	 */
	private boolean ReadCollectionProperty(ICollectionProperty property, Element propElement, Object entity) {
		if (property == null) {
			return false;
		}

		String action = GetAttributeValue(propElement, "action", "add");

		if (DcAction.PropertyAction_SetNull.getActionName().equalsIgnoreCase(action)) {
			property.setValue(entity, null);

			return true;
		} else if (DcAction.ListAction_Clear.getActionName().equals(action)) {
			Object currentValue = property.getValue(entity);
			// Clearing only applies to List values; other values are left as they are, and the
			// call still counts as handled.
			List<?> lst = (currentValue instanceof List<?>) ? (List<?>) currentValue : null;

			if (lst != null) {
				lst.clear();
			}

			return true;
		}

		beforeReadCollectionProperty(propElement, property, entity);
		for (Iterator<Element> it = propElement.elementIterator(); it.hasNext();) {
			Element itemElement = it.next();
			action = GetAttributeValue(itemElement, "action", "add");
			DoCollectionPropertyAction(action, property, itemElement, entity);

		}
		// The after hook runs once all items, whatever their actions, have been processed.
		afterReadCollectionProperty(propElement, property, entity);

		return true;
	}

	private void DoCollectionPropertyAction(String action, ICollectionProperty property, Element itemElement,
			Object entity) {
		if ("add".equals(action)) {
			// The item is read into a fresh instance before any duplicate check; in locale-only
			// mode ReadElement returns null for complex items, so nothing is added.
			Object newItem = ReadElement(itemElement, property.getItemType(), null);
			if (newItem == null && getOnlyLocaleValue()) {
				return;
			}
			List list = safeGetList(property, itemElement.getName(), entity);
			if (list != null) {
				// Without the ignore flag, existing items keys 1 and 2 plus a new item with key 2
				// give index 1, so nothing is added. A type without a primary key, or a lookup
				// that returns -2 (for example a null key), still adds the item.
				if(_colloctionIgnorePKValue) {
					list.add(newItem);
				} else {
					// 集合中已存在相同主键的元素时不再添加
					int index = FindItemIndex(property, itemElement, entity, newItem);
					if (index < 0) {
						list.add(newItem);
					}
				}
			}
		} else if ("edit".equals(action)) {
			Object findItem = null;

			// The found item is taken from the shared holder at once, because the nested
			// ReadElement reuses that holder.
			int index = FindItemByOid(property, itemElement, entity, findItemRef);
			findItem = findItemRef.argvalue;

			// -2 means the lookup could not run and was already reported; only -1, searched but
			// not found, is reported here.
			if (index >= 0) {
				ReadElement(itemElement, property.getItemType(), findItem);
			} else if (index == -1) {
				SerializationExceptionData exceptionData = new SerializationExceptionData();
				exceptionData.setCanIgnore(true);

				throwXmlException(DcSerializationErrorCode.ITEMNOEXIST.getCode(),
						ResManager.loadKDString("试图编辑的节点在现有集合中没有找到。", "DcxmlSerializerReadImplement_6", BOS_DATAENTITY),
						itemElement.getName() + ":" + itemElement.asXML(), exceptionData, null);
			}
		} else if ("remove".equals(action)) {
			// Removal is skipped in locale-only mode; the list is fetched again to remove by the
			// found index.
			if (!getOnlyLocaleValue()) {
				int index = FindItemByOid(property, itemElement, entity, findItemRef);
				if (index >= 0) {
					List list = safeGetList(property, itemElement.getName(), entity);
					list.remove(index);
				} else if (index == -1) {
					SerializationExceptionData exceptionData = new SerializationExceptionData();
					exceptionData.setCanIgnore(true);

					throwXmlException(DcSerializationErrorCode.ITEMNOEXIST.getCode(),
							ResManager.loadKDString("试图删除的节点在现有集合中没有找到。", "DcxmlSerializerReadImplement_7", BOS_DATAENTITY),
							itemElement.asXML(), exceptionData, null);
				}
			}
		} else {
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			exceptionData.setCanIgnore(true);

			throwXmlException(DcSerializationErrorCode.ILLEGALACTION.getCode(),
					String.format(ResManager.loadKDString("不能识别的集合操作符%s", "DcxmlSerializerReadImplement_8", BOS_DATAENTITY),
							action),
					itemElement.getName(), exceptionData, null);
		}
	}

	/**
	 * Items are pushed after their parents, so child objects finish initializing before the
	 * objects that hold them; the stack is empty afterwards.
	 */
	public void EndInitialize() {
		while (_supportInitializeObjects.size() > 0) {
			ISupportInitialize initObj = _supportInitializeObjects.pop();
			initObj.endInit();
		}
	}

	/**
	 * The key comes from the item's runtime type and goes through its string form, so it is
	 * compared the same way as an oid attribute; -1 when that type has no key.
	 */
	private int FindItemIndex(ICollectionProperty property, Element itemElement, Object entity, Object item) {
		ISimpleProperty pk = _binder.getDataEntityType(item).getPrimaryKey();
		if (pk == null) {
			return -1;
		}
		Object pkValue = pk.getValue(item);
		// A null key becomes "", which goes through the empty-oid branch.
		String id = pkValue == null ? "" : pkValue.toString();

		return FindItemByOid(property, itemElement, entity, id, findItemRef);
	}

	/**
	 * The key to match is the item element's "oid" attribute.
	 */
	int FindItemByOid(ICollectionProperty property, Element itemElement, Object entity, RefObject<Object> item) {
		String oid = itemElement.attributeValue("oid");

		return FindItemByOid(property, itemElement, entity, oid, item);
	}

	/**
	 * The oid is converted with the item type's key property, then compared with equals against
	 * each non-null item's key, in list order. If the conversion gave the Long 1001 for oid
	 * "1001", the first item whose key equals 1001 gives its index and fills the holder.
	 */
	private int FindItemByOid(ICollectionProperty property, Element itemElement, Object entity, String oid,
			RefObject<Object> item) {
		if (StringUtils.isEmpty(oid)) {
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			exceptionData.setCanIgnore(true);
			throwXmlException(DcSerializationErrorCode.EMPTYPKVALUE.getCode(),
					String.format(ResManager.loadKDString("试图处理节点%s没有指定oid",
							"DcxmlSerializerReadImplement_9", BOS_DATAENTITY),
							itemElement.getName()),
					itemElement.asXML(), exceptionData, null);
			item.argvalue = null;
			// -2 tells callers the search could not run, as distinct from -1 for not found.
			return -2;
		}

		ISimpleProperty pk = property.getItemType().getPrimaryKey();

		if (pk == null) {
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			// A collection whose item type has no key is reported as a non-ignorable error.
			exceptionData.setCanIgnore(false);

			throwXmlException(DcSerializationErrorCode.UNDEFINEDPRIMARYPROP.getCode(),
					String.format(
							ResManager.loadKDString("需要处理的集合%1$s其元素类型%2$s没有定义主键。",
									"DcxmlSerializerReadImplement_10", BOS_DATAENTITY),
							property.getName(), property.getItemType().getName()),
					itemElement.getName(), exceptionData, null);
			item.argvalue = null;
			return -2;
		}

		Object oidValue = convertFromString(pk, entity, oid);

		List<?> list = safeGetList(property, itemElement.getName(), entity);

		if (list == null) {
			item.argvalue = null;
			return -2;
		}

		for (int i = 0; i < list.size(); i++) {
			item.argvalue = list.get(i);
			if (item.argvalue != null) {
				// Each item's key is read through its own runtime type, which may differ from the
				// declared item type.
				pk = _binder.getDataEntityType(item.argvalue).getPrimaryKey();
				Object pkValue = pk.getValue(item.argvalue);
				if (pkValue == null) {
					// An item without a key value is logged and skipped, and the scan goes on.
					logger.error(item.argvalue + " not found.");
				}
				if (pkValue != null && pkValue.equals(oidValue)) {
					return i;
				}
			}
		}

		// Cleared so callers never see the last item scanned as a match.
		item.argvalue = null;
		return -1;
	}

	/**
	 * The binder maps the element name and all its attributes to a type. If that fails, the
	 * caller's type is used when its bound name matches the element name, ignoring case only if
	 * the binder does; so <field> matches a type bound as "Field" only in that case.
	 */
	IDataEntityType BindToType(Element element, IDataEntityType canUseType) {
		String name = element.getName();
		HashMap<String, String> attributes = new HashMap<String, String>();

		for (Attribute attribute : element.attributes()) {
			attributes.put(attribute.getName(), attribute.getValue());
		}

		IDataEntityType dt = _binder.bindToType(name, attributes);

		if (dt == null && canUseType != null) {
			String canUseTypeName = _binder.bindToName(canUseType);
			boolean isEquals = false;
			if (_binder.isIgnoreCase())
				isEquals = name.equalsIgnoreCase(canUseTypeName);
			else
				isEquals = name.equals(canUseTypeName);

			if (isEquals) {
				dt = canUseType;
			}
		}

		// An unknown type is reported as non-ignorable; if control comes back, ReadElement rejects
		// the null type.
		if (dt == null) {
			SerializationExceptionData exceptionData = new SerializationExceptionData();
			exceptionData.setCanIgnore(false);

			throwXmlException(DcSerializationErrorCode.UNDEFINEDENTITYTYPE.getCode(),
					String.format(ResManager.loadKDString("未能找到%s对应的数据类型，请检查是否Xml中拼写错误。",
							"DcxmlSerializerReadImplement_11", BOS_DATAENTITY),
							name),
					element.asXML(), exceptionData, null);
		}

		return dt;
	}

	private IDataEntityType GetDataEntityType(Object entity) {
		return _binder.getDataEntityType(entity);
	}

	/**
	 * A missing or empty attribute gives the default unchanged; a present one is lower-cased with
	 * English rules, so "EDIT" becomes "edit" whatever the default locale. The asserts only run
	 * with assertions enabled.
	 */
	static String GetAttributeValue(Element propElement, String attName, String defaultValue) {
		assert (propElement != null);
		assert (StringUtils.isNotEmpty(attName));

		String value = propElement.attributeValue(attName);
		if (StringUtils.isEmpty(value)) {
			value = defaultValue;
		} else {
			value = value.toLowerCase(Locale.ENGLISH);
		}

		return value;
	}

	/**
	 * Uses the cache built by the constructor. Each property type gets one action.
	 */
	private ISetValueAction GetSetValueAction(final Class<?> propertyType) {
		ISetValueAction result = null;

		// The stored value is the action after binder wrapping; null is never stored, so a miss
		// always means first use.
		if ((result = _setValueActionsCache.get(propertyType)) == null) {
			result = CreateSetValueAction(propertyType);
			_setValueActionsCache.put(propertyType, result);
		}

		return result;
	}

	/**
	 * 根据属性的具体类型 创建 赋值方法
	 */
	private ISetValueAction CreateSetValueAction(final Class<?> propertyType) {

		// Branch order matters: the full-value LocaleString branch must come before the
		// current-locale one, and the final branch takes every type not matched above.
		ISetValueAction setValueFunc;

		// 简单类型值
		if (String.class.isAssignableFrom(propertyType)) {

			// Strings take the element's text, including any whitespace.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					String strXmlValue = element.getStringValue();
					property.setValue(entity, strXmlValue);
				}
			};
		}
		// 多语言值，要求序列号整个值
		else if (LocaleString.class.isAssignableFrom(propertyType) && _isLocaleValueFull) {
			// The text is a JSON object of locale id to string, merged into the existing value.
			// {"zh-CN":"名称","en-US":"Name"} sets those two items and leaves other languages as
			// they were; blank text leaves the property alone.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					if (StringUtils.isNotBlank(element.getText())) {
						@SuppressWarnings({ "unchecked" })
						Map<String, String> values = (Map<String, String>) SerializationUtils.fromJsonString(element.getText(), Map.class);
						if (values != null) {
							LocaleString val = (LocaleString) property.getValue(entity);

							if (val == null) {
								val = new LocaleString();
								property.setValue(entity, val);
							}
							// 只赋值，不会清空本地化对象
							for (Map.Entry<String, String> o : values.entrySet()) {
								val.setItem(o.getKey(), o.getValue());
							}
						}
					}
				}

			};
		}
		// 多语言值，只反序列化当前语言值
		else if (LocaleString.class.isAssignableFrom(propertyType)) {
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					String strXmlValue = element.getStringValue();
					String lcid = _binder.getLCId();
					
					// With the reset option at zh-CN, the whole value is reset first, so other
					// languages are dropped before the zh-CN text is written.
					if (getResetLoacaleValueBy2052() && ZH_CN.equals(lcid)) {
						property.resetValue(entity);
					}						
					
					LocaleString lv = (LocaleString) property.getValue(entity);

					// A missing value is created under the binder's current locale, and the step
					// below writes the same item again.
					if (lv == null) {
						lv = new LocaleString();
						lv.setItem(_binder.getLCId(), strXmlValue);
						property.setValue(entity, lv);
					}
					// Empty text stores an empty string for the locale rather than removing the
					// item.
					if (StringUtils.isEmpty(strXmlValue)) {
						lv.setItem(lcid, "");
					}
					// 更新本地化对象制定语言项的值
					else {
						lv.setItem(lcid, strXmlValue);
					}
				}
			};
		}

		// 集合类型
		else if (List.class.isAssignableFrom(propertyType)) {
			// Lists are read as a JSON array of maps; blank text leaves the current value.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					if (StringUtils.isNotBlank(element.getText())) {
						property.setValue(entity,
								SerializationUtils.fromJsonStringToList(element.getText(), Map.class));
					}
				}

			};
		} else if (Map.class.isAssignableFrom(propertyType)) {
			// Maps are parsed from JSON into the property's declared type.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					if (StringUtils.isNotBlank(element.getText())) {
						property.setValue(entity, SerializationUtils.fromJsonString(element.getText(), propertyType));
					}
				}

			};
		}

		// 字节流类型
		else if (byte[].class.isAssignableFrom(propertyType)) {
			// Byte array properties are never changed by XML reading.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					// 字节流内容不从XML中读取
				}
			};
		}
		// 枚举类型
		else if (Enum.class.isAssignableFrom(propertyType)) {
			// The enum constant is looked up by its exact name; an unknown name throws an
			// IllegalArgumentException, which the setvalue handler reports.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object obj) {
					try {
						@SuppressWarnings("unchecked")
						Class<Enum> cls = (Class<Enum>) Class.forName(propertyType.getName());
						String strXmlValue = element.getStringValue();
						property.setValue(obj, Enum.valueOf(cls, strXmlValue));
					} catch (ClassNotFoundException e) {
						logger.error(e.getMessage());
					}
				}
			};
		}
		// 基础类型和其他
		else {
			// Every other type is converted from its text by the key conversion also used for oid
			// lookups.
			setValueFunc = new ISetValueAction() {
				public void apply(ISimpleProperty property, Element element, Object entity) {
					String strXmlValue = element.getStringValue();
					Object value = convertFromString(property, entity, strXmlValue);
					property.setValue(entity, value);
				}
			};
		}

		// The binder may replace or wrap the action; a null result is rejected, so the cache never
		// holds null.
		setValueFunc = _binder.bindReadAction(propertyType, setValueFunc);

		if (setValueFunc == null) {
			throw new IllegalArgumentException("BindReadDataAction");
		}

		return setValueFunc;
	}
	
	/**
	 * Each hook pair only does something when the binder implements IMetadataDcXmlLocaleHandler;
	 * otherwise it does nothing.
	 */
	private void beforeReadDtProperties(Element itemElement, IDataEntityType dt, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).beforeReadDtProperties(itemElement, dt, entity);
		}
	}
	
	private void afterReadDtProperties(Element itemElement, IDataEntityType dt, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).afterReadDtProperties(itemElement, dt, entity);
		}
	}
	
	/**
	 * Called once per collection, before its first item is read.
	 */
	private void beforeReadCollectionProperty(Element itemElement, ICollectionProperty property, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).beforeReadCollectionProperty(itemElement, property, entity);
		}
	}

	private void afterReadCollectionProperty(Element propElement, ICollectionProperty property, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).afterReadCollectionProperty(propElement, property, entity);
		}
	}
	
	/**
	 * Called only when the complex element has a child element to read.
	 */
	private void beforeReadComplexProperty(Element itemElement, IComplexProperty property, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).beforeReadComplexProperty(itemElement, property, entity);
		}
	}

	private void afterReadComplexProperty(Element propElement, IComplexProperty property, Object entity) {
		if (this._binder instanceof IMetadataDcXmlLocaleHandler) {
			((IMetadataDcXmlLocaleHandler) this._binder).afterReadComplexProperty(propElement, property, entity);
		}
	}

	class KDPropertyException extends KDException {
		public KDPropertyException(String message) {
			super(message);
		}
	}
}
