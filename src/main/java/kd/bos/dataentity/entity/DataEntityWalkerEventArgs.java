/*
 * Walks a graph of data entities one batch per entity type: for each batch the listener's callback
 * gets an args object with the entities, their count, their type and the property-stack node for
 * the path taken. Complex properties are then followed, unless the listener's option skips them,
 * by grouping referenced entities per property and type, and collection properties by pooling the
 * rows of every entity in the batch; each group is walked recursively. Failures are tagged with
 * the property path and rethrown.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTracer;

/**
 * 实体遍历参数
 */
public final class DataEntityWalkerEventArgs extends EventObject {
	private static final long serialVersionUID = -1310202937538372735L;
	
	private static final String ERROR_CODE = "??????";
	
	private static final String BOS_DATAENTITY = "bos-dataentity";
	
	private int privateCount;
	
	private Iterable<Object> privateDataEntities;
	
	private IDataEntityType privateDataEntityType;
	
	private PropertyStockNode privatePropertyStock;
	
	public DataEntityWalkerEventArgs(Object source){
		super(source);
	}

	/** 
	 获取或设置当前业务实体遍历参数的实体对象数量。
	 
	*/
	public int getCount() {
		return privateCount;
	}

	private void setCount(int value) {
		privateCount = value;
	}

	/** 
	 获取或设置当前业务实体遍历参数的实体对象。
	 
	*/
	public Iterable<Object> getDataEntities() {
		return privateDataEntities;
	}

	private void setDataEntities(Iterable<Object> value) {
		privateDataEntities = value;
	}
	
	public Object[] toArray() {
		// The cast holds for args built by DataEntityWalker, whose batches are always Lists.
		return ((List<Object>)privateDataEntities).toArray();
	}

	/** 
	 获取或设置当前业务实体遍历参数的实体类型。
	 
	*/
	public IDataEntityType getDataEntityType() {
		return privateDataEntityType;
	}

	private void setDataEntityType(IDataEntityType value) {
		privateDataEntityType = value;
	}

	/** 
	 获取或设置当前业务实体遍历参数的上下文对象。
	 
	*/
	public PropertyStockNode getPropertyStock() {
		return privatePropertyStock;
	}

	private void setPropertyStock(PropertyStockNode value) {
		privatePropertyStock = value;
	}

	/** 
	 对象图遍历，包含复杂属性及集合属性
	 
	 @param dataEntities 待遍历数据实体
	 @param dt 数据实体类型
	 @param callback 业务实体遍历回调函数集合
	
	*/
	public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt, DataEntityWalkerListner callback, boolean onlyDbProperty) {
		if (dataEntities == null)
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体dataEntities不能为空！", "DataEntityWalkerEventArgs_0", BOS_DATAENTITY)); 
		if (dt == null)
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体类型dt不能为空！", "DataEntityWalkerEventArgs_1", BOS_DATAENTITY));
		if (callback == null)
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:回调函数callback不能为空！", "DataEntityWalkerEventArgs_2", BOS_DATAENTITY));
		List<Object> list = new ArrayList();
		list.addAll(dataEntities);

		PropertyStockNode propertyStack = new PropertyStockNode(dt);
		DataEntityWalker(list, dt, callback, propertyStack, onlyDbProperty);
	}

	/** 
	 实体树遍历
	 
	 @param dataEntities 待遍历的实体数组
	 @param dt 数据实体类型
	 @param callback 事件接口
	 @param propertyStack 属性栈
	
	*/
	private static void DataEntityWalker(List<Object> dataEntities, IDataEntityType dt, DataEntityWalkerListner callback, PropertyStockNode propertyStack, boolean onlyDbProperty) {
		// An empty batch ends this branch without a callback, so a collection property with no
		// rows on any entity produces no event.
		if (dataEntities.size() == 0)
			return;
		// With onlyDbProperty set, a type marked as ignored by the database stops the walk for it
		// and everything below it.
		if ((onlyDbProperty) && (dt.isDbIgnore()))
			return;
		PropertyStockNode nextPropStcok = null;
		try {
			DataEntityWalkerEventArgs walkerArgs = new DataEntityWalkerEventArgs(dataEntities);
			walkerArgs.setCount(dataEntities.size());
			walkerArgs.setDataEntities(dataEntities);
			walkerArgs.setDataEntityType(dt);
			walkerArgs.setPropertyStock(propertyStack);
			
			callback.callback(walkerArgs);
			// The option is requested after the callback, so the callback can decide it; a null
			// option walks complex properties as usual.
			DataEntityWalkerOption option = callback.getOption(walkerArgs);
			if ((option == null) || (!option.isIgoreComplexProperty()))
				for (IComplexProperty cpx : dt.getProperties().getComplexProperties(onlyDbProperty))
				{
					Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> mapTemps = cpx.getDataEntityWalkerItems(dataEntities);
					for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet()) {
						nextPropStcok = propertyStack.CreateNextNode(tempEntry.getKey().item1, tempEntry.getKey().item2);
						DataEntityWalker(tempEntry.getValue(), tempEntry.getKey().item2, callback, nextPropStcok, onlyDbProperty);
					}
				}
			// Collection properties are walked even when the option skips complex properties.
			for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
				nextPropStcok = propertyStack.CreateNextNode(colp);
				List<Object> temp = new ArrayList<>();
				for (Object item : dataEntities) {
					// Each entity's value for the property is cast to a Collection, and the rows
					// from all entities are pooled into one batch of the item type.
					temp.addAll((Collection<? extends Object>) colp.getValue(item));
				}
				DataEntityWalker(temp, colp.getItemType(), callback, nextPropStcok, onlyDbProperty);
			}
		}
		catch (RuntimeException e)
		{ 
			// Example: a root node for type Order has no Previous and yields "Order"; its child
			// node for property entries yields "Order.entries", so the tags read
			// "Order.entries.dt" and "Order.entries.datas".
			String propPath = getPropertyPath(propertyStack);
			EntityTracer.addLocaleTag(propPath + ".dt", dt);
			EntityTracer.addLocaleTag(propPath + ".datas", dataEntities);
			EntityTracer.throwException(e);

			// Rethrows the original exception in case the tracer call returns; since each
			// recursive level has its own catch, an error deep in the graph can be tagged again on
			// the way up.
			throw e;
		}
	}
	/** 
	 返回当前实体上下文属性名
	
	*/
	private static String getPropertyPath(PropertyStockNode propStock)
	{
		if (propStock == null) {
			return "none";
		}
		if (propStock.DataEntityType != null)
		{
			if (propStock.Previous == null)
				return propStock.DataEntityType.getName();
			if (propStock.Property != null) {
				return getPropertyPath(propStock.Previous) + "." + propStock.Property.getName();
			}
			return getPropertyPath(propStock.Previous) + "." + propStock.DataEntityType.getName();
		}

		// Nodes without a data entity type fall back to the node's own path text.
		return propStock.getPropertyPath();
 	}
	
	static class DataEntityBinder implements IDataEntityBinder{
		@Override
		public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
			// DynamicLocaleProperty values are always serialized; other properties follow the
			// binder interface's default rule.
			if(prop instanceof DynamicLocaleProperty) {
				return true;
			}
			return IDataEntityBinder.super.isSerializProperty(prop, option);
		}
	}

}
