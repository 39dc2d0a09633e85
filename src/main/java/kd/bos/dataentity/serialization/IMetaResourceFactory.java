/*
 * Supplies a metadata resource provider through its one method.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.IMetadataResourceProvider;

public interface IMetaResourceFactory {

	IMetadataResourceProvider getProvider();
}
