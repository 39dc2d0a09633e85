/*
 * Keeps option variables in a single BosCaseInsensitiveMap keyed by name; blank names are rejected
 * on write and simply miss on read or remove, and merging only fills names not yet present.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@ScriptDeprecated
@SdkPublic
public final class OperateOptionPrivate extends OperateOption implements Serializable {
	
	private static final long serialVersionUID = 5558050844530843356L;
	private Map<String, String> dict = new BosCaseInsensitiveMap();

	public OperateOption copy() {
		OperateOptionPrivate option = new OperateOptionPrivate();
		// putAll gives the copy its own map with the same entries, so later sets on either option
		// do not show in the other.
		option.dict.putAll(this.dict);
		return option;
	}

	public OperateOption mergeValue(OperateOption other) {
		Map<String, String> otherVariables = other.getVariables();
		for (Map.Entry<String, String> item : otherVariables.entrySet())
			if (!this.dict.containsKey(item.getKey()))
				this.dict.put(item.getKey(), item.getValue());

		return this;
	}

	public Map<String, String> getVariables() {
		return new BosCaseInsensitiveMap(this.dict);
	}

	public boolean tryGetVariableValue(String name, RefObject<String> result) {
		// Blank names return false without touching result, so result keeps whatever it held
		// before.
		if (StringUtils.isBlank(name)) {
			return false;
		}
		// containsKey is tested rather than a null get, so a name stored with a null value still
		// reports true and sets result to null.
		if (this.dict.containsKey(name)) {
			String value = this.dict.get(name);
			result.setValue(value);
			return true;
		}
		return false;
	}

	public boolean containsVariable(String name) {
		return this.dict.containsKey(name);
	}

	public void setVariableValue(String name, String value) {
		if (StringUtils.isBlank(name))
			throw new ORMArgInvalidException("??????",  
					ResManager.loadKDString("设置额外选项OperateOption的变量失败，变量名不能为空！", "OperateOptionPrivate_0", "bos-dataentity")); 
		this.dict.put(name, value);
	}

	public boolean removeVariable(String name) {
		if (StringUtils.isBlank(name))
			return false;
		if (this.dict.containsKey(name)) {
			this.dict.remove(name);
			return true;
		}
		return false;
	}

	public String toString() {
		return String.valueOf(this.dict);
	}

}
