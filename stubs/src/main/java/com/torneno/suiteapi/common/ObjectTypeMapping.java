// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common;

/** Type numbers of host objects, as used in LocalObject. */
public final class ObjectTypeMapping {
	private ObjectTypeMapping() {
	}

	public static final Integer TYPE_USER = 4;
	public static final Integer TYPE_GROUP = 5;
	public static final Integer TYPE_BPM_PROCESS_MODEL = 10;
	public static final Integer TYPE_BPM_PROCESS = 11;
}
