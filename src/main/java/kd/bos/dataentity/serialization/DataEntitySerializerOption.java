/*
 * Holds the switches a serializer reads and chooses the writer that applies them. Collection
 * values start on, while type markers, complex values, entity state and index output start off.
 * createWriter uses only the index flag to pick the writer class, and passes this option object to
 * the writer.
 */
package kd.bos.dataentity.serialization;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DataEntitySerializerOption {

	/** 是否在序列化时标记类型识别信息 **/
	private boolean includeType = false;

	/** 是否输出复杂类型的实体的值 **/
	private boolean includeComplexProperty = false;

	/** 是否输出集合类型的集合的值 **/
	private boolean includeCollectionProperty = true;

	private boolean includeDataEntityState = false;

	private boolean includeIndex = false;

	/**
	 * The default binder is an anonymous class that overrides nothing, so it uses only the
	 * interface's default behaviour; the getter returns null only if a caller sets null.
	 */
	private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
	};

	private Set<String> encryptFields = null;

	public boolean isIncludeType() {
		return includeType;
	}

	public void setIncludeType(boolean includeType) {
		this.includeType = includeType;
	}

	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}

	public void setIncludeComplexProperty(boolean includeComplexProperty) {
		this.includeComplexProperty = includeComplexProperty;
	}

	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}

	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}

	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}

	public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
		this.includeCollectionProperty = includeCollectionProperty;
	}

	public IDataEntityBinder getDataEntityBinder() {
		return dataEntityBinder;
	}

	public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
		this.dataEntityBinder = dataEntityBinder;
	}

	public boolean isIncludeIndex() {
		return includeIndex;
	}

	public void setIncludeIndex(boolean includeIndex) {
		this.includeIndex = includeIndex;
	}
	
	/**
	 * Unlike the deserializer option, this returns null when no set has been given, so callers
	 * must check for null.
	 */
	public Set<String> getEncryptFields() {
		return encryptFields;
	}

	public void setEncryptFields(Set<String> encryptFields) {
		this.encryptFields = encryptFields;
	}

	public DataEntitySerializerWriter createWriter() {
		DataEntitySerializerWriter writer;
		// With setIncludeIndex(true) this returns a DataEntitySerializerWriterWithIndex; with the
		// default false it returns a plain DataEntitySerializerWriter.
		if (this.isIncludeIndex()) {
			writer = new DataEntitySerializerWriterWithIndex(this);
		} else {
			writer = new DataEntitySerializerWriter(this);
		}
		return writer;
	}
}
