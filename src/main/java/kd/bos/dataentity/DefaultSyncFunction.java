/*
 * Supplies the list-editing half of the sync callbacks with ordinary List calls, so a subclass
 * writes only the matching, updating and creating.
 */
package kd.bos.dataentity;

import java.util.List;

/**
 * Adds created items to the end of the target list and removes unmatched ones from it; matching,
 * updating and creating are left to the subclass.
 */
public abstract class DefaultSyncFunction<SourceT, TargetT> implements IListSyncFunction<SourceT, TargetT> {

	@Override
	public void add(List<TargetT> targetList, TargetT item) {
		targetList.add(item);
	}

	@Override
	public void remove(List<TargetT> targetList, TargetT item, int index) {
		// Removes by equality, not by position: the index is ignored, and with equal duplicates
		// the first one goes.
		targetList.remove(item);
	}
}
