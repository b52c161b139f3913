// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

/** Constants of the content service. */
public final class ContentConstants {
	private ContentConstants() {
	}

	/** Content types; bit values, so they also serve as ContentFilter masks. */
	public static final int TYPE_DOCUMENT = 1;
	public static final int TYPE_FOLDER = 2;
	public static final int TYPE_KNOWLEDGE_CENTER = 8;
	public static final int TYPE_COMMUNITY = 16;
	public static final int TYPE_RULE = 32;
	public static final int TYPE_ALL = 255;

	/**
	 * Subtypes (Content.getSubtype) of folders and of rules; ContentFilter(type, subtype) selects one.
	 */
	public static final int SUBTYPE_FOLDER_KNOWLEDGE = 0;
	public static final int SUBTYPE_FOLDER_RULES = 1;
	public static final int SUBTYPE_RULE_CONSTANT = 0;
	public static final int SUBTYPE_RULE_FREEFORM = 1;
	public static final int SUBTYPE_RULE_DECISION = 4;
	public static final int SUBTYPE_RULE_INTERFACE = 6;

	/**
	 * Version numbers for getVersion/download/getVersionId: versions are numbered 1 (the original) to n
	 * (the current one), renumbered when versions are deleted; VERSION_CURRENT (-1) means the current one.
	 */
	public static final Integer VERSION_CURRENT = -1;
	public static final Integer VERSION_ORIGINAL = 1;

	/** Name uniqueness asked of create/createVersion/upload. */
	public static final Integer UNIQUE_NONE = 0;
	public static final Integer UNIQUE_FOR_PARENT = 1;
	public static final Integer UNIQUE_FOR_ALL = 2;

	/** File system id value asking the service to allocate one. */
	public static final String ALLOCATE_FSID = "ALLOCATE_FSID";

	/** Role map kinds for getRoleMap. */
	public static final Boolean RM_EXPLICIT = Boolean.FALSE;
	public static final Boolean RM_AGGREGATE = Boolean.TRUE;
	public static final String[] ROLE_MAP_ROLES = {"readers", "authors", "administrators", "denyAdministrators"};

	/** Columns (sorting and updateFields). */
	public static final Integer COLUMN_NONE = -1;
	public static final Integer COLUMN_ID = 0;
	public static final Integer COLUMN_NAME = 1;
	public static final Integer COLUMN_TYPE = 2;
	public static final Integer COLUMN_CREATED_TIMESTAMP = 3;
	public static final Integer COLUMN_UPDATED_TIMESTAMP = 4;
	public static final Integer COLUMN_CREATOR = 5;
	public static final Integer COLUMN_SIZE = 6;
	public static final Integer COLUMN_VERSION_ID = 7;
	public static final Integer COLUMN_SECURITY = 8;
	public static final Integer COLUMN_CHANGES_REQUIRE_APPROVAL = 9;
	public static final Integer COLUMN_DESCRIPTION = 10;
}
