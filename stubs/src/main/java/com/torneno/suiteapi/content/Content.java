// Stand-in for the host platform SDK (the real one cannot be had here); written from the callers.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Identity;

import java.io.Serializable;
import java.sql.Timestamp;

/** A content item (folder, document, rule, ...): one version of it as the content service hands it out. */
public class Content implements Identity, Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String uuid;
	private String name;
	private String description;
	private Long parent;
	private String parentName;
	private Integer type;
	private Integer subtype;
	private Integer state;
	private Integer security = 0;
	private Boolean changesRequireApproval = Boolean.FALSE;
	private String creator;
	private Timestamp createdTimestamp;
	private Timestamp updatedTimestamp;
	private Integer versionId;
	private Integer latestVersionId;
	private Long numberOfVersions;
	private Integer size;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/** Kind of folder or rule (ContentConstants.SUBTYPE_*); null for other items. */
	public Integer getSubtype() {
		return subtype;
	}

	public void setSubtype(Integer subtype) {
		this.subtype = subtype;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Integer getSecurity() {
		return security;
	}

	public void setSecurity(Integer security) {
		this.security = security;
	}

	/** Sets the given security bits in addition to those already set. */
	public void addSecurity(Integer bits) {
		this.security = (security == null ? 0 : security) | bits;
	}

	public Boolean getChangesRequireApproval() {
		return changesRequireApproval;
	}

	public void setChangesRequireApproval(Boolean changesRequireApproval) {
		this.changesRequireApproval = changesRequireApproval;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	public Timestamp getUpdatedTimestamp() {
		return updatedTimestamp;
	}

	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}

	/** Number of this version: 1 = the original, up to the current one. */
	public Integer getVersionId() {
		return versionId;
	}

	public void setVersionId(Integer versionId) {
		this.versionId = versionId;
	}

	public Integer getLatestVersionId() {
		return latestVersionId;
	}

	public void setLatestVersionId(Integer latestVersionId) {
		this.latestVersionId = latestVersionId;
	}

	/** Versions besides the original (a content with versions 1 to 4 has 3). */
	public Long getNumberOfVersions() {
		return numberOfVersions;
	}

	public void setNumberOfVersions(Long numberOfVersions) {
		this.numberOfVersions = numberOfVersions;
	}

	/** Size in bytes (documents). */
	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}
}
