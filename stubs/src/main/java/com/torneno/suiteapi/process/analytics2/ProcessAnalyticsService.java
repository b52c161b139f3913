// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.process.analytics2;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.exceptions.ReportComplexityException;
import com.torneno.suiteapi.process.exceptions.ReportSizeException;
import com.torneno.suiteapi.process.exceptions.UnsupportedReportSpecificationException;

/** The host's process reports. */
public interface ProcessAnalyticsService {

	/** A copy of the stored report, free to change. */
	ProcessReport getProcessReport(Long reportId) throws PrivilegeException;

	/** The page of rows the report data asks for, values as TypedValue. */
	ReportResultPage getReportPageWithTypedValues(ReportData reportData)
			throws PrivilegeException, UnsupportedReportSpecificationException, ReportComplexityException, ReportSizeException;
}
