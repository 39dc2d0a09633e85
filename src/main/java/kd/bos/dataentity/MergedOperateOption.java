/*
 * Presents two options as one layered option: lookups try the current option first and fall back
 * to the base one, while writes and removals touch only the current option, so the base is never
 * changed through this view.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Map;

import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.dataentity.exception.ORMBusinessException;
import kd.bos.dataentity.resource.ResManager;

public final class MergedOperateOption extends OperateOption implements Serializable{

	private static final long serialVersionUID = -1133347187323956646L;
	private final OperateOption _currentOption;
	private final OperateOption _baseOption;
	
	public MergedOperateOption(OperateOption currentOption, OperateOption baseOption) {
		this._currentOption = currentOption;
		this._baseOption = baseOption;
	}

	@Override
	public OperateOption copy() {
		throw new ORMBusinessException("??????",  
				ResManager.loadKDString("当前对象不支持Copy操作", "MergedOperateOption_0", "bos-dataentity")); 
	}

	@Override
	public OperateOption mergeValue(OperateOption other) {
		Map<String, String> otherVariables = other.getVariables();
		for(Map.Entry<String, String> item : otherVariables.entrySet()){
			// A name already in either layer is kept, so other's value only fills gaps, and any
			// new entry lands in the current option.
			if(!containsVariable(item.getKey())){
				_currentOption.setVariableValue(item.getKey(), item.getValue());
			}
		}
		return this;
	}

	@Override
	public Map<String, String> getVariables() {
		Map<String,String> currentVariables = _currentOption.getVariables();
		Map<String,String> baseVariables = _baseOption.getVariables();
		// Starts from the current variables so that, for a name in both layers, the current value
		// wins and the base one is skipped.
		Map<String,String> allVariables = new BosCaseInsensitiveMap(currentVariables);
		for (Map.Entry<String, String> item : baseVariables.entrySet())
        {
            if (!allVariables.containsKey(item.getKey()))
            {
                allVariables.put(item.getKey(), item.getValue());
            }
        }
		return allVariables;
	}

	@Override
	public boolean tryGetVariableValue(String name, RefObject<String> result) {
		// result is filled by whichever layer holds the name first; if only the base holds it, the
		// base value is returned.
		if(!_currentOption.tryGetVariableValue(name, result))
			return _baseOption.tryGetVariableValue(name, result);
		else
			return true;
	}

	@Override
	public boolean containsVariable(String name) {
		return _currentOption.containsVariable(name) || _baseOption.containsVariable(name);
	}

	@Override
	public void setVariableValue(String name, String value) {
		_currentOption.setVariableValue(name, value);
	}

	@Override
	public boolean removeVariable(String name) {
		return _currentOption.removeVariable(name);
	}

}
