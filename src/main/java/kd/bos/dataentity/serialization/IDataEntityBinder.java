/*
 * Filter an implementation may override per property to change what ordinal serialization
 * includes; the default looks only at the property's kind and the option.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按序号序列化实体时的绑定器；所有方法都有缺省实现
 */
public interface IDataEntityBinder {

	/**
	 * Complex properties are written only with includeComplexProperty, collection properties
	 * only with includeCollectionProperty; simple properties always.
	 */
	default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
		if (prop instanceof IComplexProperty) {
			return option.isIncludeComplexProperty();
		}
		if (prop instanceof ICollectionProperty) {
			return option.isIncludeCollectionProperty();
		}
		// Any property that is neither complex nor collection ends up here.
		return true;
	}
}
