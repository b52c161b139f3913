// Stand-in for the host: a node of a process model.
package com.torneno.suiteapi.process;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ProcessNode {
	private Map<Locale, String> friendlyName = new LinkedHashMap<Locale, String>();
	private ActivityClass activityClass;

	/** The node's name per locale. */
	public Map<Locale, String> getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(Map<Locale, String> friendlyName) {
		this.friendlyName = friendlyName;
	}

	public ActivityClass getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(ActivityClass activityClass) {
		this.activityClass = activityClass;
	}
}
