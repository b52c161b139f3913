// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

/**
 * Which content items a listing returns: a type mask, optionally one subtype (ContentConstants.SUBTYPE_*),
 * narrowed by name, extensions, description.
 */
public class ContentFilter {
	public static final ContentFilter DOCUMENTS = new ContentFilter(ContentConstants.TYPE_DOCUMENT);
	public static final ContentFilter RULES = new ContentFilter(ContentConstants.TYPE_RULE);
	public static final ContentFilter ALL = new ContentFilter(ContentConstants.TYPE_ALL);

	private final int typeMask;
	private final Integer subtype;
	private String name;
	private String description;
	private String[] extension;

	/** Every subtype of the types. */
	public ContentFilter(int typeMask) {
		this.typeMask = typeMask;
		this.subtype = null;
	}

	/** Only items of that subtype. */
	public ContentFilter(int typeMask, int subtype) {
		this.typeMask = typeMask;
		this.subtype = subtype;
	}

	public int getTypeMask() {
		return typeMask;
	}

	/** The subtype asked for, or null for every subtype. */
	public Integer getSubtype() {
		return subtype;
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
