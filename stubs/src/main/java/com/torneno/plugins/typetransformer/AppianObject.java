// Stand-in for the host: a dictionary of named values.
package com.torneno.plugins.typetransformer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AppianObject implements AppianElement {

	private final Long typeId;
	private final Map<String, AppianElement> fields = new LinkedHashMap<String, AppianElement>();

	public AppianObject(Long typeId) {
		this.typeId = typeId;
	}

	@Override
	public Long getTypeId() {
		return typeId;
	}

	public void put(String key, AppianElement value) {
		fields.put(key, value);
	}

	public AppianElement get(String key) {
		return fields.get(key);
	}

	public AppianList getList(String key) {
		return (AppianList) fields.get(key);
	}

	public Set<String> keySet() {
		return fields.keySet();
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
