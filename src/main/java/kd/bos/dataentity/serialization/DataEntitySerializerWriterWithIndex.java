/*
 * Extends the ordinal writer so its map also carries a per-type table of written property names
 * and their ordinals. serializerToMap lets the parent build the map and resolves the entity's
 * type. writeIndex then walks that type and every complex or collection type reached through a
 * written property, keyed by getExtendName. The option's binder decides which properties are
 * listed.
 */
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 带索引的按序号写入器：在结果中另加 "index"，按类型（扩展名）列出每个写出的属性名及其在行中的序号。
 * 行本身不变（多加一列会被读取器当作实体状态），所以读取器照常按序号读回，"index" 只供按名称定位。
 */
class DataEntitySerializerWriterWithIndex extends DataEntitySerializerWriter {

	private final DataEntitySerializerOption option;

	public DataEntitySerializerWriterWithIndex(DataEntitySerializerOption option) {
		super(option);
		this.option = option;
	}

	@Override
	public Map<String, Object> serializerToMap(Object dataEntity) {
		Map<String, Object> objMap = super.serializerToMap(dataEntity);
		// A DynamicObject carries its own type; any other object gets the type read from its
		// class.
		IDataEntityType dt = dataEntity instanceof DynamicObject ? ((DynamicObject) dataEntity).getDataEntityType()
				: OrmUtils.getDataEntityType(dataEntity.getClass());
		Map<String, Map<String, Integer>> index = new HashMap<>();
		writeIndex(dt, index);
		objMap.put("index", index);
		return objMap;
	}

	/**
	 * Lists the properties the binder lets through, then the complex and collection types below
	 * them; each type is listed once.
	 */
	private void writeIndex(IDataEntityType dt, Map<String, Map<String, Integer>> index) {
		String name = getExtendName(dt);
		// Ends the recursion when a type is met twice, whether through two properties or through a
		// cycle.
		if (index.containsKey(name)) {
			return;
		}
		Map<String, Integer> ordinals = new LinkedHashMap<>();
		// Registered before recursing, so a cycle back to this type stops at the check above.
		index.put(name, ordinals);
		for (IDataEntityProperty p : dt.getProperties()) {
			if (!option.getDataEntityBinder().isSerializProperty(p, option)) {
				continue;
			}
			ordinals.put(p.getName(), p.getOrdinal());
			if (p instanceof IComplexProperty) {
				writeIndex(((IComplexProperty) p).getComplexType(), index);
			} else if (p instanceof ICollectionProperty) {
				writeIndex(((ICollectionProperty) p).getItemType(), index);
			}
		}
	}
}
