// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.LocalObject;

import java.util.Arrays;

/**
 * What a report reads: its columns, context, base filters, sort and page. The data source names
 * the rows the stand-in analytics service answers for it (see standin.StandInProcessAnalyticsService).
 */
public class ReportData {
	private String dataSource;
	private int contextType;
	private LocalObject[] context;
	private Filter[] baseFilters;
	private Column[] columns = new Column[0];
	private int startIndex;
	private int batchSize = -1;
	private Integer sortColumnLocalId;
	private int sortOrder = Constants.SORT_ORDER_ASCENDING;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public int getContextType() {
		return contextType;
	}

	public void setContextType(int contextType) {
		this.contextType = contextType;
	}

	public LocalObject[] getContext() {
		return context;
	}

	public void setContext(LocalObject[] context) {
		this.context = context;
	}

	/** Null when the report has no base filters. */
	public Filter[] getBaseFilters() {
		return baseFilters;
	}

	public void setBaseFilters(Filter[] baseFilters) {
		this.baseFilters = baseFilters;
	}

	public Column[] getColumns() {
		return columns;
	}

	public void setColumns(Column[] columns) {
		this.columns = columns;
	}

	/** 0-based index of the first row of the page. */
	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/** Rows per page; -1 for all. */
	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/** Null for the rows' own order. */
	public Integer getSortColumnLocalId() {
		return sortColumnLocalId;
	}

	public void setSortColumnLocalId(Integer sortColumnLocalId) {
		this.sortColumnLocalId = sortColumnLocalId;
	}

	/** Constants.SORT_ORDER_ASCENDING or SORT_ORDER_DESCENDING. */
	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	ReportData copy() {
		ReportData d = new ReportData();
		d.dataSource = dataSource;
		d.contextType = contextType;
		d.context = context == null ? null : context.clone();
		d.baseFilters = baseFilters == null ? null : baseFilters.clone();
		d.columns = new Column[columns.length];
		for (int i = 0; i < columns.length; i++) {
			d.columns[i] = columns[i].copy();
		}
		d.startIndex = startIndex;
		d.batchSize = batchSize;
		d.sortColumnLocalId = sortColumnLocalId;
		d.sortOrder = sortOrder;
		return d;
	}

	@Override
	public String toString() {
		return "ReportData[dataSource=" + dataSource + ", contextType=" + contextType + ", context=" + Arrays.toString(context)
				+ ", baseFilters=" + (baseFilters == null ? 0 : baseFilters.length) + ", columns=" + columns.length
				+ ", startIndex=" + startIndex + ", batchSize=" + batchSize + ", sort=" + sortColumnLocalId + "/" + sortOrder + "]";
	}
}
