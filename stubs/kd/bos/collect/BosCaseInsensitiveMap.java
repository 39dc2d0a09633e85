// Stand-in for the platform's case-insensitive map: string keys compared ignoring case, the first spelling
// put being kept; a null key sorts first.
package kd.bos.collect;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class BosCaseInsensitiveMap<V> extends TreeMap<String, V> {
	private static final long serialVersionUID = 1L;

	public BosCaseInsensitiveMap() {
		super(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
	}

	public BosCaseInsensitiveMap(Map<String, ? extends V> map) {
		this();
		putAll(map);
	}
}
