// Stand-in for the host: a page of TypedValues as an expression function returns it.
package com.torneno.suiteapi.common.paging;

import com.torneno.suiteapi.type.TypedValue;

import java.util.List;

public class TypedValueDataSubset extends DataSubset<TypedValue, TypedValue> {

	/**
	 * The page asked for (start index, batch size, sort), the count of all items, and this page's
	 * items with their identifiers.
	 */
	public TypedValueDataSubset(PagingInfo pagingInfo, int totalCount, List<TypedValue> data,
			List<TypedValue> identifiers) {
		super(pagingInfo.getStartIndex(), pagingInfo.getBatchSize(), pagingInfo.getSort(), totalCount, data,
				identifiers);
	}

	@Override
	public String toString() {
		return "DataSubset[startIndex=" + getStartIndex() + ", batchSize=" + getBatchSize() + ", totalCount="
				+ getTotalCount() + ", identifiers=" + getIdentifiers() + ", data=" + getData() + "]";
	}
}
