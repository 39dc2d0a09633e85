/*
 * Holds the settings a deserializer reads: whether entity state is restored, which fields are
 * encrypted, and an encryption version that only this package can get or set.
 */
package kd.bos.dataentity.serialization;

import java.util.Collections;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DataEntityDeserializerOption {

	private boolean includeDataEntityState = false;

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}

	private Set<String> encryptFields = null;
	private String encryptVersion = null;
	public Set<String> getEncryptFields() {
		// An unset field is reported as an immutable empty set, so callers can iterate or call
		// contains without a null check; a set given to the setter is returned as is.
		if (encryptFields == null)
			return Collections.emptySet();
		return encryptFields;
	}

	public void setEncryptFields(Set<String> encryptFields) {
		this.encryptFields = encryptFields;
	}

	String getEncryptVersion() {
		return encryptVersion;
	}

	void setEncryptVersion(String encryptVersion) {
		this.encryptVersion = encryptVersion;
	}
}
