// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

/** Result of createVersion: the ids of the versions made (the first is the new current one). */
public class Approval {
	private final Long[] id;

	public Approval(Long... id) {
		this.id = id;
	}

	public Long[] getId() {
		return id;
	}
}
