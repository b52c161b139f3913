// Stand-in for the host platform's SDK type (the real one comes with the host); see README "Stand-ins".
package com.torneno.suiteapi.process;

/**
 * One named parameter of a process node's activity class, with its value.
 */
public class ActivityClassParameter {
	private final String name;
	private final Object value;

	public ActivityClassParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
