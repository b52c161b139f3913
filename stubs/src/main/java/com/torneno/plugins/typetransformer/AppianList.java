// Stand-in for the host: a list of values.
package com.torneno.plugins.typetransformer;

import java.util.ArrayList;

public class AppianList extends ArrayList<AppianElement> implements AppianElement {

	private static final long serialVersionUID = 1L;

	private final Long typeId;

	public AppianList(Long typeId) {
		this.typeId = typeId;
	}

	@Override
	public Long getTypeId() {
		return typeId;
	}

	public AppianObject getObject(int index) {
		return (AppianObject) get(index);
	}
}
