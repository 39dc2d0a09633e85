package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 差异XML描述读取：按差异XML遍历基准实体，把每处变化交给插件写成文字。基准实体不被修改。
 */
final class DcxmlDescRead extends DcSerializerReader {
	private static final String BOS_DATAENTITY = "bos-dataentity";
	private static final String SETVALUE = "setvalue";

	private final IDcDescReadPlugin plugin;
	private final StringBuilder desc = new StringBuilder();

	public DcxmlDescRead(DcBinder binder, IDcDescReadPlugin plugin) {
		super(binder, false);
		this.plugin = plugin;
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
		dt = baseEntity != null ? _binder.getDataEntityType(baseEntity) : bindToType(element, dt);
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
		String action = getAction(propElement, SETVALUE);
		if (SETVALUE.equals(action) || DcAction.PropertyAction_SetNull.getActionName().equals(action)
				|| DcAction.PropertyAction_Reset.getActionName().equals(action)) {
			addDesc(entity, property, action, SETVALUE.equals(action) ? propElement.getStringValue() : null);
		} else {
			illegalAction(action, propElement);
		}
	}

	private void readComplexProperty(IComplexProperty property, Element propElement, Object entity) {
		String action = getAction(propElement, DcAction.ListAction_Edit.getActionName());
		boolean edit = DcAction.ListAction_Edit.getActionName().equals(action);
		if (edit && !propElement.elements().isEmpty()) {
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
		String action = getAction(propElement, DcAction.ListAction_Add.getActionName());
		if (DcAction.PropertyAction_SetNull.getActionName().equals(action)
				|| DcAction.ListAction_Clear.getActionName().equals(action)) {
			addDesc(entity, property, action, null);
			return;
		}
		for (Element itemElement : propElement.elements()) {
			action = getAction(itemElement, DcAction.ListAction_Add.getActionName());
			if (DcAction.ListAction_Add.getActionName().equals(action)) {
				ISimpleProperty pk = property.getItemType().getPrimaryKey();
				desc(plugin.getChangeDesc(entity, property, action, null,
						pk == null ? null : itemElement.elementText(pk.getName())));
			} else if (DcAction.ListAction_Edit.getActionName().equals(action)) {
				Object row = findRow(property, itemElement, entity);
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
		desc(plugin.getChangeDesc(entity, property, action, entity == null ? null : property.getValue(entity),
				newValue));
	}

	private void desc(String text) {
		if (StringUtils.isNotBlank(text)) {
			if (desc.length() > 0) {
				desc.append('\n');
			}
			desc.append(text);
		}
	}

	/**
	 * The base row whose primary key equals the element's oid. Every failure (no oid, no
	 * primary key, no list, no such row) is reported and gives null.
	 */
	private Object findRow(ICollectionProperty property, Element itemElement, Object entity) {
		String oid = itemElement.attributeValue("oid");
		SerializationExceptionData data = new SerializationExceptionData();
		if (StringUtils.isEmpty(oid)) {
			data.setCanIgnore(true);
			throwXmlException(DcSerializationErrorCode.EMPTYPKVALUE.getCode(),
					String.format(ResManager.loadKDString("试图处理节点%s没有指定oid", "DcxmlSerializerReadImplement_9",
							BOS_DATAENTITY), itemElement.getName()),
					itemElement.asXML(), data, null);
			return null;
		}
		ISimpleProperty pk = property.getItemType().getPrimaryKey();
		if (pk == null) {
			data.setCanIgnore(false);
			throwXmlException(DcSerializationErrorCode.UNDEFINEDPRIMARYPROP.getCode(),
					String.format(ResManager.loadKDString("需要处理的集合%1$s其元素类型%2$s没有定义主键。",
							"DcxmlSerializerReadImplement_10", BOS_DATAENTITY), property.getName(),
							property.getItemType().getName()),
					itemElement.getName(), data, null);
			return null;
		}
		List<?> list = entity == null ? null : safeGetList(property, itemElement.getName(), entity);
		if (list != null) {
			Object oidValue = convertFromString(pk, entity, oid);
			for (Object row : list) {
				if (row != null && oidValue.equals(_binder.getDataEntityType(row).getPrimaryKey().getValue(row))) {
					return row;
				}
			}
		}
		data.setCanIgnore(true);
		throwXmlException(DcSerializationErrorCode.ITEMNOEXIST.getCode(),
				ResManager.loadKDString("试图处理的节点在现有集合中没有找到。", "DcxmlDescRead_0", BOS_DATAENTITY),
				itemElement.asXML(), data, null);
		return null;
	}

	private IDataEntityType bindToType(Element element, IDataEntityType canUseType) {
		String name = element.getName();
		Map<String, String> attributes = new HashMap<>();
		for (Attribute attribute : element.attributes()) {
			attributes.put(attribute.getName(), attribute.getValue());
		}
		IDataEntityType dt = _binder.bindToType(name, attributes);
		if (dt == null && canUseType != null) {
			String canUseTypeName = _binder.bindToName(canUseType);
			if (_binder.isIgnoreCase() ? name.equalsIgnoreCase(canUseTypeName) : name.equals(canUseTypeName)) {
				dt = canUseType;
			}
		}
		if (dt == null) {
			SerializationExceptionData data = new SerializationExceptionData();
			data.setCanIgnore(false);
			throwXmlException(DcSerializationErrorCode.UNDEFINEDENTITYTYPE.getCode(),
					String.format(ResManager.loadKDString("未能找到%s对应的数据类型，请检查是否Xml中拼写错误。",
							"DcxmlSerializerReadImplement_11", BOS_DATAENTITY), name),
					element.asXML(), data, null);
		}
		return dt;
	}

	private void illegalAction(String action, Element element) {
		SerializationExceptionData data = new SerializationExceptionData();
		data.setCanIgnore(true);
		throwXmlException(DcSerializationErrorCode.ILLEGALACTION.getCode(),
				String.format(ResManager.loadKDString("不能识别的属性操作符%s", "DcxmlSerializerReadImplement_5",
						BOS_DATAENTITY), action),
				element.getName(), data, null);
	}

	/** A missing or empty action gives the default; others are compared in lower case. */
	private static String getAction(Element element, String defaultValue) {
		String value = element.attributeValue("action");
		return StringUtils.isEmpty(value) ? defaultValue : value.toLowerCase(Locale.ENGLISH);
	}
}
