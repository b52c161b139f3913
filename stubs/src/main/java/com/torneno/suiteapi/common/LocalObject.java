// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common;

/** Reference to a host object: its type (ObjectTypeMapping) and numeric or text id. */
public class LocalObject {
	private Integer type;
	private Long id;
	private String stringId;

	public LocalObject() {
	}

	public LocalObject(Integer type, Long id) {
		this.type = type;
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStringId() {
		return stringId != null ? stringId : (id == null ? null : id.toString());
	}

	public void setStringId(String stringId) {
		this.stringId = stringId;
	}

	@Override
	public String toString() {
		return type + ":" + getStringId();
	}
}
