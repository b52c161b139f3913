// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type;

/** A value with the id of its host data type. */
public class TypedValue implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private Long instanceType;
	private Object value;

	public TypedValue() {
	}

	public TypedValue(Long instanceType, Object value) {
		this.instanceType = instanceType;
		this.value = value;
	}

	public Long getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(Long instanceType) {
		this.instanceType = instanceType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
