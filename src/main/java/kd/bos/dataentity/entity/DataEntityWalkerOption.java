/*
 * Holds the one flag a walker listener can return to skip complex properties; collection
 * properties are still walked.
 */
package kd.bos.dataentity.entity;

/** 
 回调函数Option。
 
 
*/
public class DataEntityWalkerOption {
	
	/** 
	 是否忽略复杂属性
	 
	 
	*/
	private boolean igoreComplexProperty;
	
	/** 
	 是否忽略复杂属性。
	 
	 
	*/
	public boolean isIgoreComplexProperty() {
		return igoreComplexProperty;
	}

	public void setIgoreComplexProperty(boolean igoreComplexProperty) {
		this.igoreComplexProperty = igoreComplexProperty;
	}

}
