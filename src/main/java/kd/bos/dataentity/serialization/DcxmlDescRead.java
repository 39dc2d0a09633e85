/*
 * Turns a diff XML into a readable change log without applying it. ReadElement takes the type from
 * the base entity, or binds it from the element name. It then sends each property element to the
 * simple, complex or collection handler, which recurse through complex values and edited rows.
 * Each change goes to the plugin with its action, old value and new text, and the non-blank
 * answers are joined in desc. A separate DcxmlSerializerReadImplement serves only for binding and
 * row lookup, while errors go through this reader's binder.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Element;

/**
 * 差异XML描述读取：按差异XML遍历基准实体，把每处变化交给插件写成文字。基准实体不被修改。
 */
final class DcxmlDescRead extends DcSerializerReader {
	private static final String BOS_DATAENTITY = "bos-dataentity";
	/**
	 * The action a simple property element has when it carries no action attribute; it has no
	 * DcAction constant.
	 */
	private static final String SETVALUE = "setvalue";

	private final IDcDescReadPlugin plugin;
	/** Binds element names to types and finds rows by oid for this walk. */
	private final DcxmlSerializerReadImplement reader;
	private final StringBuilder desc = new StringBuilder();

	public DcxmlDescRead(DcBinder binder, IDcDescReadPlugin plugin) {
		super(binder, false);
		this.plugin = plugin;
		// Shares this reader's binder, so names bind the same way in both.
		this.reader = new DcxmlSerializerReadImplement(binder, false);
	}

	/** One line per described change, in document order. */
	public String getDesc() {
		return desc.toString();
	}

	/**
	 * Walks the element against the base entity. Without a base the type is bound from the
	 * element name, as the reader does.
	 */
	public void ReadElement(Element element, IDataEntityType dt, Object baseEntity) {
		// The passed type matters only when there is no base entity; a base entity's own type
		// always wins.
		dt = baseEntity != null ? _binder.getDataEntityType(baseEntity) : reader.BindToType(element, dt);
		// Primitive types have no properties to walk.
		if (dt == null || dt.getFlag() == DataEntityTypeFlag.Primitive) {
			return;
		}
		for (Element propElement : element.elements()) {
			IDataEntityProperty property = dt.getProperties().get(propElement.getName());
			// Same order as the reader: simple, then complex, then collection. Elements that
			// name no property are the binder's custom data and have nothing to describe.
			if (property instanceof ISimpleProperty) {
				readSimpleProperty((ISimpleProperty) property, propElement, baseEntity);
			} else if (property instanceof IComplexProperty) {
				readComplexProperty((IComplexProperty) property, propElement, baseEntity);
			} else if (property instanceof ICollectionProperty) {
				readCollectionProperty((ICollectionProperty) property, propElement, baseEntity);
			}
		}
	}

