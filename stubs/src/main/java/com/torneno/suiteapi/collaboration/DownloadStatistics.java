// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers: one downloader of a document.
package com.torneno.suiteapi.collaboration;

public class DownloadStatistics {
	private final String downloader;

	public DownloadStatistics(String downloader) {
		this.downloader = downloader;
	}

	public String getDownloader() {
		return downloader;
	}
}
