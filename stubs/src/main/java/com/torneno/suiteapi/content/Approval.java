// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

/** Result of createVersion: getId()[0] is the id of the content item that got the new version. */
public class Approval {
	private final Long[] id;

	public Approval(Long... id) {
		this.id = id;
	}

	public Long[] getId() {
		return id;
	}
}
