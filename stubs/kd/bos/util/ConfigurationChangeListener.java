// Stand-in for the platform's configuration listener: told the key and new value of a changed setting.
package kd.bos.util;

public interface ConfigurationChangeListener {
	void onChange(Object key, Object newValue);
}
