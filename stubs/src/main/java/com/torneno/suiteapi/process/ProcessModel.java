// Stand-in for the host: a process model as the process design service hands it out.
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.type.NamedTypedValue;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ProcessModel {
	private Long id;
	private String uuid;
	private Map<Locale, String> name = new LinkedHashMap<Locale, String>();
	private String creatorUsername;
	private Timestamp timeStampCreated;
	private String lastModifiedUsername;
	private String latestVersion;
	private NamedTypedValue[] variables = new NamedTypedValue[0];
	private ProcessNode[] processNodes = new ProcessNode[0];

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

	/** The model's name per locale (as text: {en_US=name}). */
	public Map<Locale, String> getName() {
		return name;
	}

	public void setName(Map<Locale, String> name) {
		this.name = name;
	}

	public String getCreatorUsername() {
		return creatorUsername;
	}

	public void setCreatorUsername(String creatorUsername) {
		this.creatorUsername = creatorUsername;
	}

	public Timestamp getTimeStampCreated() {
		return timeStampCreated;
	}

	public void setTimeStampCreated(Timestamp timeStampCreated) {
		this.timeStampCreated = timeStampCreated;
	}

	public String getLastModifiedUsername() {
		return lastModifiedUsername;
	}

	public void setLastModifiedUsername(String lastModifiedUsername) {
		this.lastModifiedUsername = lastModifiedUsername;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	/** The model's process variables. */
	public NamedTypedValue[] getVariables() {
		return variables;
	}

	public void setVariables(NamedTypedValue[] variables) {
		this.variables = variables;
	}

	public ProcessNode[] getProcessNodes() {
		return processNodes;
	}

	public void setProcessNodes(ProcessNode[] processNodes) {
		this.processNodes = processNodes;
	}
}
