// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Stream into the file of a document just uploaded (ContentService.upload). */
public class ContentOutputStream extends FileOutputStream {
	private final Long contentId;

	public ContentOutputStream(String file, Long contentId) throws FileNotFoundException {
		super(file);
		this.contentId = contentId;
	}

	public Long getContentId() {
		return contentId;
	}
}
