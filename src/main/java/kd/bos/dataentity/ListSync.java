/*
 * Reconciles a target list with a source list through caller-supplied callbacks: each source item
 * updates the first still-unmatched target it equals, or else a new target is created and added,
 * and targets never matched are removed at the end.
 */
package kd.bos.dataentity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ListSync {
	public static <SourceT, TargetT> void Sync(List<SourceT> sourceList, List<TargetT> targetList,
			IListSyncFunction<SourceT, TargetT> syncFunction,
			boolean callUpdateFuncWhenCreated) {
		if (sourceList == null)
			throw new IllegalArgumentException("sourceList"); //$NON-NLS-1$
		if (targetList == null)
			throw new IllegalArgumentException("targetList"); //$NON-NLS-1$
		// The snapshot fixes which targets can be matched, so items added during the loop are
		// never matched by later source items.
		TargetT[] targetArray = (TargetT[]) new Object[targetList.size()];
		targetArray = targetList.toArray(targetArray);
		Set<Integer> indexSet = new HashSet<>(targetList.size());
		for (int i = 0; i < targetList.size(); i++)
			indexSet.add(i);

		for (SourceT sourceItem : sourceList) {
			boolean found = false;
			for (int i = 0; i < targetArray.length; i++) {
				TargetT targetItem = targetArray[i];
				if (!indexSet.contains(i))
					continue;
				if (syncFunction.equals(sourceItem, targetItem)) {
					syncFunction.update(sourceItem, targetItem);
					// Always true here after the contains check, so the inner loop stops at the
					// first match.
					found = indexSet.remove(i);
					if (found)
						break;
				}
			}

			if (!found) {
				TargetT targetItem = syncFunction.create(sourceItem);
				if (targetItem != null) {
					if (callUpdateFuncWhenCreated)
						syncFunction.update(sourceItem, targetItem);
					syncFunction.add(targetList, targetItem);
				}
			}
		}

		for (int index : indexSet)
			syncFunction.remove(targetList, targetArray[index], index);
	}
}
