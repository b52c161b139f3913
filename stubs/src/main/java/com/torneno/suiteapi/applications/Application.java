// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: an application, a named list of design objects.
package com.torneno.suiteapi.applications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The objects are kept by object type id, each as a list of uuids. */
public class Application implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final Long id;
	private final String name;
	private final Map<Long, List<String>> objectsByType = new LinkedHashMap<Long, List<String>>();

	public Application(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Uuids already listed under the type are not added twice. */
	public void addObjectsByType(Long type, String[] uuids) {
		List<String> list = objectsByType.computeIfAbsent(type, t -> new ArrayList<String>());
		for (String uuid : uuids) {
			if (!list.contains(uuid)) {
				list.add(uuid);
			}
		}
	}

	public Map<Long, List<String>> getObjectsByType() {
		return objectsByType;
	}

	@Override
	public String toString() {
		return "Application[" + id + " " + name + " " + objectsByType + "]";
	}
}
