package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.annotation.SdkPublic;

/**
 * 差异描述插件：把差异XML中的一处变化写成文字
 */
@SdkPublic
public interface IDcDescReadPlugin {

	/**
	 * @param entity   the base entity holding the property (null when the diff has no base)
	 * @param property the changed property
	 * @param action   setvalue, setnull or reset for a property; add, remove, clear or setnull for
	 *                 collection rows
	 * @param oldValue the base value (for a removed row: the row)
	 * @param newValue the new text for setvalue, the new row's primary key text for add, else null
	 * @return the text for this change, or null to leave it out
	 */
	String getChangeDesc(Object entity, IDataEntityProperty property, String action, Object oldValue,
			String newValue);
}