	private void readSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
		// Example: <qty>5</qty> without an action is a setvalue with new text "5"; setnull and
		// reset pass null as new text.
		String action = getAction(propElement, SETVALUE);
		if (SETVALUE.equals(action) || DcAction.PropertyAction_SetNull.getActionName().equals(action)
				|| DcAction.PropertyAction_Reset.getActionName().equals(action)) {
			addDesc(entity, property, action, SETVALUE.equals(action) ? propElement.getStringValue() : null);
		} else {
			illegalAction(action, propElement);
		}
	}

	private void readComplexProperty(IComplexProperty property, Element propElement, Object entity) {
		// A complex element without an action is an edit of the nested value.
		String action = getAction(propElement, DcAction.ListAction_Edit.getActionName());
		boolean edit = DcAction.ListAction_Edit.getActionName().equals(action);
		if (edit && !propElement.elements().isEmpty()) {
			// Only the first child is walked; when the base value is null, the child's type is
			// bound from its name.
			ReadElement(propElement.elements().get(0), property.getComplexType(),
					entity == null ? null : property.getValue(entity));
		} else if (edit || DcAction.PropertyAction_SetNull.getActionName().equals(action)) {
			// An edit without a child element sets the value to null, as the reader does.
			addDesc(entity, property, DcAction.PropertyAction_SetNull.getActionName(), null);
		} else {
			illegalAction(action, propElement);
		}
	}

	private void readCollectionProperty(ICollectionProperty property, Element propElement, Object entity) {
		// The collection element and each of its rows default to add.
		String action = getAction(propElement, DcAction.ListAction_Add.getActionName());
		if (DcAction.PropertyAction_SetNull.getActionName().equals(action)
				|| DcAction.ListAction_Clear.getActionName().equals(action)) {
			// setnull and clear describe the whole collection, so its row elements are not looked
			// at.
			addDesc(entity, property, action, null);
			return;
		}
		for (Element itemElement : propElement.elements()) {
			action = getAction(itemElement, DcAction.ListAction_Add.getActionName());
			if (DcAction.ListAction_Add.getActionName().equals(action)) {
				// An added row has no base row, so old value is null and new value is the row's
				// key text, which is null when the item type has no key or the element lacks that
				// child.
				ISimpleProperty pk = property.getItemType().getPrimaryKey();
				desc(plugin.getChangeDesc(entity, property, action, null,
						pk == null ? null : itemElement.elementText(pk.getName())));
			} else if (DcAction.ListAction_Edit.getActionName().equals(action)) {
				Object row = findRow(property, itemElement, entity);
				// A missing row was already reported by findRow and is skipped.
				if (row != null) {
					ReadElement(itemElement, property.getItemType(), row);
				}
			} else if (DcAction.ListAction_Remove.getActionName().equals(action)) {
				Object row = findRow(property, itemElement, entity);
				if (row != null) {
					desc(plugin.getChangeDesc(entity, property, action, row, null));
				}
			} else {
				illegalAction(action, itemElement);
			}
		}
	}

	private void addDesc(Object entity, IDataEntityProperty property, String action, String newValue) {
		// Without a base entity the old value is null as well.
		desc(plugin.getChangeDesc(entity, property, action, entity == null ? null : property.getValue(entity),
				newValue));
	}

	private void desc(String text) {
		// Null or blank plugin text leaves a change out; the first kept line gets no leading
		// newline.
		if (StringUtils.isNotBlank(text)) {
			if (desc.length() > 0) {
				desc.append('\n');
			}
			desc.append(text);
		}
	}

	/**
	 * The base row whose primary key equals the element's oid, found as the reader finds it. A
	 * row that is not there is reported too; every failure gives null.
	 */
	private Object findRow(ICollectionProperty property, Element itemElement, Object entity) {
		RefObject<Object> row = new RefObject<>();
		// No base entity counts as not found, the same as the -1 result.
		if ((entity == null ? -1 : reader.FindItemByOid(property, itemElement, entity, row)) == -1) {
			SerializationExceptionData data = new SerializationExceptionData();
			data.setCanIgnore(true);
			throwXmlException(DcSerializationErrorCode.ITEMNOEXIST.getCode(),
					ResManager.loadKDString("试图处理的节点在现有集合中没有找到。", "DcxmlDescRead_0", BOS_DATAENTITY),
					itemElement.asXML(), data, null);
		}
		// Also reached after an ignorable failure, so callers test for null.
		return row.argvalue;
	}

	private void illegalAction(String action, Element element) {
		SerializationExceptionData data = new SerializationExceptionData();
		// Ignorable, so the rest of the diff is still described when the binder drops the error.
		data.setCanIgnore(true);
		throwXmlException(DcSerializationErrorCode.ILLEGALACTION.getCode(),
				String.format(ResManager.loadKDString("不能识别的属性操作符%s", "DcxmlSerializerReadImplement_5",
						BOS_DATAENTITY), action),
				element.getName(), data, null);
	}

	private static String getAction(Element element, String defaultValue) {
		return DcxmlSerializerReadImplement.GetAttributeValue(element, "action", defaultValue);
	}
}
