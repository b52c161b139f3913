// Stand-in for the host: the activity class of a process node (what the node runs) and its parameters.
package com.torneno.suiteapi.process;

public class ActivityClass {
	private String localId;
	private ActivityClassParameter[] parameters = new ActivityClassParameter[0];

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public ActivityClassParameter[] getParameters() {
		return parameters;
	}

	public void setParameters(ActivityClassParameter[] parameters) {
		this.parameters = parameters;
	}
}
