// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common;

/** Common constants of the host SDK. */
public final class Constants {
	private Constants() {
	}

	public static final Integer SORT_ORDER_ASCENDING = 0;
	public static final Integer SORT_ORDER_DESCENDING = 1;
}
