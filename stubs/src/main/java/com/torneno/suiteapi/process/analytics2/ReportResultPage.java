// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

import java.util.HashMap;

/** One page of report rows, each a HashMap of "id", "c<localId>", "dp<localId>" to TypedValue. */
public class ReportResultPage {
	private final HashMap<String, Object>[] results;
	private final long availableItems;

	public ReportResultPage(HashMap<String, Object>[] results, long availableItems) {
		this.results = results;
		this.availableItems = availableItems;
	}

	/** The rows of the page; the array is a HashMap[]. */
	public Object[] getResults() {
		return results;
	}

	public int getNumResults() {
		return results.length;
	}

	/** Rows of the whole report after context and filters, on all pages. */
	public long getAvailableItems() {
		return availableItems;
	}
}
