// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A document version; its bytes are in the file named by getInternalFilename(). */
public class Document extends Content {
	private static final long serialVersionUID = 1L;
	private String extension;
	private String fileSystemId;
	private String internalFilename;
	private Long currentContentId;

	public Document() {
		setType(ContentConstants.TYPE_DOCUMENT);
	}

	public Document(Long parent, String name, String extension) {
		this();
		setParent(parent);
		setName(name);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getFileSystemId() {
		return fileSystemId;
	}

	public void setFileSystemId(String fileSystemId) {
		this.fileSystemId = fileSystemId;
	}

	/** Path of the file holding this version's bytes. */
	public String getInternalFilename() {
		return internalFilename;
	}

	public void setInternalFilename(String internalFilename) {
		this.internalFilename = internalFilename;
	}

	/** Name with extension, as the document would be saved by a user. */
	public String getExternalFilename() {
		return extension == null || extension.isEmpty() ? getName() : getName() + "." + extension;
	}

	@Override
	public String getDisplayName() {
		return getExternalFilename();
	}

	/** Id of the content (this document) whose current version this is. */
	public Long getCurrentContentId() {
		return currentContentId != null ? currentContentId : getId();
	}

	public void setCurrentContentId(Long currentContentId) {
		this.currentContentId = currentContentId;
	}

	public Integer getSizeInKB() {
		return getSize() == null ? null : (getSize() + 1023) / 1024;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(internalFilename);
	}

	/** Replaces this version's bytes with the stream's. */
	public void write(InputStream in) throws IOException {
		try (OutputStream out = new FileOutputStream(internalFilename)) {
			in.transferTo(out);
		}
	}
}
