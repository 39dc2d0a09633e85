/*
 * Common base for metadata maps: it holds one source metadata object and exposes that object's
 * name and alias by delegating to it.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IMetadata;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public abstract class DataEntityMetadataMapBase<T extends IMetadata> {
	protected final T getMapSource() {
		return _source;
	}
	protected final void setMapSource(T value) {
		_source = value;
	}
	/**
	 * getName and getAlias dereference this directly, so calling them before a source is set
	 * throws NullPointerException.
	 */
	protected T _source;

	public final String getName() {
		return _source.getName();
	}

	public final String getAlias() {
		return _source.getAlias();
	}
}
