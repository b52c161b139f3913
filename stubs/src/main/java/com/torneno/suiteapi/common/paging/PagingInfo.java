// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.common.paging;

import java.util.ArrayList;
import java.util.List;

/** Which page of data is asked for: 1-based start index, batch size (-1 = all), sorting. */
public class PagingInfo {
	private int startIndex = 1;
	private int batchSize = -1;
	private List<SortInfo> sort = new ArrayList<SortInfo>();

	public PagingInfo() {
	}

	public PagingInfo(int startIndex, int batchSize) {
		this.startIndex = startIndex;
		this.batchSize = batchSize;
	}

	public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
		this(startIndex, batchSize);
		setSort(sort);
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public List<SortInfo> getSort() {
		return sort;
	}

	/** Null sets no sorting: getSort() is never null. */
	public void setSort(List<SortInfo> sort) {
		this.sort = sort == null ? new ArrayList<SortInfo>() : sort;
	}

	@Override
	public String toString() {
		return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sort.size() + "]";
	}
}
