/*
 * Carries an entry's paging state (row count, current page start and size, with pages of 10000
 * rows unless set) plus a summary-value map, a cachePkids list and currency count info, all plain
 * fields with getters and setters.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EntryInfo implements Serializable{

	private static final long serialVersionUID = -2522372179550353023L;
	/**
	 * Stays null until setRowCount is called, so getRowCount can return null.
	 */
	private Integer rowCount;
	private int startRowIndex;
	private int pageSize = 10000;
	private Map<String, BigDecimal> dbSummaryMap;
	private List<Object> cachePkids;
	private Map<String, List<String>> currencyCountInfo;
	
	public Integer getRowCount() {
		return rowCount;
	}
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	public int getStartRowIndex() {
		return startRowIndex;
	}
	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
     * 如果给定索引处在当前分页范围内，返回true
     */
    public boolean inCurrentPage(int index)
    {
        // Both bounds are inclusive: start 20 and size 10 cover 20 through 29, so 29 is in the
        // page and 30 is not.
        if (index >= this.startRowIndex && index <= this.startRowIndex + this.pageSize - 1)
        {
            return true;
        }
        return false;
    }
	public Map<String, BigDecimal> getDbSummaryMap() {
		return dbSummaryMap;
	}
	public void setDbSummaryMap(Map<String, BigDecimal> dbSummaryMap) {
		this.dbSummaryMap = dbSummaryMap;
	}
	public List<Object> getCachePkids() {
		return cachePkids;
	}
	public void setCachePkids(List<Object> cachePkids) {
		this.cachePkids = cachePkids;
	}
    public Map<String, List<String>> getCurrencyCountInfo() {
        return currencyCountInfo;
    }
    public void setCurrencyCountInfo(Map<String, List<String>> currencyCountInfo) {
        this.currencyCountInfo = currencyCountInfo;
    }
}
