// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.paging;

import java.util.List;

/** A page of data (T) with the identifiers (I) of its rows and the paging it was made for. */
public class DataSubset<T, I> {
	private int startIndex;
	private int batchSize;
	private List<SortInfo> sort;
	private int totalCount;
	private List<T> data;
	private List<I> identifiers;

	public DataSubset() {
	}

	public DataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<T> data,
			List<I> identifiers) {
		this.startIndex = startIndex;
		this.batchSize = batchSize;
		this.sort = sort;
		this.totalCount = totalCount;
		setData(data);
		setIdentifiers(identifiers);
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public List<SortInfo> getSort() {
		return sort;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public List<T> getData() {
		return data;
	}

	public List<I> getIdentifiers() {
		return identifiers;
	}

	/** Called by the full constructor; subclasses may keep the data themselves. */
	protected void setData(List<T> data) {
		this.data = data;
	}

	/** Called by the full constructor; subclasses may keep the identifiers themselves. */
	protected void setIdentifiers(List<I> identifiers) {
		this.identifiers = identifiers;
	}
}
