// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.type;

/** A typed value with a name (e.g. a parameter). */
public class NamedTypedValue extends TypedValue {
	private static final long serialVersionUID = 1L;
	private String name;

	public NamedTypedValue() {
	}

	public NamedTypedValue(String name, Long instanceType) {
		super(instanceType, null);
		this.name = name;
	}

	public NamedTypedValue(String name, Long instanceType, Object value) {
		super(instanceType, value);
		this.name = name;
	}

	/** The type and value of the given value, no name. */
	public NamedTypedValue(TypedValue value) {
		super(value.getInstanceType(), value.getValue());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
