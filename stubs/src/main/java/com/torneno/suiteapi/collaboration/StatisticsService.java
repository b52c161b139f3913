// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: the host's collaboration statistics service.
package com.torneno.suiteapi.collaboration;

import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidDocumentException;

public interface StatisticsService {
	int SORT_BY_DOWNLOADER = 1;

	/**
	 * Users who downloaded the document (through the content service's download with statistics
	 * recording on), one {@link DownloadStatistics} each, sorted by name. A batch size of -1 means all.
	 */
	ResultPage getUsersByDownloadedDocumentPaging(Long documentId, int startIndex, int batchSize, int sortBy, int sortOrder)
			throws InvalidDocumentException;
}
