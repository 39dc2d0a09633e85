/*
 * Callbacks a list-sync routine uses to pair source items with target items, refresh the pairs,
 * build missing items and edit the target list.
 */
package kd.bos.dataentity;

import java.util.List;

/**
 * 列表同步的回调：匹配、更新、创建、加入与移除
 */
public interface IListSyncFunction<SourceT, TargetT> {
	boolean equals(SourceT sourceItem, TargetT targetItem);

	void update(SourceT sourceItem, TargetT targetItem);

	/** Makes a target item for an unmatched source item; null skips it. */
	TargetT create(SourceT sourceItem);

	void add(List<TargetT> targetList, TargetT item);

	/**
	 * index is the item's position in targetList, offered so that an implementation can remove by
	 * position.
	 */
	void remove(List<TargetT> targetList, TargetT item, int index);
}
