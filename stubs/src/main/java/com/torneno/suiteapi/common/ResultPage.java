// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common;

/** One page of a listing: its items and how many there are in all. */
public class ResultPage {
	private final Object[] results;
	private final long availableItems;

	public ResultPage(Object[] results, long availableItems) {
		this.results = results;
		this.availableItems = availableItems;
	}

	/** The items; the array's run-time type is that of the items (e.g. Content[]). */
	public Object[] getResults() {
		return results;
	}

	public long getAvailableItems() {
		return availableItems;
	}
}
