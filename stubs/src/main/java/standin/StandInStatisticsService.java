// Stand-in for the host: its collaboration statistics, from the downloads the stand-in content store records.
package standin;

import com.torneno.suiteapi.collaboration.DownloadStatistics;
import com.torneno.suiteapi.collaboration.StatisticsService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidDocumentException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Downloads are those StandInContentService.download(.., .., true) recorded. */
public class StandInStatisticsService implements StatisticsService {
	private final StandInContentService content;

	public StandInStatisticsService(Host host) {
		this.content = (StandInContentService) host.service(ContentService.class);
	}

	/** Each user who downloaded the document once, by name (the only sort the stand-in knows). */
	@Override
	public ResultPage getUsersByDownloadedDocumentPaging(Long documentId, int startIndex, int batchSize, int sortBy,
			int sortOrder) throws InvalidDocumentException {
		List<String> users;
		try {
			users = new ArrayList<String>(new TreeSet<String>(content.downloads(documentId)));
		} catch (InvalidContentException e) {
			throw new InvalidDocumentException("stand-in: no document with id " + documentId);
		}
		if (Constants.SORT_ORDER_DESCENDING.equals(sortOrder)) {
			Collections.reverse(users);
		}
		int from = Math.min(Math.max(startIndex, 0), users.size());
		int to = batchSize < 0 ? users.size() : Math.min(users.size(), from + batchSize);
		DownloadStatistics[] page = new DownloadStatistics[to - from];
		for (int i = from; i < to; i++) {
			page[i - from] = new DownloadStatistics(users.get(i));
		}
		return new ResultPage(page, users.size());
	}
}
