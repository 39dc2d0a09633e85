// Stand-in for the platform's case-insensitive map: string keys compared ignoring case, the first spelling
// put being kept.
package kd.bos.collect;

import java.util.Map;
import java.util.TreeMap;

public class BosCaseInsensitiveMap<V> extends TreeMap<String, V> {
	private static final long serialVersionUID = 1L;

	public BosCaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public BosCaseInsensitiveMap(Map<String, ? extends V> map) {
		this();
		putAll(map);
	}
}
