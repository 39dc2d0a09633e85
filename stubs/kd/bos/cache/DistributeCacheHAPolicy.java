// Stand-in for the platform's high-availability policy of a distributed cache. The in-memory stand-in keeps a
// single copy, so neither switch changes how it behaves.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean highAvailable, boolean readFromBackup) {
	}
}
