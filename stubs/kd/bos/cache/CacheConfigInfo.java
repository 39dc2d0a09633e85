// Stand-in for the platform's cache settings: entry time-to-live in seconds and the item limit.
package kd.bos.cache;

public class CacheConfigInfo {
	private int timeout;
	private int maxItemSize;

	/** Seconds an entry lives after it is put; 0 or less keeps it until removed. */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Most entries kept; past it the least recently used goes. 0 or less means no limit. */
	public int getMaxItemSize() {
		return maxItemSize;
	}

	public void setMaxItemSize(int maxItemSize) {
		this.maxItemSize = maxItemSize;
	}
}
