/*
 * Pair with value equality, used as a map key, for example the (property, type) keys built by
 * IComplexProperty.getDataEntityWalkerItems.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.Objects;

import kd.sdk.annotation.SdkPublic;

/**
 * 二元组；作为键时按两个元素比较
 */
@SdkPublic
public class Tuple<T1, T2> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are public and writable; changing one while the tuple is a hash key leaves it in
	 * the wrong bucket.
	 */
	public T1 item1;
	public T2 item2;

	public Tuple(T1 item1, T2 item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof ignores the type arguments, so two tuples with equal items are equal whatever
		// their declared generics.
		if (!(obj instanceof Tuple)) {
			return false;
		}
		Tuple<?, ?> other = (Tuple<?, ?>) obj;
		return Objects.equals(item1, other.item1) && Objects.equals(item2, other.item2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(item1, item2);
	}
}
