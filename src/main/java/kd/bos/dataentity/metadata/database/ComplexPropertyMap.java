/*
 * Extends the complex-property mapping with a type map for the complex type and a separately
 * settable reference-id property. Each is a plain field that stays null until its setter runs.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public class ComplexPropertyMap extends PropertyMap<IComplexProperty> {
	/**
	 * Type map for the complex property's own type, stored as given.
	 */
	private DataEntityTypeMap complexPropertyTypeMap;
	public final DataEntityTypeMap getComplexPropertyTypeMap()
	{
		return complexPropertyTypeMap;
	}
	public final void setComplexPropertyTypeMap(DataEntityTypeMap value)
	{
		complexPropertyTypeMap = value;
	}

	/**
	 * Property held as the reference id. Unlike the final accessors above, these accessors can be
	 * overridden by subclasses.
	 */
	private IDataEntityProperty refIdProperty;
	public IDataEntityProperty getRefIdProperty() {
		return refIdProperty;
	}

	public void setRefIdProperty(IDataEntityProperty refIdProperty) {
	
		this.refIdProperty = refIdProperty;
	}
}
