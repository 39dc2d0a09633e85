package kd.bos.dataentity.entity;

/** 
 * 实体树遍历参数
 */
public interface DataEntityWalkerListner {
	
	/** 
	获取或设置回调函数option（可选）。
	 
	 @param e 对象信息传递
	 @return DataEntityWalkerOption
	*/
	default DataEntityWalkerOption getOption(DataEntityWalkerEventArgs e)
	{
		// Returning null means the walker also descends into complex properties.
		return null;
	}

	/** 
	回调函数。
	 
	 @param e 对象信息传递。
	*/
	void callback(DataEntityWalkerEventArgs e);
}
