/*
 * Callback giving the DataEntityState that tracks a given entity.
 */
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.DataEntityState;

/**
 * 取实体的状态对象
 */
@FunctionalInterface
public interface IGetDataEntityStateHandler {
	DataEntityState apply(Object dataEntity);
}
