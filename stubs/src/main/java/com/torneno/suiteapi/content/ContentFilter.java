// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

/** Which content items a listing returns: a type mask, optionally narrowed by name, extensions, description. */
public class ContentFilter {
	public static final ContentFilter DOCUMENTS = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
	public static final ContentFilter RULES = new ContentFilter(ContentConstants.TYPE_RULE);
	public static final ContentFilter ALL = new ContentFilter(ContentConstants.TYPE_ALL);

	private final int typeMask;
	private final int subtypeMask;
	private String name;
	private String description;
	private String[] extension;

	public ContentFilter(int typeMask) {
		this(typeMask, 0);
	}

	/** subtypeMask 0 means every subtype. */
	public ContentFilter(int typeMask, int subtypeMask) {
		this.typeMask = typeMask;
		this.subtypeMask = subtypeMask;
	}

	public int getTypeMask() {
		return typeMask;
	}

	public int getSubtypeMask() {
		return subtypeMask;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getExtension() {
		return extension;
	}

	public void setExtension(String[] extension) {
		this.extension = extension;
	}
}
