/*
 * Serializes a data entity into an XML string with dom4j, either as a full snapshot or as a diff
 * against a base entity. Serialize creates the document, and WriteObject recursively adds one
 * element per entity. WriteObject then sends each property to a simple, complex or collection
 * writer, and the complex and collection writers recurse back into WriteObject. When shouldCompare
 * holds for the type and base, only values that differ from the base are written, and action and
 * oid attributes mark set-null, reset, edit and remove. Otherwise every serializable property is
 * written. The serObjRef and isCDataRef fields are scratch slots shared by all recursive calls.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.DefaultSyncFunction;
import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;

final class DcxmlSerializerWriteImplement extends DcSerializerWrite {
	/**
	 * Passed to OutputFormat.setNewlines when Serialize builds its writer.
	 */
	private boolean newlines;

	public boolean isNewlines() {
		return newlines;
	}

	public void setNewlines(boolean newlines) {
		this.newlines = newlines;
	}

	/**
	 * Out-parameter slot that WriteObjectElement fills with the element it creates; WriteObject
	 * reads it at once, because nested calls overwrite it.
	 */
	private RefObject<Element> serObjRef = new RefObject<>();
	/**
	 * Reset to false before each convertToString call that receives it, then read afterwards to
	 * choose a CDATA section over plain text.
	 */
	private RefObject<Boolean> isCDataRef = new RefObject<>(false);
	/**
	 * Passed to OutputFormat.setIndent when Serialize builds its writer.
	 */
	private boolean indent;

	public boolean isIndent() {
		return indent;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public DcxmlSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty,
			boolean isLocaleValueFull) {
		super(binder, serializeComplexProperty, isLocaleValueFull);
		// Text trimming starts on, and Serialize copies it into the output format.
		this.isXmlTrimText = true;
	}

	/**
	 * Builds an empty document, lets WriteObject add the root with no list action, and writes it
	 * through DcXMLWriter into a StringWriter. An IOException is rethrown as OrmException. The
	 * StringWriter still returns its text after close.
	 */
	@Override
	public final String Serialize(IDataEntityType dt, Object currentEntity, Object baseEntity) {
		Writer writer = new StringWriter();
		OutputFormat format = new OutputFormat();
		format.setIndent(indent);
		format.setNewlines(newlines);
		format.setTrimText(this.isXmlTrimText);
		DcXMLWriter xmlWrite = new DcXMLWriter(writer, format);
		xmlWrite.setXmlWriterContext(super.xmlWriterContext);
		try {
			Document xmlDoc = DocumentHelper.createDocument();
			this.WriteObject(xmlDoc, dt, currentEntity, baseEntity, null);
			xmlWrite.write(xmlDoc);
			writer.close();
			xmlWrite.close();
		} catch (IOException e) {
			throw new OrmException("Serialize.XMLWrite", e.getMessage(), e);
		}
		return writer.toString();
	}

	/**
	 * Recursive core that adds the entity's element under the parent and fills it with property
	 * elements; it returns that element so callers can check whether anything was written into it.
	 */
	private Element WriteObject(Branch parentElement, IDataEntityType currentEntityType, Object currentEntity,
			Object baseEntity, DcAction action) {
		if (currentEntity == null) {
			throw new IllegalArgumentException("currentEntity");
		}

		Element serObj = null;
		// The binder may swap in the entity's runtime type, so the returned type, not the
		// argument, drives the property loop.
		currentEntityType = this.WriteObjectElement(parentElement, currentEntityType, currentEntity, baseEntity, action,
				serObjRef);
		serObj = serObjRef.argvalue;
		// Diff mode: each writer compares the current value with the base value of the same
		// property.
		if (shouldCompare(currentEntityType, baseEntity)) {
			// In diff mode a primitive type adds only its bare element, with no properties and no
			// custom properties.
			if ((currentEntityType.getFlag() != DataEntityTypeFlag.Primitive)) {
				for (IDataEntityProperty p : currentEntityType.getProperties()) {
					// When the binder limits output to database properties, properties marked as
					// ignored by the database are skipped.
					if (_binder.getOnlyDbProperty() && p.isDbIgnore()) {
						continue;
					}
					// Simple properties are checked first. When complex serialization is off, a
					// complex property falls through to the collection check and is written only
					// if it also implements ICollectionProperty.
					ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
					if (sp != null) {
						this.WriteSimpleProperties(serObj, sp, currentEntity, baseEntity);
					} else {
						IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty) p : null;
						if (cpx != null && _serializeComplexProperty) {
							this.WriteComplexProperties(serObj, cpx, currentEntity, baseEntity);
						} else {
							ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty) p : null;
							if (cp != null) {
								this.WriteCollectionProperties(serObj, cp, currentEntityType, currentEntity,
										baseEntity);
							}
						}
					}
				}
				_binder.writeCustomXmlProperties(serObj, currentEntity, baseEntity);
			}
		} else {
			if (currentEntityType.getFlag() == DataEntityTypeFlag.Primitive) {
				this.WritePrimitiveObject(currentEntityType, currentEntity);
			} else {
				for (IDataEntityProperty p : currentEntityType.getProperties()) {
					if (_binder.getOnlyDbProperty() && p.isDbIgnore()) {
						continue;
					}
					ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
					if (sp != null) {
						this.WriteSimpleProperties_S(serObj, sp, currentEntity);
					} else {
						IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty) p : null;
						if (cpx != null && _serializeComplexProperty) {
							this.WriteComplexProperties_S(serObj, cpx, currentEntity);
						} else {
							ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty) p : null;
							if (cp != null) {
								this.WriteCollectionProperties_S(serObj, cp, currentEntity);
							}
						}
					}
				}
			}
			// Unlike diff mode, snapshot mode calls the binder's custom writer even for primitive
			// types.
			_binder.writeCustomXmlProperties(serObj, currentEntity, baseEntity);
		}

		return serObj;
	}

	private void WritePrimitiveObject(IDataEntityType dt, Object value) {

	}

	/**
	 * Creates the element, copies the binder's attributes onto it and, for list actions other than
	 * add, writes action and oid, the primary key as a string. It returns the type that was
	 * actually used.
	 */
	private IDataEntityType WriteObjectElement(Branch parentElement, IDataEntityType dt, Object entity,
			Object baseEntity, DcAction action, RefObject<Element> serObjRef) {
		// 当dt为DynamicObject时，需要根据其继承关系，把entity的真实的DT绑定给dc对象，而不是只拿外面传入的DT
		IDataEntityType newDt = _binder.getDataEntityType(entity);
		if (newDt != null && !newDt.equals(dt)) {
			dt = newDt;
		}

		Element serObj = parentElement.addElement(_binder.bindToNameWithEntity(dt, entity));
		if (dt == null) {
			throw new ORMDesignException("??????", String.format(
					ResManager.loadKDString("实体%s必须实现IDataEntityBase才能进行序列化操作。", "DcxmlSerializerWriteImplement_0",
							SubSystemType.BOS), entity.getClass().getName()));
		}
		serObjRef.argvalue = serObj;

		// A null map means no extra attributes.
		Map<String, String> attributes = _binder.getDataEntityAttributes(entity);

		if (attributes != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				serObj.addAttribute(entry.getKey(), entry.getValue());
			}
		}

		// pkValue stays null when the type has no key or the key value is null.
		ISimpleProperty pk = dt.getPrimaryKey();
		String pkValue = null;
		if (pk != null) {
			Object pkTemp = pk.getValue(entity);
			if (pkTemp != null) {
				pkValue = convertToString(pk, entity, pkTemp);
			}
		}

		// An entity with no base and no action counts as an add, and an add never carries action
		// or oid attributes.
		if (baseEntity == null && action == null) {
			action = DcAction.ListAction_Add;
		}
		// For example, an edit called from a collection sync produces an element with action set
		// to the edit name and oid set to the key string, so the reader can find the existing
		// item.
		if (action != null && !DcAction.ListAction_Add.equals(action)) {
			serObj.addAttribute("action", action.getActionName());
			// This check runs only when JVM assertions are enabled.
			assert (StringUtils.isNotEmpty(pkValue));
			serObj.addAttribute("oid", pkValue);
		}

		return dt;
	}

	/**
	 * Compares the current and base values with the equality function for the property type; when
	 * they are equal, no element is written at all.
	 */
	private void WriteSimpleProperties(Element serObj, ISimpleProperty property, Object currentEntity,
			Object baseEntity) {
		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);

		IBindEqualsFunc equalsFunc = getEqualsFunc(property.getPropertyType());

		if (!equalsFunc.equals(currentValue, baseValue)) {
			Element propElement = serObj.addElement(property.getName());

			// For example, base "A" and current null give an element carrying only the set-null
			// action. A value that should not be serialized, with default values off, gets the
			// reset action instead.
			if (currentValue == null) {
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			} else if (!(_binder.isSerializeDefaultValue() || property.shouldSerializeValue(currentEntity))) {
				propElement.addAttribute("action", DcAction.PropertyAction_Reset.getActionName());
			} else {
				isCDataRef.argvalue = false;
				String valueToString = null;
				// Locale values become full JSON only when full locale output is on; otherwise
				// convertToString produces them.
				if (currentValue instanceof ILocaleValue) {
					valueToString = _isLocaleValueFull ? SerializationUtils.toJsonString(currentValue)
							: this.convertToString(property, currentEntity, currentValue, isCDataRef);
				} else if (currentValue instanceof Map || currentValue instanceof List) {
					valueToString = SerializationUtils.toJsonString(currentValue);
				} else {
					valueToString = this.convertToString(property, currentEntity, currentValue, isCDataRef);
				}
				// A null conversion result is written as empty content, so the element still
				// exists and states a value.
				if (isCDataRef.argvalue) {
					propElement.addCDATA(valueToString == null ? "" : valueToString);
				} else {
					propElement.addText(valueToString == null ? "" : valueToString);
				}
			}
		}
	}

	/**
	 * Snapshot form of the simple writer: it writes the current value with no comparison.
	 */
	private void WriteSimpleProperties_S(Element serObj, ISimpleProperty property, Object entity) {
		// The binder gets the first chance; true means it has already written the property.
		if (_binder.writeSimpleProperty(serObj, property, entity)) {
			return;
		}

		if (!(_binder.isSerializeDefaultValue() || property.shouldSerializeValue(entity))) {
			return;
		}

		Element propElement = serObj.addElement(property.getName());
		Object value = property.getValue(entity);
		if (null == value) {
			propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
		} else {
			isCDataRef.argvalue = false;
			String valueToString;
			// Without full locale output, only the item for the binder's locale id is written, not
			// the whole set of translations.
			if (value instanceof ILocaleValue && _isLocaleValueFull) {
				valueToString = SerializationUtils.toJsonString(value);
			} else if (value instanceof ILocaleValue) {
				valueToString = this.convertToString(property, entity, ((ILocaleValue) value).getItem(_binder.getLCId()),
						isCDataRef);
				valueToString = valueToString == null ? "" : valueToString;
			} else if (value instanceof Map || value instanceof List) {
				valueToString = SerializationUtils.toJsonString(value);
			} else {
				valueToString = this.convertToString(property, entity, value, isCDataRef);
				valueToString = valueToString == null ? "" : valueToString;
			}
			if (isCDataRef.argvalue) {
				propElement.addCDATA(valueToString);
			} else {
				propElement.addText(valueToString);
			}
		}
	}

	/**
	 * Both null writes nothing; current null with a base value writes set-null. Otherwise the
	 * nested entity is diffed, and the wrapper is removed when the child element gained no
	 * sub-elements. Attributes alone don't count.
	 */
	private void WriteComplexProperties(Element serObj, IComplexProperty property, Object currentEntity,
			Object baseEntity) {
		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);

		if (currentValue == null) {
			if (baseValue != null) {
				Element propElement = serObj.addElement(property.getName());
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
		} else {
			Element propElement = serObj.addElement(property.getName());
			Element childElement = this.WriteObject(propElement, property.getComplexType(), currentValue, baseValue,
					null);
			if (childElement.elements().size() == 0) {
				serObj.remove(propElement);
			}
		}
	}

	/**
	 * Three cases. A null current list over a base gives set-null. A null base writes every item
	 * as an add. Two lists are synced item by item into edit, add and remove elements.
	 */
	private void WriteCollectionProperties(Element serObj, ICollectionProperty property,
			IDataEntityType currentEntityType, Object currentEntity, Object baseEntity) {
		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);

		if (currentValue == null) {
			if (baseValue != null) {
				Element propElement = serObj.addElement(property.getName());

				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
		} else if (baseValue == null) {
			this.WriteCollectionProperty(serObj, property, currentValue);
		} else {
			// Builds the message prefix lazily, so the localized text is loaded only when an error
			// is thrown or an item comparison uses it.
			ISupplier<String> getMessage = new ISupplier<String>() {
				public String get() {
					return String.format(
							ResManager.loadKDString("在序列化对象%1$s的集合属性%2$s时，",
									"DcxmlSerializerWriteImplement_1", SubSystemType.BOS),
							currentEntityType.getName(), property.getName());
				}
			};

			// Both values must be Lists; any other collection type fails here with an
			// OrmException.
			List<Object> currentList = currentValue instanceof List ? (List<Object>) currentValue : null;
			if (currentList == null) {
				throw new OrmException("WriteCollectionProperties",
						String.format(ResManager.loadKDString("%1$s发现其(当前列表)属性的返回类型%2$s不支持IEnumerable接口。",
								"DcxmlSerializerWriteImplement_2", SubSystemType.BOS), getMessage.get(),
								property.getPropertyType().getName()));
			}
			List<Object> baseList = baseValue instanceof List ? (List<Object>) baseValue : null;
			if (baseList == null) {
				throw new OrmException("WriteCollectionProperties",
						String.format(ResManager.loadKDString("%1$s发现其（基列表）属性的返回类型%2$s不支持IEnumerable接口。",
								"DcxmlSerializerWriteImplement_3", SubSystemType.BOS), getMessage.get(),
								property.getPropertyType().getName()));
			}

			Element propElement = serObj.addElement(property.getName());
			// Sync callbacks. Items are matched through listItemEquatable. Matched pairs become
			// edit elements, and unmatched current items become adds. Base items are passed to
			// remove. create returns the item itself.
			IListSyncFunction<Object, Object> syncFunc = new DefaultSyncFunction<Object, Object>() {

				@Override
				public boolean equals(Object s, Object t) {
					return DcxmlSerializerWriteImplement.this.listItemEquatable(currentList, baseList, s, t, getMessage);
				}

				@Override
				public void update(Object s, Object t) {
					DcxmlSerializerWriteImplement.this.WriteEditObject(propElement, property.getItemType(), s, t);
				}

				@Override
				public void add(List<Object> col, Object item) {
					DcxmlSerializerWriteImplement.this.WriteAddObject(propElement, property.getItemType(), item);
				}

				@Override
				public Object create(Object o) {
					return o;
				}

				@Override
				public void remove(List<Object> col, Object item, int index) {
					DcxmlSerializerWriteImplement.this.WriteRemoveObject(propElement, item);
				}
			};
			// The wrapper is dropped when the sync wrote no add, edit or remove element, that is,
			// when the list is unchanged.
			ListSync.Sync(currentList, baseList, syncFunc, true);
			if (propElement.elements().size() == 0) {
				serObj.remove(propElement);
			}
		}
	}

	/**
	 * Writes a diff element marked as an edit. It is removed again when no property changed,
	 * because the action and oid attributes alone don't count.
	 */
	private void WriteEditObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity,
			Object baseEntity) {
		Element val = WriteObject(parentElement, currentEntityType, currentEntity, baseEntity,
				DcAction.ListAction_Edit);
		if (!this.IsNeedWrite(val)) {
			parentElement.remove(val);
		}
	}

	private boolean IsNeedWrite(Element val) {
		return val.elements().size() > 0;
	}

	private void WriteAddObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity) {
		WriteObject(parentElement, currentEntityType, currentEntity, null, DcAction.ListAction_Add);
	}

	/**
	 * A remove element carries only the action and the item's key as oid. Its type and name come
	 * from the removed item itself.
	 */
	private void WriteRemoveObject(Element parentElement, Object t) {
		IDataEntityType dt = _binder.getDataEntityType(t);
		ISimpleProperty pk = dt.getPrimaryKey();

		Element item = parentElement.addElement(_binder.bindToName(dt));
		item.addAttribute("action", DcAction.ListAction_Remove.getActionName());
		item.addAttribute("oid", this.convertToString(pk, t, pk.getValue(t)));

	}

	private void WriteCollectionProperties_S(Element serObj, ICollectionProperty property, Object entity) {
		this.WriteCollectionProperty(serObj, property, property.getValue(entity));
	}

	/**
	 * A non-List or empty value writes nothing, not even the property element. Each item is
	 * written as an add with a null base.
	 */
	private void WriteCollectionProperty(Element serObj, ICollectionProperty property, Object value) {
		List<?> listValue = value instanceof List ? (List<?>) value : null;
		if (listValue != null && listValue.size() > 0) {
			Element propElement = serObj.addElement(property.getName());

			for (Object item : listValue) {
				this.WriteObject(propElement, property.getItemType(), item, null, DcAction.ListAction_Add);
			}
		}
	}

	/**
	 * Snapshot form of the complex writer: a null value is skipped, and a nested entity that
	 * yields no sub-elements is removed with its wrapper.
	 */
	private void WriteComplexProperties_S(Element serObj, IComplexProperty property, Object entity) {
		Object value = property.getValue(entity);
		if (value != null) {
			Element propElement = serObj.addElement(property.getName());

			Element el = this.WriteObject(propElement, property.getComplexType(), value, null, null);
			if (el.elements().size() == 0) {
				serObj.remove(propElement);
			}
		}
	}
}
